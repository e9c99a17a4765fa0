/*
 * Back end stand-in endpoints of the storage a user takes (Login at sign-in), summed from the S3 stand-in's bucket
 * (state in Cloud and Accounts):
 * - get_camera_size.php: username; {"cloud_user_id": the id of the cloud user of that name, "filesize": the bytes
 *   of the objects of its files in its "Camera" folder}.
 * - get_s3_size.php: username (the user's encoded folder E), endpoint, key, secret, bucket; the megabytes of the
 *   other objects under E/, as plain text. S3Proxy also lists each folder as a key ending in "/" (4096 bytes):
 *   those are not objects.
 * - update_disk_usage.php: service_id, total_size (megabytes); kept on the service.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StorageUse {

    private StorageUse() {
    }

    static void register(Backend backend) {
        Cloud cloud = backend.cloud;
        backend.route("/get_camera_size.php", request -> {
            Cloud.User user = cloud.byName(String.valueOf(request.param("username")));
            if (user == null) {
                request.error("No cloud user " + request.param("username"));
                return;
            }
            Set<String> camera = cameraKeys(cloud, Collections.singletonList(user));
            long bytes = 0;
            for (Map.Entry<String, Long> object : backend.s3.objects("").entrySet()) {
                if (camera.contains(object.getKey())) {
                    bytes += object.getValue();
                }
            }
            request.json(new JSONObject().put("cloud_user_id", user.id).put("filesize", bytes));
        });
        backend.route("/get_s3_size.php", request -> {
            Set<String> camera = cameraKeys(cloud, cloud.users());
            long bytes = 0;
            for (Map.Entry<String, Long> object : backend.s3.objects(request.param("username") + "/").entrySet()) {
                if (!object.getKey().endsWith("/") && !camera.contains(object.getKey())) {
                    bytes += object.getValue();
                }
            }
            request.text(String.valueOf(bytes / 1024f / 1024f));
        });
        backend.route("/update_disk_usage.php", request -> {
            Accounts.Service service = backend.accounts.service(request.param("service_id"));
            if (service == null) {
                request.text("Error: no service " + request.param("service_id"));
                return;
            }
            float megabytes = Float.parseFloat(String.valueOf(request.param("total_size")));
            synchronized (backend.accounts) {
                service.diskUsage = megabytes;
            }
            request.text("success");
        });
    }

    /** The S3 keys of the users' files in folders named "Camera". */
    private static Set<String> cameraKeys(Cloud cloud, List<Cloud.User> users) {
        Set<String> keys = new HashSet<>();
        synchronized (cloud) {
            for (Cloud.User user : users) {
                for (Cloud.File file : user.files) {
                    if (file.folder != null && file.folder.name.equals("Camera")) {
                        keys.add(file.localFilePath);
                    }
                }
            }
        }
        return keys;
    }
}
