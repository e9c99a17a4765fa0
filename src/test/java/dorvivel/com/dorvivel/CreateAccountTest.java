/*
 * Robolectric tests of the CreateAccount sign-up screen, run through the BackEnd helper. open
 * waits until the plans and terms have loaded, and fill sets the form fields. The tests cover a
 * free account that Login then signs in with, refusals on the screen, bad serial keys up to a ban,
 * an e-mail address already in use, and a paid plan that is only marked paid once its invoice is
 * paid.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The screen and Login write their results to "myPrefs": username, failed_times, account,
     * package_space and selected_package_space.
     */
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /**
     * The form shows the plans and the terms; a valid one creates the free account of this SIM card, and Login
     * then signs in with it.
     */
    @Test
    public void validFormCreatesTheAccountAndLoginSignsInWithThisSim() throws Exception {
        BackEnd.sim(application);
        // The nanoTime suffix gives each run an e-mail address no earlier account uses.
        String email = "created" + System.nanoTime() + "@example.com";
        CreateAccount screen = open();
        RadioGroup plans = screen.findViewById(R.id.paid_products_radio_group);
        // The first plan in the radio group is 10GB, and the first button in the terms dialog is
        // Terms of use.
        assertEquals("10GB", ((TextView) plans.getChildAt(0)).getText().toString());
        screen.findViewById(R.id.insurance_terms_and_conditions_frame).performClick();
        LinearLayout terms = ShadowDialog.getLatestDialog().findViewById(R.id.terms_dialog_linear_layout);
        assertEquals("Terms of use", ((Button) terms.getChildAt(0)).getText().toString());

        fill(screen, email, "secret12", true);
        screen.findViewById(R.id.account_register).performClick();
        Intent login = BackEnd.next(screen, "the account's creation");

        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Signing in through the started Login intent leads to MainActivity and stores the new
        // e-mail as the username.
        assertEquals(MainActivity.class.getName(), BackEnd.signIn(application, login).getComponent().getClassName());
        assertEquals(email, settings.getString("username", null));
    }

    /** A bad e-mail, a short password or unaccepted terms are refused on the screen, before any request. */
    @Test
    public void badEmailShortPasswordOrUnacceptedTermsAreRefused() throws Exception {
        BackEnd.sim(application);
        CreateAccount screen = open();
        Button register = screen.findViewById(R.id.account_register);
        EditText email = screen.findViewById(R.id.account_email);
        EditText password = screen.findViewById(R.id.account_password);

        // Three forms, each broken in one way: a bad e-mail sets the e-mail field's error, the
        // four-character password sets the password field's error, and unaccepted terms show the
        // snackbar warning.
        fill(screen, "not an e-mail", "secret12", true);
        register.performClick();
        assertNotNull(email.getError());
        fill(screen, "short@example.com", "abc1", true);
        register.performClick();
        assertNotNull(password.getError());
        fill(screen, "terms@example.com", "secret12", false);
        register.performClick();
        assertEquals(application.getString(R.string.terms_and_conditions_warning),
                ((TextView) screen.findViewById(R.id.snackbar_main_text)).getText().toString());
        // The register button stays enabled and no activity is started, so none of the three
        // reached the back end.
        assertTrue(register.isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Serial keys are refused with the back end's message; the third refusal bans the phone's SIM card. */
    @Test
    public void serialKeysAreRefusedAndTheThirdRefusalBansThePhone() throws Exception {
        BackEnd.sim(application);
        CreateAccount screen = open();
        TextView snackbar = screen.findViewById(R.id.snackbar_main_text);
        for (int failed = 1; failed <= 2; failed++) {
            register(screen, "1234-5678-9012-3456");
            // The loop counter is copied into a final local so the lambda can use it; after each
            // refusal, failed_times must reach that count and the snackbar must show the back
            // end's message.
            int times = failed;
            Wait.until("the refusal", () -> settings.getInt("failed_times", 0) == times
                    && snackbar.getText().toString().equals("This serial key is not valid."));
        }
        // The third refusal sends the user to Login instead of showing a message.
        register(screen, "1234-5678-9012-3456");
        assertEquals(Login.class.getName(), BackEnd.next(screen, "the ban").getComponent().getClassName());

        CreateAccount again = open();
        // A new screen checks for the ban and then disables both the register button and the
        // e-mail field.
        Wait.until("the ban check", () -> !again.findViewById(R.id.account_register).isEnabled());
        assertFalse(again.findViewById(R.id.account_email).isEnabled());
    }

    /** An e-mail address that is a client's already: the back end's answer shows, and no account is made. */
    @Test
    public void emailOfAClientAlreadyShowsTheBackEndsAnswer() throws Exception {
        // An account is created first, and its e-mail address is then reused on the form.
        String email = BackEnd.account(BackEnd.sim(application), "taken", 0);
        BackEnd.sim(application);
        CreateAccount screen = open();
        TextView snackbar = screen.findViewById(R.id.snackbar_main_text);

        fill(screen, email, "secret12", true);
        screen.findViewById(R.id.account_register).performClick();

        Wait.until("the answer", () ->
                snackbar.getText().toString().equals("A client with this e-mail address already exists."));
        // After the back end's answer, no next screen is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * A paid plan: the paid order chain, then the payment page for its invoice; the return from the page marks the
     * account paid, with its plan, only once the invoice is paid (here by the test): Login signs in to the free
     * space before, to the plan after.
     */
    @Test
    public void paidPlanIsMarkedPaidOnceItsInvoiceIsPaid() throws Exception {
        BackEnd.sim(application);
        CreateAccount screen = open();
        // The choices are the paid account, the second plan in the group and annual billing.
        screen.findViewById(R.id.account_paid_account_radio_button).performClick();
        ((RadioGroup) screen.findViewById(R.id.paid_products_radio_group)).getChildAt(1).performClick();
        screen.findViewById(R.id.account_annually_radio_button).performClick();
        fill(screen, "paid" + System.nanoTime() + "@example.com", "secret12", true);
        screen.findViewById(R.id.account_register).performClick();
        WebView webView = screen.findViewById(R.id.activity_product_web_view);
        Wait.until("the payment page", () -> shadowOf(webView).getWebViewClient() != null);

        // PurchaseAmt is the price in cents, zero-padded to twelve digits: 000000004999 is 49.99,
        // which the payment page shows as Pay 49.99 EUR.
        assertEquals("000000004999", PaymentPage.field(screen.postData, "PurchaseAmt"));
        assertTrue(PaymentPage.shown(screen.postData).contains("Pay 49.99 EUR"));
        // OrderID has two parts separated by a slash: the first is parsed as the id passed to
        // isPaidAccount, and the second is the invoice id paid further down.
        String[] order = PaymentPage.field(screen.postData, "OrderID").split("/");
        UserDetails account = new UserDetails(application);
        // Returning from the page before the invoice is paid still leads to Login, but the account
        // is not paid and sign-in gives the free space.
        PaymentPage.returnToCallback(webView, screen.postData);
        Intent unpaid = BackEnd.next(screen, "Login");
        assertFalse(account.isPaidAccount("clientId", Integer.parseInt(order[0]), "paidAccount"));
        BackEnd.signIn(application, unpaid);
        assertEquals("free", settings.getString("account", null));

        // The test pays the invoice through the back end; a second return from the page then marks
        // the account paid.
        BackEnd.post("https://backend.example/standin/pay_invoice", "invoice_id", order[1]);
        PaymentPage.returnToCallback(webView, screen.postData);
        Intent login = BackEnd.next(screen, "Login");
        assertTrue(account.isPaidAccount("clientId", Integer.parseInt(order[0]), "paidAccount"));
        // After payment, the chosen plan is 50GB, sign-in reports expired as "false", and the
        // account is paid with a package_space of 50000.
        assertEquals("50GB", settings.getString("selected_package_space", null));
        assertEquals("false", BackEnd.signIn(application, login).getStringExtra("expired"));
        assertEquals("paid", settings.getString("account", null));
        assertEquals("50000", settings.getString("package_space", null));
    }

    /** CreateAccount as Login's dialog opens it, once its plans and terms have arrived. */
    private CreateAccount open() throws Exception {
        // The plans and the terms arrive in the background, so the screen is returned only once
        // the radio group and the terms dialog's layout both have children.
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class,
                new Intent(application, CreateAccount.class)).setup().get();
        RadioGroup plans = screen.findViewById(R.id.paid_products_radio_group);
        Wait.until("the plans and terms", () -> plans.getChildCount() > 0
                && ((LinearLayout) screen.dialog.findViewById(R.id.terms_dialog_linear_layout)).getChildCount() > 0);
        return screen;
    }

    private void register(CreateAccount screen, String serialKey) {
        // A fresh e-mail for each attempt means the serial key is the only thing the back end can
        // refuse.
        fill(screen, "serial" + System.nanoTime() + "@example.com", "secret12", true);
        ((EditText) screen.findViewById(R.id.account_serial_key)).setText(serialKey);
        screen.findViewById(R.id.account_register).performClick();
    }

    /**
     * The first and last names are fixed; the e-mail, password and terms checkbox come from the
     * caller.
     */
    private static void fill(CreateAccount screen, String email, String password, boolean acceptTerms) {
        ((EditText) screen.findViewById(R.id.account_firstname)).setText("Ada");
        ((EditText) screen.findViewById(R.id.account_lastname)).setText("Lovelace");
        ((EditText) screen.findViewById(R.id.account_email)).setText(email);
        ((EditText) screen.findViewById(R.id.account_password)).setText(password);
        ((CheckBox) screen.findViewById(R.id.terms_and_conditions_checkbox)).setChecked(acceptTerms);
    }
}
