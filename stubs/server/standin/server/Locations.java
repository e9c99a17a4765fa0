/*
 * Back end stand-in endpoints of the device's location (LocationService reports it, LocationActivity shows it),
 * on the host of the cloud screens (cloud.storage-host.example):
 * - app_files/update_location.php: userId, latitude, longitude, date_time; keeps them as the user's last
 *   location and answers {"status": true}.
 * - app_files/get_location.php: userId; answers {"status": true, "latitude", "longitude", "date_time"} with the
 *   last location reported, or {"status": false} when none was.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Locations {

    private static final Map<String, JSONObject> last = new ConcurrentHashMap<>();

    private Locations() {
    }

    static void register(Backend backend) {
        backend.route("/app_files/update_location.php", request -> {
            String userId = request.param("userId");
            boolean known = userId != null && !userId.isEmpty();
            if (known) {
                last.put(userId, new JSONObject()
                        .put("latitude", request.param("latitude"))
                        .put("longitude", request.param("longitude"))
                        .put("date_time", request.param("date_time")));
            }
            request.json(new JSONObject().put("status", known));
        });
        backend.route("/app_files/get_location.php", request -> {
            JSONObject location = last.get(String.valueOf(request.param("userId")));
            request.json(location == null ? new JSONObject().put("status", false)
                    : new JSONObject(location.toString()).put("status", true));
        });
    }
}
