/*
 * Back end stand-in endpoints of the cloud accounts (state in Cloud): user_add2.php makes the cloud user of an
 * account name (Login's first sign-in on a device: name, the service's username in Accounts, and pass, its
 * password, which the cloud keeps) and answers its userId; app_files/cloud_option.php records an account option of
 * a user (CloudOption: action, userId, value).
 */
package standin.server;

import org.json.JSONObject;

final class CloudAccounts {

    private CloudAccounts() {
    }

    static void register(Backend backend) {
        Cloud cloud = backend.cloud;
        backend.route("/user_add2.php", request -> {
            Cloud.User user = cloud.add(request.param("name"));
            synchronized (cloud) {
                user.password = request.param("pass");
            }
            request.json(new JSONObject().put("userId", user.id));
        });
        backend.route("/app_files/cloud_option.php", request -> {
            Cloud.User user = cloud.byId(request.param("userId"));
            if (user == null) {
                request.text("Error: no cloud user " + request.param("userId"));
                return;
            }
            synchronized (cloud) {
                user.options.put(request.param("action"), request.param("value"));
            }
            request.text("success");
        });
    }
}
