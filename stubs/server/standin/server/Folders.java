/*
 * Back end stand-in endpoints of the cloud folders (state in Cloud): add_storage_folder.php adds a folder of the
 * user named by username under parentFolder (a folder's name; the root label or an unknown name means the root)
 * and answers a message; app_files/return_all_folders.php answers the user's folders in the app's plain form,
 * each path quoted, its names joined by "~", each followed by "/": 'Work'/'Work~Taxes'/;
 * delete_folder.php (userId, folderName) removes the folder, the folders under it and their files, whose objects
 * it deletes from the S3 stand-in; cloudbox_app_files/rename_folder.php (userId, folderName, newFolderName)
 * renames a folder and answers "success", or a text starting "Error".
 */
package standin.server;

import java.util.List;

import org.json.JSONObject;

final class Folders {

    private Folders() {
    }

    static void register(Backend backend) {
        Cloud cloud = backend.cloud;
        backend.route("/add_storage_folder.php", request -> {
            String name = request.param("folderName");
            Cloud.User user = cloud.byName(String.valueOf(request.param("username")));
            String message;
            if (user == null) {
                message = "No cloud user " + request.param("username");
            } else if (name == null || name.isEmpty() || name.matches(".*['~/].*")) {
                message = "Folder name not allowed";
            } else {
                synchronized (cloud) {
                    Cloud.Folder parent = user.folder(String.valueOf(request.param("parentFolder")));
                    message = cloud.addFolder(user, name, parent) == null
                            ? "Folder " + name + " already exists" : "Folder " + name + " added";
                }
            }
            request.json(new JSONObject().put("message", message));
        });
        backend.route("/app_files/return_all_folders.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            StringBuilder folders = new StringBuilder();
            if (user != null) {
                synchronized (cloud) {
                    for (Cloud.Folder folder : user.folders) {
                        folders.append('\'').append(folder.path("~")).append("'/");
                    }
                }
            }
            request.text(folders.toString());
        });
        backend.route("/delete_folder.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            List<Cloud.File> removed;
            synchronized (cloud) {
                Cloud.Folder folder = user == null ? null : user.folder(String.valueOf(request.param("folderName")));
                if (folder == null) {
                    request.text("Error: no folder " + request.param("folderName"));
                    return;
                }
                removed = user.remove(folder);
            }
            for (Cloud.File file : removed) {
                backend.s3.delete(file.localFilePath);
            }
            request.json(new JSONObject().put("status", true).put("deleted_files", removed.size()));
        });
        backend.route("/cloudbox_app_files/rename_folder.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            String name = request.param("newFolderName");
            synchronized (cloud) {
                Cloud.Folder folder = user == null ? null : user.folder(String.valueOf(request.param("folderName")));
                if (folder == null) {
                    request.text("Error: no folder " + request.param("folderName"));
                    return;
                }
                if (name == null || name.isEmpty() || name.matches(".*['~/].*")) {
                    request.text("Error: folder name not allowed");
                    return;
                }
                for (Cloud.Folder other : user.folders) {
                    if (other.parent == folder.parent && other.name.equals(name)) {
                        request.text("Error: folder " + name + " already exists");
                        return;
                    }
                }
                folder.name = name;
            }
            request.text("success");
        });
    }
}
