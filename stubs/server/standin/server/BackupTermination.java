/*
 * Back end stand-in endpoints of the backups of files gone from the phone (TerminateClass, at each sign-in; the
 * records in Accounts.backupFiles, by user name):
 * - backup_date_delete.php: username; the user's backups marked terminated, to delete now: {"terminated": their
 *   S3 keys joined by "~", "files": how many, "id": the user's cloud user id, 0 if none}. The app asks before it
 *   reports, so a backup marked at one sign-in is deleted at the next.
 * - backup_terminate_file.php (multipart): username, size, position0…: the original names of backed-up files no
 *   longer on the phone; their backups are marked terminated (today).
 * - delete_terminated_files.php: global_id (that cloud user id), filename (an S3 key); drops that backup's record.
 */
package standin.server;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class BackupTermination {

    private BackupTermination() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/backup_date_delete.php", request -> {
            String user = String.valueOf(request.param("username"));
            List<String> keys = new ArrayList<>();
            synchronized (accounts) {
                for (Accounts.BackupFile file : accounts.backupFiles) {
                    if (file.user.equals(user) && file.terminated != null) {
                        keys.add(file.localFilePath);
                    }
                }
            }
            Cloud.User cloudUser = backend.cloud.byName(user);
            request.json(new JSONObject().put("terminated", String.join("~", keys)).put("files", keys.size())
                    .put("id", cloudUser == null ? 0 : Integer.parseInt(cloudUser.id)));
        });
        backend.route("/backup_terminate_file.php", request -> {
            String user = String.valueOf(request.param("username"));
            List<String> names = new ArrayList<>();
            for (int i = 0; request.param("position" + i) != null; i++) {
                names.add(request.param("position" + i));
            }
            int marked = 0;
            synchronized (accounts) {
                for (Accounts.BackupFile file : accounts.backupFiles) {
                    if (file.user.equals(user) && file.terminated == null && names.contains(file.originalFilename)) {
                        file.terminated = LocalDate.now();
                        marked++;
                    }
                }
            }
            request.json(new JSONObject().put("result", "success").put("terminated", marked));
        });
        backend.route("/delete_terminated_files.php", request -> {
            Cloud.User cloudUser = backend.cloud.byId(request.param("global_id"));
            String key = String.valueOf(request.param("filename"));
            boolean deleted = false;
            if (cloudUser != null) {
                synchronized (accounts) {
                    // The app sends the key as it is, so a key holding %-escapes arrives decoded.
                    deleted = accounts.backupFiles.removeIf(file -> file.user.equals(cloudUser.name)
                            && (file.localFilePath.equals(key)
                            || URLDecoder.decode(file.localFilePath, StandardCharsets.UTF_8).equals(key)));
                }
            }
            request.json(new JSONObject().put("result", deleted ? "success" : "error"));
        });
    }
}
