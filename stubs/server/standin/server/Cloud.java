/*
 * The cloud storage's state in the back end stand-in, kept in memory: its users (an id and a name, made by
 * user_add2.php, each with the main folders Camera, Documents and Gallery) and, per user, the account options,
 * the folders and the files the app registered, and the files deleted since the user's app last asked. The cloud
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
        /** The ids of the files deleted since get_deleted_files.php last answered. */
        public final List<Integer> deleted = new ArrayList<>();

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

        /** The file with this id, or null. */
        public File file(int id) {
            for (File file : files) {
                if (file.id == id) {
                    return file;
                }
            }
            return null;
        }

        /** Removes the folder, the folders under it and their files, each file listed as deleted; gives the files. */
        public List<File> remove(Folder folder) {
            List<File> removed = new ArrayList<>();
            for (File file : new ArrayList<>(files)) {
                if (file.folder != null && file.folder.within(folder)) {
                    remove(file);
                    removed.add(file);
                }
            }
            folders.removeIf(each -> each.within(folder));
            return removed;
        }

        /** Removes the file and lists it as deleted. */
        public void remove(File file) {
            files.remove(file);
            deleted.add(file.id);
        }
    }

    public static class Folder {
        public final int id;
        public String name;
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

        /** Whether this is the folder or one below it. */
        public boolean within(Folder folder) {
            return this == folder || parent != null && parent.within(folder);
        }
    }

    /** A registered file: its name, its S3 object key, its folder (null at the root) and what the app sent of it. */
    public static class File {
        public final int id;
        public String originalFilename;
        public String localFilePath;
        public Folder folder;
        public String extension;
        public long fileSize;
        public String uploadedDate;
        public String uniqueHash;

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
            for (String main : new String[] {"Camera", "Documents", "Gallery"}) {
                addFolder(user, main, null);
            }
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

    /** Registers a file of the user, or, when the folder has one of that name, gives that one. */
    public synchronized File addFile(User user, String originalFilename, String localFilePath, Folder folder) {
        for (File file : user.files) {
            if (file.folder == folder && file.originalFilename.equals(originalFilename)) {
                file.localFilePath = localFilePath;
                return file;
            }
        }
        File file = new File(nextId++, originalFilename, localFilePath, folder);
        user.files.add(file);
        return file;
    }

    /** The user who has the file with this id, or null. */
    public synchronized User ownerOf(int fileId) {
        for (User user : users.values()) {
            if (user.file(fileId) != null) {
                return user;
            }
        }
        return null;
    }
}
