/*
 * Back end stand-in endpoints that register a file the app has put in the S3 stand-in's bucket as one of a cloud
 * user's files (state in Cloud), in a folder at the root named by the upload (made when missing):
 * - app_files/upload_shared_files.php (the home screen's shares, TextFile): username, filename, folder (the
 *   user's S3 prefix), object (the object's name in it), extension, size, short_url, shared_type (the folder:
 *   "Gallery", "Documents"; "" for the root), date_time.
 * - app_files/upload_update_camera.php (CameraService): username, filename, folder, object, filesize, short_url,
 *   date_time; the folder is "Camera".
 * Both answer {"status": true, "files": [{"id", "originalFilename", "extension", "fileSize", "localFilePath" (the
 * object's S3 key: folder/object as the app names it, URL-encoded), "uploadedDate", "folderId" (0 at the root),
 * "unique_hash" (the short_url), "folderName"}]}, or {"status": false, "message"} for an unknown user.
 * A minimal upload_shared_files.php of the home screen's issue until the cloud issue's lands in CloudFiles: join
 * them then (its file ids are its own sequence until then, from 100000, apart from Cloud's).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

final class SharedFiles {

    private static final AtomicInteger nextId = new AtomicInteger(100000);

    private SharedFiles() {
    }

    static void register(Backend backend) {
        backend.route("/app_files/upload_shared_files.php", request ->
                request.json(add(backend.cloud, request, request.value("shared_type"), request.value("size"))));
        backend.route("/app_files/upload_update_camera.php", request ->
                request.json(add(backend.cloud, request, "Camera", request.value("filesize"))));
    }

    private static JSONObject add(Cloud cloud, Request request, String folderName, String size) throws Exception {
        Cloud.User user = cloud.byName(String.valueOf(request.value("username")));
        if (user == null) {
            return new JSONObject().put("status", false).put("message", "No cloud user " + request.value("username"));
        }
        String name = String.valueOf(request.value("filename"));
        String key = request.value("folder") + "/" + URLEncoder.encode(String.valueOf(request.value("object")), "UTF-8");
        Cloud.File file;
        synchronized (cloud) {
            Cloud.Folder folder = folderName == null || folderName.isEmpty() ? null : user.folder(folderName);
            if (folder == null && folderName != null && !folderName.isEmpty()) {
                folder = cloud.addFolder(user, folderName, null);
            }
            file = new Cloud.File(nextId.getAndIncrement(), name, key, folder);
            user.files.add(file);
        }
        String extension = request.value("extension") != null ? request.value("extension")
                : name.substring(name.lastIndexOf('.') + 1);
        return new JSONObject().put("status", true).put("files", new JSONArray().put(new JSONObject()
                .put("id", file.id).put("originalFilename", name).put("extension", extension)
                .put("fileSize", Long.parseLong(String.valueOf(size))).put("localFilePath", key)
                .put("uploadedDate", request.value("date_time"))
                .put("folderId", file.folder == null ? 0 : file.folder.id)
                .put("unique_hash", request.value("short_url"))
                .put("folderName", file.folder == null ? "" : file.folder.name)));
    }
}
