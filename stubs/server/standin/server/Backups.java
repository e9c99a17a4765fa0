/*
 * Back end stand-in endpoint import_backup_file.php (UploadPhotosActivity, AesUploadDocumentsActivity), on the
 * backup hosts: registers a file the app has backed up to S3, per user, in Accounts.backupFiles (the records
 * TerminateClass's back-end calls mark and delete). Fields: user (the username), filename (the object's name),
 * originalFilename (the file's own name, documents only; else the filename), filesize (bytes), localFilePath (the
 * S3 key). A file registered again under the same key replaces its record. Answer: JSON {"result": "success"}, or
 * {"result": "error", "message": …} when a field is missing.
 * /standin/backups?user=<username> answers the user's records as a JSON array, for the tests.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backups {

    private Backups() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/import_backup_file.php", request -> {
            String user = request.param("user"), key = request.param("localFilePath");
            String filename = request.param("filename"), size = request.param("filesize");
            if (user == null || key == null || filename == null || size == null) {
                request.error("user, filename, filesize and localFilePath are needed");
                return;
            }
            String original = request.param("originalFilename");
            synchronized (accounts) {
                accounts.backupFiles.removeIf(file -> file.user.equals(user) && file.localFilePath.equals(key));
                accounts.backupFiles.add(new Accounts.BackupFile(user, filename, original == null ? filename : original,
                        Long.parseLong(size), key));
            }
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/standin/backups", request -> {
            JSONArray answer = new JSONArray();
            synchronized (accounts) {
                for (Accounts.BackupFile backup : accounts.backupFiles) {
                    if (backup.user.equals(request.param("user"))) {
                        answer.put(new JSONObject().put("filename", backup.filename)
                                .put("originalFilename", backup.originalFilename).put("filesize", backup.size)
                                .put("localFilePath", backup.localFilePath));
                    }
                }
            }
            request.json(answer);
        });
    }
}
