/*
 * Back end stand-in endpoints of the catalogue (the products in Accounts) and of the terms:
 * - get_product.php: {"products": {"product": [{"pid", "name", "configoptions": {"configoption": [{"id", "name",
 *   "options": {"option": [{"id", "name", "pricing": {"EUR": {"monthly", "annually"}}}]}}]}}]}}; its sim_iccid
 *   changes nothing.
 * - app_files/termodule.php: {"terms": [{"title", "body"}]}, both URL-encoded, each body HTML with its markup
 *   escaped as entities (the app decodes the entities, then the markup). The terms are the stand-in's own words.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

final class Products {

    private static final String[][] TERMS = {
            {"Terms of use", "<p>The service keeps <b>encrypted</b> copies of the contacts, messages, calendar,"
                    + " call log, photos and documents you choose to back up, and the files you put in your cloud"
                    + " storage.</p>"
                    + "<p>You are responsible for what you store.</p>"},
            {"Privacy", "<p>Your SIM card's serial number signs you in; your files are stored encrypted and are"
                    + " never shared.</p>"},
            {"Plans and payment", "<p>The free plan holds 2 GB. Paid plans are billed monthly or annually and"
                    + " renew until cancelled.</p>"}};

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
        backend.route("/app_files/termodule.php", request -> {
            JSONArray terms = new JSONArray();
            for (String[] term : TERMS) {
                String body = term[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                terms.put(new JSONObject().put("title", URLEncoder.encode(term[0], "UTF-8"))
                        .put("body", URLEncoder.encode(body, "UTF-8")));
            }
            request.json(new JSONObject().put("terms", terms));
        });
    }
}
