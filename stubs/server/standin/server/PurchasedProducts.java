/*
 * Back end stand-in endpoint get_products_purchased.php (the home screen's storage label, ProductActivity; state
 * in Accounts): username, the sign-in name of a client's services; answers the active ones in the order they were
 * made, {"result": "success", "products": {"product": [{"regdate", "recurringamount", "paymentmethod",
 * "nextduedate" ("0000-00-00" when nothing is due), "billingcycle", "customfields": {"customfield":
 * [{"translated_name": "ICCID1", "value": the SIM card's ICCID}, {"translated_name": "Storage", "value": its
 * megabytes}, {"translated_name": "Auto-renewals", "value": "on" or ""}]}}]}}; none for an unknown name.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Objects;

final class PurchasedProducts {

    private PurchasedProducts() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/get_products_purchased.php", request -> {
            String username = String.valueOf(request.value("username"));
            JSONArray products = new JSONArray();
            synchronized (accounts) {
                for (Accounts.Service service : accounts.services.values()) {
                    if (!username.equalsIgnoreCase(service.username) || !service.status.equals("Active")) {
                        continue;
                    }
                    Accounts.Option option = service.order.option;
                    boolean free = service.billingCycle.equals("Free Account");
                    products.put(new JSONObject()
                            .put("regdate", service.client.registrationDate.toString())
                            .put("recurringamount", free ? "0.00"
                                    : service.billingCycle.equals("Annually") ? option.annually : option.monthly)
                            .put("paymentmethod", free ? "" : "jcc")
                            .put("nextduedate", Objects.toString(service.nextDueDate, "0000-00-00"))
                            .put("billingcycle", service.billingCycle)
                            .put("customfields", new JSONObject().put("customfield", new JSONArray()
                                    .put(field("ICCID1", Objects.toString(service.iccid, "")))
                                    .put(field("Storage", String.valueOf(service.storage)))
                                    .put(field("Auto-renewals", service.autoRenew ? "on" : "")))));
                }
            }
            request.json(new JSONObject().put("result", "success")
                    .put("products", new JSONObject().put("product", products)));
        });
    }

    private static JSONObject field(String name, String value) throws Exception {
        return new JSONObject().put("translated_name", name).put("value", value);
    }
}
