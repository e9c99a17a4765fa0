/*
 * Back end stand-in endpoint update_cloud_space.php (the home screen reports the plan's space at each opening):
 * space (megabytes), username (a cloud user's name); kept as that user's space, answering "success", or an error
 * text for an unknown user or a space that is not a number. /standin/cloud_space?username=<name> answers the space
 * kept ("" when none), for the tests.
 */
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CloudSpace {

    /** The space of each cloud user, by name. */
    private static final Map<String, String> spaces = new ConcurrentHashMap<>();

    private CloudSpace() {
    }

    static void register(Backend backend) {
        backend.route("/update_cloud_space.php", request -> {
            String username = String.valueOf(request.param("username")), space = request.param("space");
            if (backend.cloud.byName(username) == null || space == null || !space.matches("\\d+")) {
                request.text("Error: no cloud user " + username + " or no space " + space);
                return;
            }
            spaces.put(username, space);
            request.text("success");
        });
        backend.route("/standin/cloud_space", request ->
                request.text(spaces.getOrDefault(String.valueOf(request.param("username")), "")));
    }
}
