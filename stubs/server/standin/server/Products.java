/*
 * Back end stand-in endpoint of the catalogue (the products in Accounts):
 * - get_product.php: {"products": {"product": [{"pid", "name", "configoptions": {"configoption": [{"id", "name",
 *   "options": {"option": [{"id", "name", "pricing": {"EUR": {"monthly", "annually"}}}]}}]}}]}}; its sim_iccid
 *   changes nothing. (The terms are Terms'.)
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class Products {

    private Products() {
    }

    static void register(Backend backend) {
        backend.route("/get_product.php", request -> {
            JSONArray products = new JSONArray();
            for (Accounts.Product product : backend.accounts.products) {
                JSONArray options = new JSONArray();
                for (Accounts.Option option : product.options) {
                    options.put(new JSONObject().put("id", option.id).put("name", option.name)
                            .put("pricing", new JSONObject().put("EUR", new JSONObject()
                                    .put("monthly", option.monthly).put("annually", option.annually))));
                }
                products.put(new JSONObject().put("pid", product.pid).put("name", product.name)
                        .put("configoptions", new JSONObject().put("configoption", new JSONArray().put(
                                new JSONObject().put("id", "1").put("name", "Storage")
                                        .put("options", new JSONObject().put("option", options))))));
            }
            request.json(new JSONObject().put("result", "success")
                    .put("products", new JSONObject().put("product", products)));
        });
    }
}
