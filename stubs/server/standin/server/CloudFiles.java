/*
 * Back end stand-in endpoints of the cloud files (state in Cloud), each file answered as the app reads it:
 * {"id", "originalFilename", "extension", "fileSize", "localFilePath" (its S3 key), "uploadedDate", "folderId"
 * (0 at the root), "unique_hash", "folderName" ("" at the root)}.
 * - app_files/upload_shared_files.php (username, filename, folder: the S3 prefix, object: the object's name,
 *   extension, size, short_url, shared_type: the folder's name, "" the root, date_time) registers a file, whose key
 *   is folder + "/" + the URL-encoded object, in the folder of that name (the root when there is none), and answers
 *   {"status": true, "files": [file]}.
 * - app_files/upload_update_camera.php (CameraService: the same, with filesize for size, in the "Camera" folder).
 * - app_files/get_root_files.php (userId) answers all the user's files: {"files": [...]}.
 * - app_files/get_deleted_files.php (userId) answers the files deleted since it last answered:
 *   {"deleted_files": [{"fileId": "<id>"}]}.
 * - delete_file.php (fileId) removes a file and deletes its object from the S3 stand-in.
 * - cloudbox_app_files/edit_file_info.php (userId, fileId, parentFolder: a folder's name, "" the root, filename)
 *   renames and moves a file: {"fileId", "newFolderId"}.
 * - app_files/delete_cache_dir.php (fileId): a file changed in S3 (edited); takes its new size from the bucket.
 * - app_files/compare_s3_files.php answers which of the user's registered files have no object in the S3
 *   stand-in's bucket, listing the bucket: {"missing":[{"id":…,"originalFilename":…,"localFilePath":<S3 key>}]}.
 */
package standin.server;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudFiles {

    private CloudFiles() {
    }

    static void register(Backend backend) {
        Cloud cloud = backend.cloud;
        backend.route("/app_files/upload_shared_files.php", request ->
                upload(cloud, request, String.valueOf(request.param("shared_type")), request.param("size")));
        backend.route("/app_files/upload_update_camera.php", request ->
                upload(cloud, request, "Camera", request.param("filesize")));
        backend.route("/app_files/get_root_files.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            if (user == null) {
                request.text("Error: no cloud user " + request.param("userId"));
                return;
            }
            JSONArray files = new JSONArray();
            synchronized (cloud) {
                for (Cloud.File file : user.files) {
                    files.put(json(file));
                }
            }
            request.json(new JSONObject().put("files", files));
        });
        backend.route("/app_files/get_deleted_files.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            JSONArray deleted = new JSONArray();
            if (user != null) {
                synchronized (cloud) {
                    for (int id : user.deleted) {
                        deleted.put(new JSONObject().put("fileId", String.valueOf(id)));
                    }
                    user.deleted.clear();
                }
            }
            request.json(new JSONObject().put("deleted_files", deleted));
        });
        backend.route("/delete_file.php", request -> {
            Cloud.File file;
            synchronized (cloud) {
                int id = Integer.parseInt(String.valueOf(request.param("fileId")));
                Cloud.User user = cloud.ownerOf(id);
                file = user == null ? null : user.file(id);
                if (file == null) {
                    request.text("Error: no file " + id);
                    return;
                }
                user.remove(file);
            }
            backend.s3.delete(file.localFilePath);
            request.json(new JSONObject().put("status", true));
        });
        backend.route("/cloudbox_app_files/edit_file_info.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            String parent = String.valueOf(request.param("parentFolder"));
            synchronized (cloud) {
                Cloud.File file = user == null ? null : user.file(Integer.parseInt(request.param("fileId")));
                Cloud.Folder folder = parent.isEmpty() || user == null ? null : user.folder(parent);
                if (file == null || !parent.isEmpty() && folder == null || request.param("filename") == null) {
                    request.text("Error: no file " + request.param("fileId") + " or no folder " + parent);
                    return;
                }
                file.originalFilename = request.param("filename");
                file.folder = folder;
                request.json(new JSONObject().put("fileId", String.valueOf(file.id))
                        .put("newFolderId", String.valueOf(folder == null ? 0 : folder.id)));
            }
        });
        backend.route("/app_files/delete_cache_dir.php", request -> {
            Cloud.File file;
            synchronized (cloud) {
                int id = Integer.parseInt(String.valueOf(request.param("fileId")));
                Cloud.User user = cloud.ownerOf(id);
                file = user == null ? null : user.file(id);
            }
            if (file == null) {
                request.text("Error: no file " + request.param("fileId"));
                return;
            }
            Long size = backend.s3.objects(file.localFilePath).get(file.localFilePath);
            synchronized (cloud) {
                file.fileSize = size == null ? file.fileSize : size;
            }
            request.text("success");
        });
        backend.route("/app_files/compare_s3_files.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            if (user == null) {
                request.text("Error: no cloud user " + request.param("userId"));
                return;
            }
            List<Cloud.File> files;
            synchronized (cloud) {
                files = new ArrayList<>(user.files);
            }
            Set<String> keys = backend.s3.objects("").keySet();
            JSONArray missing = new JSONArray();
            for (Cloud.File file : files) {
                if (!keys.contains(file.localFilePath)) {
                    missing.put(new JSONObject().put("id", file.id).put("originalFilename", file.originalFilename)
                            .put("localFilePath", file.localFilePath));
                }
            }
            request.json(new JSONObject().put("missing", missing));
        });
    }

    /** A file as the app reads it. */
    /** Registers an uploaded file in the user's folder of that name (the root when there is none). */
    private static void upload(Cloud cloud, Request request, String folder, String size) throws Exception {
        Cloud.User user = cloud.byName(String.valueOf(request.param("username")));
        String name = request.param("filename");
        if (user == null || name == null || name.isEmpty() || request.param("object") == null) {
            request.json(new JSONObject().put("status", false).put("message", "No cloud user or no file"));
            return;
        }
        String key = request.param("folder") + "/" + URLEncoder.encode(request.param("object"), "UTF-8");
        JSONObject answer;
        synchronized (cloud) {
            Cloud.File file = cloud.addFile(user, name, key, user.folder(folder));
            file.extension = request.param("extension") != null ? request.param("extension")
                    : name.substring(name.lastIndexOf('.') + 1);
            file.fileSize = String.valueOf(size).matches("\\d+") ? Long.parseLong(size) : 0;
            file.uploadedDate = String.valueOf(request.param("date_time"));
            file.uniqueHash = String.valueOf(request.param("short_url"));
            answer = new JSONObject().put("status", true).put("files", new JSONArray().put(json(file)));
        }
        request.json(answer);
    }

    private static JSONObject json(Cloud.File file) throws JSONException {
        return new JSONObject().put("id", file.id).put("originalFilename", file.originalFilename)
                .put("extension", file.extension).put("fileSize", file.fileSize)
                .put("localFilePath", file.localFilePath).put("uploadedDate", file.uploadedDate)
                .put("folderId", file.folder == null ? 0 : file.folder.id).put("unique_hash", file.uniqueHash)
                .put("folderName", file.folder == null ? "" : file.folder.name);
    }
}
