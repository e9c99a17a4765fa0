/*
 * Back end stand-in endpoints of orders (CreateAccount; state in Accounts):
 * - add_order.php: iccid, client_id, pid, config_id (the storage option), billing_cycle ("" for the free option,
 *   "monthly" or "annually"), firebase_token, device; a pending order and service of that option for the SIM
 *   card, and an unpaid invoice unless it is free: {"result": "success", "orderid", "invoiceid" ("0" when free)}.
 * - get_service_id.php: order_id; the order's service id as plain text ("" for no such order).
 * - update_credentials.php: service_id, email, password; the service's sign-in credentials.
 * - accept_order.php: order_id; activates the order and its service and links its SIM card to the service.
 * Answers {"result": "success"}, or {"result": "error", "message"} for unknown ids.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

final class Orders {

    private Orders() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/add_order.php", request -> {
            Accounts.Client client = accounts.client(request.value("client_id"));
            Accounts.Product product = accounts.product(String.valueOf(request.value("pid")));
            Accounts.Option option =
                    product == null ? null : product.option(String.valueOf(request.value("config_id")));
            if (client == null || option == null) {
                request.json(error("No client " + request.value("client_id") + " or no option "
                        + request.value("config_id") + " of product " + request.value("pid")));
                return;
            }
            String cycle = String.valueOf(request.value("billing_cycle")).toLowerCase();
            cycle = cycle.equals("monthly") ? "Monthly" : cycle.equals("annually") ? "Annually"
                    : option.monthly.equals("0.00") ? "Free Account" : "Monthly";
            JSONObject answer = new JSONObject().put("result", "success");
            synchronized (accounts) {
                Accounts.Order order = accounts.addOrder(client, product, option, cycle, request.value("iccid"));
                Accounts.Service service = accounts.serviceOf(order);
                service.firebaseToken = request.value("firebase_token");
                service.device = request.value("device");
                answer.put("orderid", String.valueOf(order.id))
                        .put("invoiceid", order.invoice == null ? "0" : String.valueOf(order.invoice.id));
            }
            request.json(answer);
        });
        backend.route("/get_service_id.php", request -> {
            Accounts.Order order = accounts.order(request.value("order_id"));
            Accounts.Service service = order == null ? null : accounts.serviceOf(order);
            request.text(service == null ? "" : String.valueOf(service.id));
        });
        backend.route("/update_credentials.php", request -> {
            Accounts.Service service = accounts.service(request.value("service_id"));
            if (service == null) {
                request.json(error("No service " + request.value("service_id")));
                return;
            }
            synchronized (accounts) {
                service.username = request.value("email");
                service.password = request.value("password");
            }
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/accept_order.php", request -> {
            Accounts.Order order = accounts.order(request.value("order_id"));
            if (order == null) {
                request.json(error("No order " + request.value("order_id")));
                return;
            }
            accounts.accept(order);
            request.json(new JSONObject().put("result", "success"));
        });
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("result", "error").put("message", message);
    }
}
