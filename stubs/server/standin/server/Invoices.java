/*
 * Back end stand-in endpoints of invoices (ProductActivity, ExpiredActivity; state in Accounts). Billing is plain:
 * none of them pays an invoice; only a test's own /standin/pay_invoice does.
 * - get_invoice.php: invoice_id; {"result": "success", "invoiceid", "userid", "status", "total", "credit"}.
 * - get_invoices.php: client_id; {"result": "success", "totalresults", "invoices": {"invoice": [{"id", "userid",
 *   "status" ("Unpaid", "Paid" or "Cancelled"), "total"}]}}, oldest first.
 * - add_payment.php: order_id; the order's invoice is to be paid through the payment gateway: nothing changes
 *   until it is.
 * Errors answer {"result": "error", "message"}.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Invoices {

    private Invoices() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/get_invoice.php", request -> {
            Accounts.Invoice invoice = accounts.invoice(request.value("invoice_id"));
            if (invoice == null) {
                request.error("Invoice ID Not Found");
                return;
            }
            synchronized (accounts) {
                request.json(invoice(invoice).put("result", "success").put("invoiceid", String.valueOf(invoice.id))
                        .put("credit", "0.00"));
            }
        });
        backend.route("/get_invoices.php", request -> {
            JSONArray list = new JSONArray();
            synchronized (accounts) {
                for (Accounts.Invoice invoice : accounts.invoices.values()) {
                    if (String.valueOf(invoice.client.id).equals(request.value("client_id"))) {
                        list.put(invoice(invoice).put("id", String.valueOf(invoice.id)));
                    }
                }
            }
            request.json(new JSONObject().put("result", "success").put("totalresults", list.length())
                    .put("invoices", new JSONObject().put("invoice", list)));
        });
        backend.route("/add_payment.php", request -> {
            Accounts.Order order = accounts.order(request.value("order_id"));
            if (order == null || order.invoice == null) {
                request.error("No order " + request.value("order_id") + " with an invoice");
                return;
            }
            request.json(new JSONObject().put("result", "success").put("invoiceid", String.valueOf(order.invoice.id)));
        });
    }

    private static JSONObject invoice(Accounts.Invoice invoice) throws JSONException {
        return new JSONObject().put("userid", String.valueOf(invoice.client.id)).put("status", invoice.status)
                .put("total", invoice.amount);
    }
}
