package dorvivel.com.dorvivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The stand-ins as the sign-in tests reach them: a SIM card in the phone, an account for it made as CreateAccount
 * makes one, posts to the back end, the S3 bucket, and the screens Login opens.
 */
final class BackEnd {

    static final String PASSWORD = "secret12";
    private static final String INSURER = "https://cloud.insurer.example/";

    private BackEnd() {
    }

    /** Puts a SIM card of its own in the phone; returns its ICCID. */
    static String sim(Context context) {
        // Five fixed digits, then nanoTime modulo 10^14 zero-padded to 14, so 19 digits in all. A
        // nanoTime of 123456789 gives 8935700000123456789. Each call gets a card of its own, so
        // tests do not share an account.
        String iccid = String.format("89357%014d", System.nanoTime() % 100000000000000L);
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimSerialNumber(iccid);
        return iccid;
    }

    /**
     * A client with an active plan for the SIM card (the catalogue's option: 0, the free one; a paid one is due
     * today, monthly, renewing itself, its invoice unpaid, so the free space until it is paid), made through
     * CreateAccount's chain of endpoints; returns the client's e-mail address.
     */
    static String account(String iccid, String name, int option) throws Exception {
        return account(iccid, name, option, false);
    }

    /** The same, a paid option's invoice paid by the test's own call: the option in effect, due a month later. */
    static String paidAccount(String iccid, String name, int option) throws Exception {
        return account(iccid, name, option, true);
    }

    /** account, or paidAccount when paid. */
    static String account(String iccid, String name, int option, boolean paid) throws Exception {
        // The nanoTime suffix keeps each address new, so no two calls in a run share one.
        String email = name + System.nanoTime() + "@example.com";
        String clientId = new JSONObject(post(INSURER + "add_client.php", "first_name", "Ada", "last_name", name,
                "email", email, "password", PASSWORD, "country_iso", "US", "agent_id", "5", "tax", ""))
                .getString("clientid");
        // The catalogue is asked for with an empty ICCID, and its first product is taken. option
        // indexes the options of that product's first config option, so it must be below their
        // count or getJSONObject throws.
        JSONObject product = new JSONObject(post(INSURER + "get_product.php", "sim_iccid", ""))
                .getJSONObject("products").getJSONArray("product").getJSONObject(0);
        String configId = product.getJSONObject("configoptions").getJSONArray("configoption").getJSONObject(0)
                .getJSONObject("options").getJSONArray("option").getJSONObject(option).getString("id");
        // Option 0 goes through add_order.php. Any other option goes through add_paid_order.php as
        // a monthly, auto-renewing order.
        JSONObject order = new JSONObject(option == 0 ? post(INSURER + "add_order.php", "iccid", iccid, "client_id",
                clientId, "pid", product.getString("pid"), "config_id", configId, "firebase_token", "", "device",
                "Android", "billing_cycle", "") : post(INSURER + "add_paid_order.php", "config_id", configId, "type",
                "monthly", "product_id", product.getString("pid"), "iccid", iccid, "client_id", clientId,
                "firebase_token", "", "device", "Android", "auto_renew", "on"));
        String orderId = order.getString("orderid");
        // The whole answer of get_service_id.php is taken as the service id.
        String serviceId = post(INSURER + "get_service_id.php", "order_id", orderId);
        // Credentials are set on the service before the order is accepted, in the order of the
        // chain the class comment names.
        post(INSURER + "update_credentials.php", "service_id", serviceId, "email", email, "password", PASSWORD);
        post(INSURER + "accept_order.php", "order_id", orderId);
        // Paying needs both conditions: paid with option 0 posts nothing more, and invoiceid is
        // read only for paid orders.
        if (paid && option > 0) {
            post("https://backend.example/standin/pay_invoice", "invoice_id", order.getString("invoiceid"));
        }
        return email;
    }

    /** Posts the fields (name, value, name, value…) as the app does; returns the answer. */
    static String post(String url, String... fields) {
        // Fields pair up by position. With an odd count the last name, having no value, is
        // dropped: 5 fields give 2 pairs.
        String[] names = new String[fields.length / 2];
        String[] values = new String[fields.length / 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[2 * i];
            values[i] = fields[2 * i + 1];
        }
        JsonParser parser = new JsonParser();
        parser.request(names, values);
        return parser.makeHttpRequest(url);
    }

    /** The SIM card's account as the back end keeps it (the stand-in's /standin/account). */
    static JSONObject state(String iccid) throws Exception {
        return new JSONObject(post("https://backend.example/standin/account", "iccid", iccid));
    }

    /** The client's order as get_orders.php lists it, or null. */
    static JSONObject order(String clientId, String orderId) throws Exception {
        JSONArray orders = new JSONObject(post("https://cloud.vendor.example/get_orders.php", "client_id", clientId))
                .getJSONObject("orders").getJSONArray("order");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("id").equals(orderId)) {
                return orders.getJSONObject(i);
            }
        }
        return null;
    }

    /** Starts Login with the intent, the sign-in's introduction already seen; returns the screen it opens. */
    static Intent signIn(Context context, Intent login) throws Exception {
        // commit writes at once, so Login already finds slider_state true when it starts.
        context.getSharedPreferences("myPrefs", 0).edit().putBoolean("slider_state", true).commit();
        return next(Robolectric.buildActivity(Login.class, login).setup().get(), "the screen Login opens");
    }

    static Intent launcher(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static Intent next(Activity activity, String what) throws Exception {
        // A one-slot array, since the lambda cannot assign a local. getNextStartedActivity hands
        // each intent out once, so the one that ends the wait is the one kept.
        Intent[] next = new Intent[1];
        Wait.until(what, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Puts an object of that many bytes in the bucket the back end hands out. */
    static void putObject(Context context, String key, int bytes) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(bytes);
        // The bucket is whatever s3 left in myPrefs, or "" if nothing was stored.
        s3(context).putObject(context.getSharedPreferences("myPrefs", 0).getString("s3_bucket", ""), key,
                new ByteArrayInputStream(new byte[bytes]), metadata);
    }

    /** The keys under the prefix in the bucket, folders' included. */
    static Set<String> objectKeys(Context context, String prefix) {
        Set<String> keys = new HashSet<>();
        String bucket = context.getSharedPreferences("myPrefs", 0).getString("s3_bucket", "");
        for (S3ObjectSummary object : s3(context).listObjects(bucket, prefix).getObjectSummaries()) {
            keys.add(object.getKey());
        }
        return keys;
    }

    private static AmazonS3Client s3(Context context) {
        // Built only for what it stores: the endpoint, keys and bucket read just below. It must
        // come first, or the client is built from empty settings.
        new S3ClientCredentials(context);
        SharedPreferences settings = context.getSharedPreferences("myPrefs", 0);
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(settings.getString("s3_api_key", ""),
                settings.getString("s3_secret_key", "")));
        // Path-style addressing puts the bucket in the path, not the host name, so the endpoint's
        // host stays as set.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3.setEndpoint(settings.getString("s3_endpoint", ""));
        return s3;
    }
}
