/*
 * Back end stand-in endpoint app_files/link_iccid.php (AlreadyClient, on Login's host): links the SIM card's
 * ICCID to an existing client's account, named by the client's e-mail and password, or answers why not.
 * Fields: email, password, sim_iccid. Answer: JSON {"result": "success"|"error", "message": <text>}.
 *
 * Its state is its own for now and kept apart on purpose: `clients` (e-mail to password) is to be filled by the
 * accounts state that the sign-in and account endpoints will keep (clients, orders, services per ICCID), and
 * `iccids` (ICCID to e-mail) is what login_iccid.php will read to find the account of a linked SIM.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SimLinks {

    /** Clients' passwords by e-mail. */
    static final Map<String, String> clients = new ConcurrentHashMap<>();
    /** The e-mail of the client each linked SIM card (by ICCID) belongs to. */
    static final Map<String, String> iccids = new ConcurrentHashMap<>();

    private SimLinks() {
    }

    static void register(Backend backend) {
        backend.route("/app_files/link_iccid.php", request -> {
            String email = String.valueOf(request.param("email")).trim();
            String iccid = request.param("sim_iccid");
            String linked = iccid == null ? null : iccids.get(iccid);
            String message;
            if (iccid == null || iccid.isEmpty()) {
                message = "The SIM card could not be read.";
            } else if (!String.valueOf(request.param("password")).equals(clients.get(email))) {
                message = "Wrong e-mail or password.";
            } else if (linked != null && !linked.equals(email)) {
                message = "This SIM card belongs to another account.";
            } else {
                iccids.put(iccid, email);
                request.json(new JSONObject().put("result", "success")
                        .put("message", "This SIM card is now linked to your account."));
                return;
            }
            request.json(new JSONObject().put("result", "error").put("message", message));
        });
    }
}
