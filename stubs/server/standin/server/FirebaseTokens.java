/*
 * Back end stand-in endpoint update_firebase_token.php (Login at sign-in, MyFirebaseInstanceIDService on a new
 * token): records the push token of a user's service (service_id, token, device, username) and answers "success".
 * standin/firebase_token.php (tests only): the record of a username, or {} when none was sent.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FirebaseTokens {

    private static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    private FirebaseTokens() {
    }

    static void register(Backend backend) {
        backend.route("/update_firebase_token.php", request -> {
            tokens.put(String.valueOf(request.param("username")), new JSONObject()
                    .put("service_id", request.param("service_id"))
                    .put("token", request.param("token"))
                    .put("device", request.param("device")));
            request.text("success");
        });
        backend.route("/standin/firebase_token.php", request ->
                request.json(tokens.getOrDefault(String.valueOf(request.param("username")), new JSONObject())));
    }
}
