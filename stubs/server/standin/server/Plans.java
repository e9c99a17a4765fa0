/*
 * Back end stand-in endpoints of a client's plan (ProductActivity's "my plan" and its changes, MainActivity's
 * terminated account; state in Accounts):
 * - get_products_purchased.php: username; the services signing in with it, oldest first: {"result": "success",
 *   "products": {"product": [{"id", "name", "status", "regdate", "nextduedate" ("0000-00-00" when nothing is due),
 *   "billingcycle", "recurringamount", "paymentmethod", "customfields": {"customfield": [{"translated_name",
 *   "value"}]}}]}}, the custom fields being "ICCID1" (the SIM card), "Storage" (megabytes) and "Auto-renewals"
 *   ("on" or "").
 * - add_product_from_app.php: service_id, pid, config_id (the new option), type ("monthly", "annually" or "" for the
 *   service's cycle), payment_method, ammount_id, agent_type; an upgrade order of the service: a free option takes
 *   effect at once ("invoiceid": "0"), another when its unpaid invoice is paid: {"result": "success", "orderid",
 *   "invoiceid", "originalvalue1" and "newvalue1" (the option's names before and after), "total"}; an error while an
 *   upgrade of the service is pending.
 * - cancel_auto_renewals.php: client_id, service_id; the service renews no more.
 * - activate_account.php: username, service_id; the service is active again.
 * Errors answer {"result": "error", "message"}.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

final class Plans {

    private Plans() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/get_products_purchased.php", request -> {
            JSONArray products = new JSONArray();
            synchronized (accounts) {
                for (Accounts.Service service : accounts.services.values()) {
                    if (Objects.equals(service.username, request.value("username"))) {
                        products.put(product(service));
                    }
                }
            }
            request.json(new JSONObject().put("result", "success").put("totalresults", products.length())
                    .put("products", new JSONObject().put("product", products)));
        });
        backend.route("/add_product_from_app.php", request -> {
            Accounts.Service service = accounts.service(request.value("service_id"));
            Accounts.Product product = accounts.product(String.valueOf(request.value("pid")));
            Accounts.Option option =
                    product == null ? null : product.option(String.valueOf(request.value("config_id")));
            if (service == null || option == null) {
                request.error("No service " + request.value("service_id") + " or no option "
                        + request.value("config_id") + " of product " + request.value("pid"));
                return;
            }
            JSONObject answer = new JSONObject().put("result", "success");
            synchronized (accounts) {
                for (Accounts.Order order : accounts.orders.values()) {
                    if (order.upgrades == service && order.status.equals("Pending")) {
                        request.error("An upgrade of this plan is waiting for its payment.");
                        return;
                    }
                }
                String type = String.valueOf(request.value("type"));
                answer.put("originalvalue1", service.option.name).put("newvalue1", option.name);
                service.paymentMethod = request.value("payment_method");
                Accounts.Order order = accounts.addUpgrade(service, option,
                        Orders.cycle(type.isEmpty() ? service.billingCycle : type, option));
                answer.put("orderid", String.valueOf(order.id))
                        .put("invoiceid", order.invoice == null ? "0" : String.valueOf(order.invoice.id))
                        .put("total", order.invoice == null ? "0.00" : order.invoice.amount);
            }
            request.json(answer);
        });
        backend.route("/cancel_auto_renewals.php", request -> {
            Accounts.Service service = accounts.service(request.value("service_id"));
            if (service == null || !String.valueOf(service.client.id).equals(request.value("client_id"))) {
                request.error("No service " + request.value("service_id") + " of client "
                        + request.value("client_id"));
                return;
            }
            synchronized (accounts) {
                service.autoRenew = false;
            }
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/activate_account.php", request -> {
            Accounts.Service service = accounts.service(request.value("service_id"));
            if (service == null || !Objects.equals(service.username, request.value("username"))) {
                request.error("No service " + request.value("service_id") + " of " + request.value("username"));
                return;
            }
            synchronized (accounts) {
                service.status = "Active";
            }
            request.json(new JSONObject().put("result", "success"));
        });
    }

    private static JSONObject product(Accounts.Service service) throws JSONException {
        JSONArray fields = new JSONArray()
                .put(field("ICCID1", Objects.toString(service.iccid, "")))
                .put(field("Storage", String.valueOf(service.storage)))
                .put(field("Auto-renewals", service.autoRenew ? "on" : ""));
        return new JSONObject().put("id", String.valueOf(service.id)).put("name", service.product.name)
                .put("status", service.status).put("regdate", service.registrationDate.toString())
                .put("nextduedate", Objects.toString(service.nextDueDate, "0000-00-00"))
                .put("billingcycle", service.billingCycle)
                .put("recurringamount", service.billingCycle.equals("Annually") ? service.option.annually
                        : service.option.monthly)
                .put("paymentmethod", Objects.toString(service.paymentMethod, ""))
                .put("customfields", new JSONObject().put("customfield", fields));
    }

    private static JSONObject field(String name, String value) throws JSONException {
        return new JSONObject().put("translated_name", name).put("value", value);
    }
}
