package dorvivel.com.dorvivel;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

import java.net.URLDecoder;

/**
 * The card payment page as the app's WebView reaches it (under Robolectric the WebView loads nothing): the page the
 * app's post shows, and the gateway's return to the app's callback page, as the WebView's client would see it.
 */
final class PaymentPage {

    /**
     * The app posts here, and BackEnd.post serves the page for it.
     */
    static final String URL = "https://jccpg.jccsecure.com/EcomPayment/RedirectAuthLink";

    private PaymentPage() {
    }

    /** The text of the payment page the app posted (the post data's values, as they were encoded). */
    static String shown(String postData) {
        // Every pair must hold '='. The name runs up to the first one, so a value may itself
        // contain '=' (base64 padding, for example).
        String[] pairs = postData.split("&");
        // Names and values are interleaved: "a=1&b=2" gives {"a", "1", "b", "2"}.
        String[] fields = new String[pairs.length * 2];
        for (int i = 0; i < pairs.length; i++) {
            fields[2 * i] = pairs[i].substring(0, pairs[i].indexOf('='));
            fields[2 * i + 1] = pairs[i].substring(pairs[i].indexOf('=') + 1);
        }
        return BackEnd.post(URL, fields);
    }

    /** A value of the post data, decoded. */
    static String field(String postData, String name) throws Exception {
        for (String pair : postData.split("&")) {
            // Matching on name + "=" keeps "OrderID" from matching "OrderIDX=...". The first match
            // wins, and an absent name returns null.
            if (pair.startsWith(name + "=")) {
                // Decoding turns '+' into a space and each %XX into UTF-8 bytes.
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * The gateway returns to the callback page the post named (MerRespURL): the WebView's client hears the page
     * finish and gets the page's body (as the back end shows it for the order) for any script it runs.
     */
    static void returnToCallback(WebView webView, String postData) throws Exception {
        String callback = field(postData, "MerRespURL");
        String page = BackEnd.post(callback, "OrderID", field(postData, "OrderID"));
        webView.loadUrl(callback);
        // The Robolectric WebView loads nothing, so the client's page-finished callback is called
        // directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, callback);
        ValueCallback<String> script = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (script != null) {
            // evaluateJavascript hands back its result JSON-encoded, so the body arrives as a
            // quoted, escaped string literal.
            script.onReceiveValue(JSONObject.quote(page));
        }
    }
}
