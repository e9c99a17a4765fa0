/*
 * The cloud storage's state in the back end stand-in, kept in memory: its users (an id and a name, made by
 * user_add2.php) and, per user, the account options, the folders and the files the app registered. The cloud
 * endpoint groups read and change it; they hold its lock (synchronized on it) while they do.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cloud {

    public static class User {
        public final String id;
        public final String name;
        /** The cloud's copy of the account's password (user_add2.php, update_password.php). */
        public String password;
        /** Account options by action, as CloudOption sends them (e.g. updateAccountStatus: "1"). */
        public final Map<String, String> options = new LinkedHashMap<>();
        /** In the order they were added; a folder's parent comes before it. */
        public final List<Folder> folders = new ArrayList<>();
        public final List<File> files = new ArrayList<>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The first folder with this name, or null (the root, which the app names by a label). */
        public Folder folder(String name) {
            for (Folder folder : folders) {
                if (folder.name.equals(name)) {
                    return folder;
                }
            }
            return null;
        }
    }

    public static class Folder {
        public final int id;
        public final String name;
        /** null at the root. */
        public final Folder parent;

        Folder(int id, String name, Folder parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }

        /** The names from the root down to this folder, joined by the separator. */
        public String path(String separator) {
            return parent == null ? name : parent.path(separator) + separator + name;
        }
    }

    /** A registered file: its name, its S3 object key and its folder (null at the root). */
    public static class File {
        public final int id;
        public final String originalFilename;
        public final String localFilePath;
        public final Folder folder;

        File(int id, String originalFilename, String localFilePath, Folder folder) {
            this.id = id;
            this.originalFilename = originalFilename;
            this.localFilePath = localFilePath;
            this.folder = folder;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** The next id of a user, folder or file: one sequence for all of them. */
    private int nextId = 1;

    /** The user of that name, made with a new id when there is none. */
    public synchronized User add(String name) {
        User user = byName(name);
        if (user == null) {
            user = new User(String.valueOf(nextId++), name);
            users.put(user.id, user);
        }
        return user;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User byId(String id) {
        return users.get(id);
    }

    public synchronized User byName(String name) {
        for (User user : users.values()) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** Adds a folder under the parent (null: the root); null when the parent already has one of that name. */
    public synchronized Folder addFolder(User user, String name, Folder parent) {
        for (Folder folder : user.folders) {
            if (folder.parent == parent && folder.name.equals(name)) {
                return null;
            }
        }
        Folder folder = new Folder(nextId++, name, parent);
        user.folders.add(folder);
        return folder;
    }
}
