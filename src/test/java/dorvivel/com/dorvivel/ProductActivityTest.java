package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import standin.device.Device;

/** The "my plan" screen (ProductActivity) as the home screen opens it: the plan, its changes and payment. */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);
    private String iccid;

    @Before
    public void setUp() {
        Device.setUp(application);
        iccid = BackEnd.sim(application);
    }

    /** A paid plan: registration, space used of the plan's, amount, cycle, due date, renewal and the SIM card. */
    @Test
    public void myPlanShowsThePurchasedPlan() throws Exception {
        ProductActivity screen = open(signIn("myplan", 1));

        // The English locale keeps day and month names the same whatever the default locale is.
        SimpleDateFormat shown = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
        assertEquals("Registered: " + shown.format(new Date()), text(screen, R.id.mob_drive_products));
        assertEquals("Used: 0.00 MB of 10.00 GB", text(screen, R.id.mob_drive_purchased_space));
        assertEquals("Recurring amount: €1.99", text(screen, R.id.mob_drive_reccuring_ammount));
        assertEquals("Billing cycle: Monthly", text(screen, R.id.mob_drive_billing_cycle));
        // LocalDate.plusMonths clamps to the month's last day, so the expected due date from 31
        // January is 28 or 29 February. It is taken at the start of the day in the system zone.
        assertEquals("Next due date: " + shown.format(
                Date.from(LocalDate.now().plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant())),
                text(screen, R.id.mob_drive_next_due_date));
        assertEquals("Automatic renewal: on", text(screen, R.id.mob_drive_auto_renewals));
        assertEquals("SIM card: " + iccid, text(screen, R.id.mob_drive_card_sim));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_product_cancel_auto_renew).getVisibility());
    }

    /** A paid option: the upgrade's order and invoice, then the payment page, signed, for the invoice's amount. */
    @Test
    public void paidOptionOpensThePaymentPageForItsInvoice() throws Exception {
        ProductActivity screen = open(signIn("upgrade", 0));

        String postData = upgrade(screen, "50GB");

        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_product_web_view).getVisibility());
        // The amount goes as twelve digits in cents, padded with zeros: 4.99 EUR is 499, sent as
        // "000000000499".
        assertEquals("000000000499", PaymentPage.field(postData, "PurchaseAmt"));
        String orderId = PaymentPage.field(postData, "OrderID");
        // The order id is the client id, a slash, then the invoice id: client "12" and invoice
        // "345" give "12/345".
        assertEquals(settings.getString("client_id", "") + "/" + settings.getString("last_invoice", ""), orderId);
        assertTrue(PaymentPage.shown(postData).contains("Pay 4.99 EUR for order " + orderId));
        assertEquals("Unpaid", invoice(settings.getString("last_invoice", "")).getString("status"));
    }

    /** The free option of a paid plan takes effect at once; the screen opens again on the free plan. */
    @Test
    public void freeOptionMakesThePlanFree() throws Exception {
        ProductActivity screen = open(signIn("downgrade", 1));

        screen.findViewById(R.id.activity_product_change_plan).performClick();
        screen.freeProduct.performClick();
        screen.replace.performClick();
        // The change starts ProductActivity again; open waits for its plan and catalogue before
        // anything is read.
        ProductActivity again = open(BackEnd.next(screen, "the plan's change"));

        assertEquals("free", settings.getString("account", ""));
        assertEquals("2GB", settings.getString("selected_package_space", ""));
        assertEquals("Billing cycle: Free Account", text(again, R.id.mob_drive_billing_cycle));
        assertEquals("Used: 0.00 MB of 2.00 GB (free plan)", text(again, R.id.mob_drive_purchased_space));
        // INVISIBLE keeps the row's place in the table; a free plan has no due date to show.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.mob_drive_next_due_date).getVisibility());
    }

    /**
     * The gateway's return to the callback page marks the account paid only when the page says the invoice is
     * paid: not before the test pays it, and then the plan is the upgrade's.
     */
    @Test
    public void returnFromThePaymentPageMarksTheAccountPaidOnlyOnceTheInvoiceIsPaid() throws Exception {
        ProductActivity screen = open(signIn("payment", 0));
        String postData = upgrade(screen, "10GB");
        WebView webView = screen.findViewById(R.id.activity_product_web_view);

        PaymentPage.returnToCallback(webView, postData);
        // The screen opens again even though nothing is paid yet. Taking that start here leaves
        // the next start below to the return after payment.
        BackEnd.next(screen, "the screen opened again");
        assertEquals("free", settings.getString("account", ""));
        assertFalse(new UserDetails(application).isPaidAccount("clientId",
                Integer.parseInt(settings.getString("client_id", "")), "paidAccount"));

        // This pays the invoice on the back end. The same return to the callback page then finds
        // it paid.
        BackEnd.post("https://backend.example/standin/pay_invoice", "invoice_id",
                settings.getString("last_invoice", ""));
        PaymentPage.returnToCallback(webView, postData);
        ProductActivity again = open(BackEnd.next(screen, "the screen opened again"));
        assertEquals("paid", settings.getString("account", ""));
        assertEquals("10GB", settings.getString("selected_package_space", ""));
        assertTrue(new UserDetails(application).isPaidAccount("clientId",
                Integer.parseInt(settings.getString("client_id", "")), "paidAccount"));
        assertEquals("Used: 0.00 MB of 10.00 GB", text(again, R.id.mob_drive_purchased_space));
    }

    /** An upgrade waiting for its payment: another is refused with the back end's message; "cancel order" ends it. */
    @Test
    public void refusedOrderOffersToCancelTheUnpaidOne() throws Exception {
        String email = signIn("refused", 0);
        upgrade(open(email), "10GB");
        // The unpaid order's id is kept before the refusal so the order can be checked as
        // cancelled afterwards.
        String unpaid = settings.getString("last_order", "");
        // A fresh screen is opened because the first one is left on the payment page.
        ProductActivity screen = open(email);

        screen.findViewById(R.id.activity_product_change_plan).performClick();
        screen.paidRadioGroup.findViewWithTag("50GB").performClick();
        screen.replace.performClick();
        Wait.until("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_cancel_order) != null);
        Dialog refusal = ShadowDialog.getLatestDialog();
        // The warning's arguments, in order: the back end's message, the current plan's space, the
        // unpaid order's space and its price.
        assertEquals(String.format(application.getString(R.string.cancel_previous_order_warning),
                "An upgrade of this plan is waiting for its payment.", "2GB", "10GB", "1.99"),
                ((TextView) refusal.findViewById(R.id.sim_card_dialog_title)).getText().toString());
        refusal.findViewById(R.id.sim_card_dialog_cancel_order).performClick();

        JSONObject order = BackEnd.order(settings.getString("client_id", ""), unpaid);
        assertEquals("Cancelled", order.getString("status"));
        assertEquals("Cancelled", order.getString("paymentstatus"));
    }

    /** Cancelling the renewals (confirmed) turns them off; the screen opens again without the button. */
    @Test
    public void cancelAutoRenewalsTurnsThemOff() throws Exception {
        ProductActivity screen = open(signIn("renewals", 1));

        screen.findViewById(R.id.activity_product_cancel_auto_renew).performClick();
        // The confirm dialog's pay order button confirms the cancellation here.
        ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_pay_order).performClick();
        ProductActivity again = open(BackEnd.next(screen, "the renewals' cancellation"));

        assertEquals("Automatic renewal: off", text(again, R.id.mob_drive_auto_renewals));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.activity_product_cancel_auto_renew).getVisibility());
    }

    /** An account of the catalogue's option (paid) for this SIM card, signed in through Login; returns its e-mail. */
    private String signIn(String name, int option) throws Exception {
        String email = BackEnd.paidAccount(iccid, name, option);
        BackEnd.signIn(application, BackEnd.launcher(application));
        return email;
    }

    /** ProductActivity as the home screen opens it (extra username), once its plan and catalogue have arrived. */
    private ProductActivity open(String username) throws Exception {
        return open(new Intent(application, ProductActivity.class).putExtra("username", username));
    }

    private ProductActivity open(Intent intent) throws Exception {
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        // The screen counts as ready only when both requests have arrived: four catalogue options
        // and the plan's table shown. A screen read earlier would show empty fields.
        Wait.until("the plan and the catalogue", () -> screen.options.size() == 4
                && screen.findViewById(R.id.activity_product_table_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Chooses the paid option in the change plan dialog; returns what the app posts to the payment page. */
    private static String upgrade(ProductActivity screen, String option) throws Exception {
        screen.findViewById(R.id.activity_product_change_plan).performClick();
        screen.paidRadioGroup.findViewWithTag(option).performClick();
        // A paid option brings up one of the billing cycle choices before the order can be placed.
        assertTrue(screen.monthlyRadio.isShown() || screen.annuallyRadio.isShown());
        screen.replace.performClick();
        WebView webView = screen.findViewById(R.id.activity_product_web_view);
        // The client appears once the payment page is loaded, and postData is set by then.
        Wait.until("the payment page", () -> shadowOf(webView).getWebViewClient() != null);
        return screen.postData;
    }

    private static String text(ProductActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private JSONObject invoice(String id) throws Exception {
        return new JSONObject(BackEnd.post("https://cloud.vendor.example/get_invoice.php", "invoice_id", id));
    }
}
