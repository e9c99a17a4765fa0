/*
 * Back end stand-in endpoint app_files/termodule.php (About, on the vendor's host, and CreateAccount's terms
 * dialog): the service's terms as data it ships, JSON {"terms": [{"title", "body"}]}, each field URL-encoded and
 * each body HTML with its markup escaped as entities (the app decodes the field, then reads the HTML twice).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class Terms {

    private static final String[][] TERMS = {
            {"Terms of use", "<p>The service backs up the data you choose to the cloud storage of your plan."
                    + "</p><p>You keep the rights to your data. Keep your SIM card and password safe.</p>"},
            {"Privacy policy", "<p>Your data is encrypted on the phone before it is uploaded.</p>"
                    + "<p>We use your contact details only to run your account.</p>"},
            {"Plans and payment", "<p>Paid plans renew at the end of each billing cycle unless cancelled.</p>"
                    + "<p>Unpaid invoices suspend the plan until they are paid.</p>"},
    };

    private Terms() {
    }

    static void register(Backend backend) throws JSONException {
        JSONArray terms = new JSONArray();
        for (String[] term : TERMS) {
            String escaped = term[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            terms.put(new JSONObject().put("title", URLEncoder.encode(term[0], StandardCharsets.UTF_8))
                    .put("body", URLEncoder.encode(escaped, StandardCharsets.UTF_8)));
        }
        String answer = new JSONObject().put("terms", terms).toString();
        backend.route("/app_files/termodule.php", request -> request.json(answer));
    }
}
