/*
 * Back end stand-in endpoints of the sign-in by SIM card (Login, on cloud.backup-service.example; state in Accounts
 * and Cloud):
 * - app_files/login_iccid.php: sim_iccid; {"status": "true"} and the account's 13 keys for a SIM card linked to a
 *   service, {"status": "false"} for any other; a request without sim_iccid answers 400.
 * - decrypt_password.php: password (as login_iccid.php gives it); {"password": <plain text>}.
 * - update_password.php: username, password; the password of the cloud user of that name (its copy of it).
 * - get_expiration.php: expiration_date (yyyy-MM-dd, "0000-00-00" when nothing is due); get_agent_expiration.php:
 *   clientid, serviceid (the next due date of that client's service counts); both answer {"expired": "true" once
 *   the date has passed, else "false", "days": the days left}. auto_renew and billcycle change nothing.
 * - get_account_status.php: iccid; "active" when the SIM card's service is active, else "disabled".
 * - update_firebase_token.php: service_id, token, device; kept on the service.
 * Passwords travel encrypted with a key the stand-in owns (AES, URL-safe Base64).
 */
package standin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class SignIn {

    private static final SecretKeySpec KEY = new SecretKeySpec("stand-in account".getBytes(UTF_8), "AES");

    private SignIn() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/app_files/login_iccid.php", request -> {
            String iccid = request.param("sim_iccid");
            if (iccid == null || iccid.isEmpty()) {
                request.reply(400, "text/plain", "No SIM card serial (sim_iccid)".getBytes(UTF_8));
                return;
            }
            JSONObject answer = new JSONObject().put("status", "false");
            synchronized (accounts) {
                Accounts.Service service = accounts.sims.get(iccid);
                if (service != null) {
                    Accounts.Client client = service.client;
                    answer.put("status", "true")
                            .put("next_due_date", Objects.toString(service.nextDueDate, "0000-00-00"))
                            .put("username", Objects.toString(service.username, ""))
                            .put("password", encrypt(Objects.toString(service.password, "")))
                            .put("total_space", String.valueOf(service.storage))
                            .put("service_id", String.valueOf(service.id))
                            .put("user_id", String.valueOf(client.id))
                            .put("gid", client.groupId)
                            .put("group_name", client.groupName)
                            .put("registration_date", client.registrationDate.toString())
                            .put("firstname", Objects.toString(client.firstName, ""))
                            .put("lastname", Objects.toString(client.lastName, ""))
                            .put("order_id", String.valueOf(service.order.id))
                            .put("billing_cycle", service.billingCycle);
                }
            }
            request.json(answer);
        });
        backend.route("/decrypt_password.php", request -> {
            try {
                request.json(new JSONObject().put("password", decrypt(request.param("password"))));
            } catch (GeneralSecurityException | RuntimeException e) {
                request.error("Not a password of this service");
            }
        });
        backend.route("/update_password.php", request -> {
            Cloud.User user = backend.cloud.byName(String.valueOf(request.param("username")));
            if (user == null) {
                request.text("Error: no cloud user " + request.param("username"));
                return;
            }
            synchronized (backend.cloud) {
                user.password = request.param("password");
            }
            request.text("success");
        });
        backend.route("/get_expiration.php", request -> {
            LocalDate due;
            try {
                due = LocalDate.parse(String.valueOf(request.param("expiration_date")));
            } catch (RuntimeException e) {
                due = null;
            }
            request.json(expiry(due));
        });
        backend.route("/get_agent_expiration.php", request -> {
            Accounts.Service service = accounts.service(request.param("serviceid"));
            if (service == null || !String.valueOf(service.client.id).equals(request.param("clientid"))) {
                request.error("No service " + request.param("serviceid") + " of client " + request.param("clientid"));
                return;
            }
            request.json(expiry(service.nextDueDate));
        });
        backend.route("/get_account_status.php", request -> {
            Accounts.Service service = accounts.sim(String.valueOf(request.param("iccid")));
            request.text(service != null && service.status.equals("Active") ? "active" : "disabled");
        });
        backend.route("/update_firebase_token.php", request -> {
            Accounts.Service service = accounts.service(request.param("service_id"));
            if (service == null) {
                request.text("Error: no service " + request.param("service_id"));
                return;
            }
            synchronized (accounts) {
                service.firebaseToken = request.param("token");
                service.device = request.param("device");
            }
            request.text("success");
        });
    }

    /** Whether the due date (null: nothing is ever due) has passed, and the days left. */
    private static JSONObject expiry(LocalDate due) throws JSONException {
        long days = due == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), due);
        return new JSONObject().put("expired", String.valueOf(days < 0)).put("days", String.valueOf(Math.max(days, 0)));
    }

    private static String encrypt(String password) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.doFinal(password.getBytes(UTF_8)));
    }

    private static String decrypt(String password) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(password)), UTF_8);
    }
}
