/*
 * Back end stand-in endpoints of the cloud files (state in Cloud): app_files/compare_s3_files.php answers which
 * of the user's registered files have no object in the S3 stand-in's bucket, listing the bucket:
 * {"missing":[{"id":…,"originalFilename":…,"localFilePath":<S3 key>}]}.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudFiles {

    private CloudFiles() {
    }

    static void register(Backend backend) {
        Cloud cloud = backend.cloud;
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
}
