/*
 * Back end stand-in endpoints of a new client's registration (CreateAccount; state in Accounts):
 * - get_ban_info.php: sim_serial, time_now; {"banned": true|false}.
 * - ban_device.php: failed_times, sim_serial, device, time; the third failed serial key bans the SIM card.
 * - check_serial_key.php: serial_key; serial keys are always refused: {"status": "error", "serial_message"}.
 * - add_client.php: first_name, last_name, email, password, country_iso, agent_id, tax; {"result": "success",
 *   "clientid"}, or {"result": "error", "message"} when the e-mail address is a client's already.
 * - add_paid_account.php: the same for a client ordering a paid plan (its firebase_token and device change nothing).
 */
package standin.server;

import org.json.JSONObject;

final class Registration {

    private Registration() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/get_ban_info.php", request -> {
            synchronized (accounts) {
                request.json(new JSONObject().put("banned",
                        accounts.bans.containsKey(String.valueOf(request.value("sim_serial")))));
            }
        });
        backend.route("/ban_device.php", request -> {
            int failedTimes = Integer.parseInt(String.valueOf(request.value("failed_times")));
            boolean banned = failedTimes >= 3;
            if (banned) {
                synchronized (accounts) {
                    accounts.bans.put(String.valueOf(request.value("sim_serial")),
                            new Accounts.Ban(failedTimes, request.value("device"), request.value("time")));
                }
            }
            request.json(new JSONObject().put("result", "success").put("banned", banned));
        });
        backend.route("/check_serial_key.php", request -> request.json(new JSONObject().put("status", "error")
                .put("serial_message", "This serial key is not valid.")));
        Backend.Handler addClient = request -> {
            String email = String.valueOf(request.value("email")).trim();
            Accounts.Client client;
            synchronized (accounts) {
                if (accounts.clientByEmail(email) != null) {
                    request.error("A client with this e-mail address already exists.");
                    return;
                }
                client = accounts.addClient();
                client.firstName = request.value("first_name");
                client.lastName = request.value("last_name");
                client.email = email;
                client.password = request.value("password");
                client.country = request.value("country_iso");
                client.agentId = request.value("agent_id");
            }
            request.json(new JSONObject().put("result", "success").put("clientid", String.valueOf(client.id)));
        };
        backend.route("/add_client.php", addClient);
        backend.route("/add_paid_account.php", addClient);
    }
}
