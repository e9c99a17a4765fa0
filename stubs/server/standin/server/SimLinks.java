/*
 * Back end stand-in endpoint app_files/link_iccid.php (AlreadyClient, on Login's host): links the SIM card's
 * ICCID to the active service of an existing client, named by the client's e-mail and password (state in
 * Accounts), or answers why not; login_iccid.php then signs the SIM card in to that service.
 * Fields: email, password, sim_iccid. Answer: JSON {"result": "success"|"error", "message": <text>}.
 */
package standin.server;

import org.json.JSONObject;

final class SimLinks {

    private SimLinks() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/app_files/link_iccid.php", request -> {
            String email = String.valueOf(request.param("email")).trim();
            String iccid = request.param("sim_iccid");
            String message;
            synchronized (accounts) {
                Accounts.Client client = accounts.clientByEmail(email);
                Accounts.Service linked = iccid == null ? null : accounts.sims.get(iccid);
                Accounts.Service service = client == null ? null : accounts.activeService(client);
                if (iccid == null || iccid.isEmpty()) {
                    message = "The SIM card could not be read.";
                } else if (client == null || !String.valueOf(request.param("password")).equals(client.password)) {
                    message = "Wrong e-mail or password.";
                } else if (linked != null && linked.client != client) {
                    message = "This SIM card belongs to another account.";
                } else if (service == null) {
                    message = "This account has no active plan.";
                } else {
                    accounts.sims.put(iccid, service);
                    message = null;
                }
            }
            request.json(message == null ? new JSONObject().put("result", "success")
                    .put("message", "This SIM card is now linked to your account.")
                    : new JSONObject().put("result", "error").put("message", message));
        });
    }
}
