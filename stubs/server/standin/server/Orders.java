/*
 * Back end stand-in endpoints of orders (CreateAccount, the plan changes of ExpirationDialogActivity, MainActivity
 * and ProductActivity; state in Accounts):
 * - add_order.php: iccid, client_id, pid, config_id (the storage option), billing_cycle ("" for the free option,
 *   "monthly" or "annually"), firebase_token, device; a pending order and service of that option for the SIM
 *   card, and an unpaid invoice unless it is free: {"result": "success", "orderid", "invoiceid" ("0" when free)}.
 * - add_paid_order.php: the same with product_id for pid, type for billing_cycle, and auto_renew ("on" or "").
 * - delete_order.php: order_id, username; removes the order with its service (its SIM card signs in no more) and
 *   invoice.
 * - get_orders.php: client_id, status (optional); {"result": "success", "totalresults", "orders": {"order": [{"id",
 *   "status", "paymentstatus" (its invoice's status, "" when free), "invoiceid", "amount"}]}}, oldest first.
 * - cancel_order.php: order_id, username; the order and its invoice are cancelled, and its service unless the
 *   order is an upgrade of one.
 * - get_service_id.php: order_id; the order's service id as plain text ("" for no such order).
 * - update_credentials.php: service_id, email, password; the service's sign-in credentials.
 * - accept_order.php: order_id; activates the order and its service and links its SIM card to the service.
 * Answers {"result": "success"}, or {"result": "error", "message"} for unknown ids.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class Orders {

    private Orders() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/add_order.php", request -> addOrder(accounts, request, "pid", "billing_cycle"));
        backend.route("/add_paid_order.php", request -> addOrder(accounts, request, "product_id", "type"));
        backend.route("/delete_order.php", request -> {
            Accounts.Order order = accounts.order(request.value("order_id"));
            if (order == null) {
                request.error("No order " + request.value("order_id"));
                return;
            }
            accounts.delete(order);
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/get_orders.php", request -> {
            String status = request.value("status");
            JSONArray list = new JSONArray();
            synchronized (accounts) {
                for (Accounts.Order order : accounts.orders.values()) {
                    if (String.valueOf(order.client.id).equals(request.value("client_id"))
                            && (status == null || status.isEmpty() || order.status.equals(status))) {
                        list.put(new JSONObject().put("id", String.valueOf(order.id)).put("status", order.status)
                                .put("paymentstatus", order.invoice == null ? "" : order.invoice.status)
                                .put("invoiceid", order.invoice == null ? "0" : String.valueOf(order.invoice.id))
                                .put("amount", order.invoice == null ? "0.00" : order.invoice.amount));
                    }
                }
            }
            request.json(new JSONObject().put("result", "success").put("totalresults", list.length())
                    .put("orders", new JSONObject().put("order", list)));
        });
        backend.route("/cancel_order.php", request -> {
            Accounts.Order order = accounts.order(request.value("order_id"));
            if (order == null) {
                request.error("No order " + request.value("order_id"));
                return;
            }
            synchronized (accounts) {
                order.status = "Cancelled";
                if (order.invoice != null) {
                    order.invoice.status = "Cancelled";
                }
                if (order.upgrades == null && accounts.serviceOf(order) != null) {
                    accounts.serviceOf(order).status = "Cancelled";
                }
            }
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/get_service_id.php", request -> {
            Accounts.Order order = accounts.order(request.value("order_id"));
            Accounts.Service service = order == null ? null : accounts.serviceOf(order);
            request.text(service == null ? "" : String.valueOf(service.id));
        });
        backend.route("/update_credentials.php", request -> {
            Accounts.Service service = accounts.service(request.value("service_id"));
            if (service == null) {
                request.error("No service " + request.value("service_id"));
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
                request.error("No order " + request.value("order_id"));
                return;
            }
            accounts.accept(order);
            request.json(new JSONObject().put("result", "success"));
        });
    }

    /** A pending order of the option for the SIM card (add_order.php and add_paid_order.php). */
    private static void addOrder(Accounts accounts, Request request, String pid, String billingCycle)
            throws Exception {
        Accounts.Client client = accounts.client(request.value("client_id"));
        Accounts.Product product = accounts.product(String.valueOf(request.value(pid)));
        Accounts.Option option = product == null ? null : product.option(String.valueOf(request.value("config_id")));
        if (client == null || option == null) {
            request.error("No client " + request.value("client_id") + " or no option "
                    + request.value("config_id") + " of product " + request.value(pid));
            return;
        }
        JSONObject answer = new JSONObject().put("result", "success");
        synchronized (accounts) {
            Accounts.Order order = accounts.addOrder(client, product, option,
                    cycle(request.value(billingCycle), option), request.value("iccid"));
            Accounts.Service service = accounts.serviceOf(order);
            service.firebaseToken = request.value("firebase_token");
            service.device = request.value("device");
            service.autoRenew = "on".equals(request.value("auto_renew")) && order.invoice != null;
            answer.put("orderid", String.valueOf(order.id))
                    .put("invoiceid", order.invoice == null ? "0" : String.valueOf(order.invoice.id));
        }
        request.json(answer);
    }

    /** The billing cycle asked for ("monthly", "annually" or none), "Free Account" for a free option. */
    static String cycle(String asked, Accounts.Option option) {
        String cycle = String.valueOf(asked).toLowerCase();
        return option.monthly.equals("0.00") ? "Free Account" : cycle.equals("annually") ? "Annually" : "Monthly";
    }
}
