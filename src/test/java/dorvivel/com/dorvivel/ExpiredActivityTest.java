/*
 * Drives ExpiredActivity under Robolectric against the test back end. Each test creates a SIM and
 * an account through BackEnd, then signs in so the preferences hold the client and order ids, then
 * starts the activity with either an invoice id or an empty one. The payment test reads the form
 * the activity posts (postData) through PaymentPage. It then replays the page's return to the
 * callback, so the activity starts Login, and Login's sign-in reports whether the account is still
 * expired. ExpiredAccountTest shares the static open helper when it reaches the activity from the
 * home screen's expiry dialog.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import standin.device.Device;

/** Paying an invoice (ExpiredActivity): the payment page for it, and the return to Login. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The app's preferences, where sign-in leaves the client_id and order_id that the invoice
     * look-up and the expected OrderID are built from.
     */
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /**
     * A given invoice of an expired account: the payment page for its amount; the return from the page leads to
     * Login, where the account stays expired until the invoice is paid.
     */
    @Test
    public void payingAnInvoiceEndsTheExpiryOnlyOnceItIsPaid() throws Exception {
        String iccid = BackEnd.sim(application);
        String email = BackEnd.account(iccid, "expired", 1);
        BackEnd.post("https://backend.example/standin/account", "iccid", iccid,
                "next_due_date", LocalDate.now().minusDays(1).toString());
        // A due date one day back makes sign-in report the account as expired; the rest of the
        // test depends on this premise.
        assertEquals("true", BackEnd.signIn(application, BackEnd.launcher(application)).getStringExtra("expired"));
        // The test fetches the order's invoice id from the back end rather than assuming it, so it
        // follows whatever id was assigned.
        String invoiceId = BackEnd.order(settings.getString("client_id", ""), settings.getString("order_id", ""))
                .getString("invoiceid");

        ExpiredActivity screen = open(new Intent(application, ExpiredActivity.class).putExtra("username", email)
                .putExtra("invoice_id", invoiceId));
        // The amount is the 1.99 price in cents, zero-padded to twelve digits: 199 becomes
        // 000000000199.
        assertEquals("000000000199", PaymentPage.field(screen.postData, "PurchaseAmt"));
        // OrderID joins the client id and the invoice id with a slash.
        assertEquals(settings.getString("client_id", "") + "/" + invoiceId,
                PaymentPage.field(screen.postData, "OrderID"));
        assertTrue(PaymentPage.shown(screen.postData).contains("Pay 1.99 EUR"));

        WebView webView = screen.findViewById(R.id.activity_expired_webview);
        // Replays the page sending the browser back to its callback. With the invoice still
        // unpaid, Login must still see the account as expired.
        PaymentPage.returnToCallback(webView, screen.postData);
        assertEquals("true", BackEnd.signIn(application, BackEnd.next(screen, "Login")).getStringExtra("expired"));
        // Marks the invoice paid, then returns through the same callback with the same post data,
        // so the invoice's state is the only thing that differs between the two returns.
        BackEnd.post("https://backend.example/standin/pay_invoice", "invoice_id", invoiceId);
        PaymentPage.returnToCallback(webView, screen.postData);
        assertEquals("false", BackEnd.signIn(application, BackEnd.next(screen, "Login")).getStringExtra("expired"));
    }

    /** No invoice given and none unpaid: the plan's screen instead. */
    @Test
    public void noUnpaidInvoiceOpensThePlan() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "nothingdue", 0);
        BackEnd.signIn(application, BackEnd.launcher(application));

        // With an empty invoice id the activity looks for an unpaid invoice itself; finding none,
        // it hands over to the product screen.
        ExpiredActivity screen = Robolectric.buildActivity(ExpiredActivity.class, new Intent(application,
                ExpiredActivity.class).putExtra("username", email).putExtra("invoice_id", "")).setup().get();
        Intent plan = BackEnd.next(screen, "the plan");

        assertEquals(ProductActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals(email, plan.getStringExtra("username"));
        // The activity finishes, so going back does not return to it.
        assertTrue(screen.isFinishing());
    }

    /** ExpiredActivity as its callers start it, once it has posted to the payment page. */
    static ExpiredActivity open(Intent intent) throws Exception {
        ExpiredActivity screen = Robolectric.buildActivity(ExpiredActivity.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.activity_expired_webview);
        // Waits until the WebView has been given its client, which callers need before they read
        // postData or drive the page's return.
        Wait.until("the payment page", () -> shadowOf(webView).getWebViewClient() != null);
        return screen;
    }
}
