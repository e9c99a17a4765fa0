package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import standin.device.Device;

/** The home screen of an expired account (its expiry dialog) and of a terminated one (its reactivation). */
@RunWith(RobolectricTestRunner.class)
public class ExpiredAccountTest {

    /**
     * The same preferences file, in private mode (0), that the app's screens read and write; the
     * tests read client_id and order_id from it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);
    private String iccid;

    @Before
    public void setUp() {
        Device.setUp(application);
        // Each test has its own SIM card, and the account and the back end's posts are keyed on
        // its ICCID.
        iccid = BackEnd.sim(application);
    }

    /** The expiry dialog, which only its buttons close: "update product" pays the latest unpaid invoice. */
    @Test
    public void expiredAccountsDialogPaysTheLatestUnpaidInvoice() throws Exception {
        // Unpaid (false), so the account has an unpaid invoice for "update product" to find.
        MainActivity home = expiredHome("pay", false);
        assertFalse(shadowOf(home.newDialog).isCancelable());

        home.newDialog.findViewById(R.id.first_dialog_okay).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        // The dialog passes an empty invoice_id, so ExpiredActivity finds the latest unpaid
        // invoice itself; the OrderID check below shows which one it found.
        assertEquals("", pay.getStringExtra("invoice_id"));
        ExpiredActivity screen = ExpiredActivityTest.open(pay);

        // The invoice the back end holds on the account's order, which the payment page must name.
        String invoiceId = BackEnd.order(settings.getString("client_id", ""), settings.getString("order_id", ""))
                .getString("invoiceid");
        // OrderID is the client id, a slash, then the invoice id; client 42 and invoice 1007 give
        // "42/1007".
        assertEquals(settings.getString("client_id", "") + "/" + invoiceId,
                PaymentPage.field(screen.postData, "OrderID"));
        assertTrue(PaymentPage.shown(screen.postData).contains("Pay 1.99 EUR"));
    }

    /** A serial key in the expiry dialog's plan change: the back end refuses it, and its message shows. */
    @Test
    public void serialKeyInTheExpiryDialogIsRefusedWithTheBackEndsMessage() throws Exception {
        Dialog plans = changePlan(expiredHome("serial", false));
        ((RadioGroup) plans.findViewById(R.id.sim_card_dialog_radio_group)).getChildAt(2).performClick();
        // The key's field is taken as the layout's last child once the third choice (index 2) is
        // picked.
        LinearLayout layout = plans.findViewById(R.id.sim_card_dialog_linear_layout);
        ((EditText) layout.getChildAt(layout.getChildCount() - 1)).setText("1234-5678-9012-3456");
        plans.findViewById(R.id.sim_card_dialog_replace).performClick();

        // The refusal comes back from the back end off the main thread, so this waits for a toast
        // with the app's toast_text view rather than asserting at once.
        Wait.until("the refusal", () -> ShadowToast.getLatestToast() != null
                && ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text) != null);
        assertEquals("This serial key is not valid.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }

    /**
     * A paid option chosen in the expiry dialog's plan change shows its price for the account's billing cycle (as
     * CreateAccount leaves it), which can be chosen.
     */
    @Test
    public void paidOptionInTheExpiryDialogShowsItsPriceForTheCycle() throws Exception {
        MainActivity home = expiredHome("cycle", false);
        // The cycle is written after the home screen opens but before the plan change, so the
        // plans' dialog built by changePlan reads "monthly".
        settings.edit().putString("type", "monthly").commit();
        LinearLayout layout = changePlan(home).findViewById(R.id.sim_card_dialog_linear_layout);
        layout.findViewWithTag("50GB").performClick();

        // The price choices are tagged with their price; "4.99" is the monthly one of the 50GB
        // option.
        RadioButton monthly = layout.findViewWithTag("4.99");
        assertTrue(monthly.isShown());
        assertEquals("Monthly: €4.99", monthly.getText().toString());
        monthly.performClick();
        // Choosing a price stores it in the preferences as a string, not a number.
        assertEquals("4.99", settings.getString("price", ""));
    }

    /**
     * The free plan chosen in the expiry dialog (whose paid options leave out the plan held): the order chain, then
     * Login, where the account is no more expired.
     */
    @Test
    public void freePlanFromTheExpiryDialogEndsTheExpiry() throws Exception {
        MainActivity home = expiredHome("free", true);
        Dialog plans = changePlan(home);
        // The plan held (10GB) is GONE among the paid options, so it cannot be picked again.
        assertEquals(View.GONE,
                plans.findViewById(R.id.sim_card_dialog_linear_layout).findViewWithTag("10GB").getVisibility());
        ((RadioGroup) plans.findViewById(R.id.sim_card_dialog_radio_group)).getChildAt(0).performClick();
        // The choice at index 0, picked above, is the free plan; "replace" starts the order chain.
        plans.findViewById(R.id.sim_card_dialog_replace).performClick();
        Intent login = BackEnd.next(home, "the order chain");

        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Login passes "expired" as the string "false", not as a boolean.
        assertEquals("false", BackEnd.signIn(application, login).getStringExtra("expired"));
        assertEquals("free", settings.getString("account", ""));
    }

    /** A terminated account: its dialog, which only reactivation closes, reactivates it at the back end. */
    @Test
    public void terminatedAccountIsReactivated() throws Exception {
        BackEnd.account(iccid, "terminated", 0);
        // The service is marked terminated before the home screen opens, so the screen shows the
        // reactivation dialog instead of the expiry one.
        BackEnd.post("https://backend.example/standin/account", "iccid", iccid, "status", "Terminated");
        // For a terminated account the dialog is home.dialog, not newDialog.
        Dialog dialog = home().dialog;
        assertEquals(application.getString(R.string.reactivate_account_info),
                ((TextView) dialog.findViewById(R.id.sim_card_dialog_title)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.sim_card_dialog_pay_order).performClick();

        Wait.until("the reactivation", () -> !dialog.isShowing());
        assertEquals("Active", BackEnd.state(iccid).getJSONObject("service").getString("status"));
        // The default is true, so a missing key fails the assertion as well.
        assertFalse(settings.getBoolean("accountIsTerminated", true));
        // A fresh sign-in gives the status in lower case ("active"), while the back end's service
        // has "Active".
        assertEquals("active", BackEnd.signIn(application, BackEnd.launcher(application)).getStringExtra("status"));
    }

    /** The home screen of a paid plan past its due date (its invoice paid or not), its expiry dialog showing. */
    private MainActivity expiredHome(String name, boolean paid) throws Exception {
        BackEnd.account(iccid, name, 1, paid);
        // The due date is always yesterday, whatever today is, so the paid plan is past due.
        BackEnd.post("https://backend.example/standin/account", "iccid", iccid,
                "next_due_date", LocalDate.now().minusDays(1).toString());
        MainActivity home = home();
        assertTrue(home.newDialog.isShowing());
        return home;
    }

    /** The home screen as Login opens it, after its first 4 s. */
    private MainActivity home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup().get();
        // Five seconds of main looper time runs past the home screen's 4 s, so whatever it posts
        // in that time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return home;
    }

    /** The expiry dialog's "change plan": the plans' dialog once the catalogue is in it. */
    private static Dialog changePlan(MainActivity home) throws Exception {
        home.newDialog.findViewById(R.id.first_dialog_optional_button).performClick();
        // The plans' dialog shows only once the catalogue is fetched off the main thread, so this
        // waits instead of idling a fixed time.
        Wait.until("the plans", () -> home.dialog != null && home.dialog.isShowing());
        return home.dialog;
    }
}
