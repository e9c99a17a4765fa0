/*
 * Back end stand-in routes only tests call, to read or set accounts state (Accounts) that no endpoint of the app
 * shows or sets:
 * - /standin/account: iccid, and any of group_name ("Agents" or ""), next_due_date (yyyy-MM-dd) and status (e.g.
 *   "Terminated"); sets those on the SIM card's client and service, then answers {"service": {"id", "status",
 *   "next_due_date", "disk_usage", "firebase_token"}, "cloud_password": the password the cloud keeps for the
 *   service's username}, or {} for a SIM card of no service.
 * - /standin/pay_invoice: invoice_id; the invoice is paid (Accounts.pay: its order's option takes effect, its
 *   service is due a billing cycle later).
 */
package standin.server;

import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Objects;

final class StandInAccounts {

    private StandInAccounts() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/standin/account", request -> {
            JSONObject answer = new JSONObject();
            synchronized (accounts) {
                Accounts.Service service = accounts.sims.get(String.valueOf(request.param("iccid")));
                if (service != null) {
                    if (request.param("group_name") != null) {
                        service.client.groupName = request.param("group_name");
                        service.client.groupId =
                                service.client.groupName.equals(Accounts.AGENTS) ? Accounts.AGENTS_ID : "0";
                    }
                    if (request.param("next_due_date") != null) {
                        service.nextDueDate = LocalDate.parse(request.param("next_due_date"));
                    }
                    if (request.param("status") != null) {
                        service.status = request.param("status");
                    }
                    Cloud.User cloudUser = backend.cloud.byName(String.valueOf(service.username));
                    answer.put("service", new JSONObject().put("id", service.id).put("status", service.status)
                            .put("next_due_date", Objects.toString(service.nextDueDate, "0000-00-00"))
                            .put("disk_usage", service.diskUsage)
                            .put("firebase_token", Objects.toString(service.firebaseToken, "")))
                            .put("cloud_password", cloudUser == null ? "" : Objects.toString(cloudUser.password, ""));
                }
            }
            request.json(answer);
        });
        backend.route("/standin/pay_invoice", request -> {
            accounts.pay(accounts.invoices.get(Integer.valueOf(request.param("invoice_id"))));
            request.json(new JSONObject().put("result", "success"));
        });
    }
}
