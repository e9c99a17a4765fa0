/*
 * Back end stand-in endpoint import_backup_file.php (UploadPhotosActivity, AesUploadDocumentsActivity), on the
 * backup hosts: registers a file the app has backed up to S3, per user. Fields: user (the username), filename (the
 * object's name), originalFilename (the file's own name, documents only; else the filename), filesize (bytes),
 * localFilePath (the S3 key). A file registered again under the same key replaces its record. Answer: JSON
 * {"result": "success"}, or {"result": "error", "message": …} when a field is missing.
 * /standin/backups?user=<username> answers the user's records as a JSON array, for the tests.
 *
 * Its state is its own for now and kept apart on purpose: the backup files TerminateClass's back-end calls
 * (backup_date_delete.php, backup_terminate_file.php, delete_terminated_files.php) mark and delete are these
 * records, each user's by S3 key in the order registered.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Backups {

    /** One backed-up file: its object name, own name, size in bytes and S3 key. */
    static final class Backup {
        final String filename;
        final String originalFilename;
        final long filesize;
        final String localFilePath;

        Backup(String filename, String originalFilename, long filesize, String localFilePath) {
            this.filename = filename;
            this.originalFilename = originalFilename;
            this.filesize = filesize;
            this.localFilePath = localFilePath;
        }
    }

    /** Each user's (by username) backed-up files by S3 key, in the order registered. */
    static final Map<String, Map<String, Backup>> files = new ConcurrentHashMap<>();

    private Backups() {
    }

    static void register(Backend backend) {
        backend.route("/import_backup_file.php", request -> {
            String user = request.param("user"), key = request.param("localFilePath");
            String filename = request.param("filename"), size = request.param("filesize");
            if (user == null || key == null || filename == null || size == null) {
                request.json(new JSONObject().put("result", "error")
                        .put("message", "user, filename, filesize and localFilePath are needed"));
                return;
            }
            String original = request.param("originalFilename");
            Map<String, Backup> backups = files.computeIfAbsent(user, name -> new LinkedHashMap<>());
            synchronized (backups) {
                backups.put(key, new Backup(filename, original == null ? filename : original, Long.parseLong(size), key));
            }
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/standin/backups", request -> {
            List<Backup> backups = new ArrayList<>();
            Map<String, Backup> user = files.get(String.valueOf(request.param("user")));
            if (user != null) {
                synchronized (user) {
                    backups.addAll(user.values());
                }
            }
            JSONArray answer = new JSONArray();
            for (Backup backup : backups) {
                answer.put(new JSONObject().put("filename", backup.filename)
                        .put("originalFilename", backup.originalFilename).put("filesize", backup.filesize)
                        .put("localFilePath", backup.localFilePath));
            }
            request.json(answer);
        });
    }
}
