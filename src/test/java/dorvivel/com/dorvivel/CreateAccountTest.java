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
        String email = "created" + System.nanoTime() + "@example.com";
        CreateAccount screen = open();
        RadioGroup plans = screen.findViewById(R.id.paid_products_radio_group);
        assertEquals("10GB", ((TextView) plans.getChildAt(0)).getText().toString());
        screen.findViewById(R.id.insurance_terms_and_conditions_frame).performClick();
        LinearLayout terms = ShadowDialog.getLatestDialog().findViewById(R.id.terms_dialog_linear_layout);
        assertEquals("Terms of use", ((Button) terms.getChildAt(0)).getText().toString());

        fill(screen, email, "secret12", true);
        screen.findViewById(R.id.account_register).performClick();
        Intent login = BackEnd.next(screen, "the account's creation");

        assertEquals(Login.class.getName(), login.getComponent().getClassName());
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
            int times = failed;
            Wait.until("the refusal", () -> settings.getInt("failed_times", 0) == times
                    && snackbar.getText().toString().equals("This serial key is not valid."));
        }
        register(screen, "1234-5678-9012-3456");
        assertEquals(Login.class.getName(), BackEnd.next(screen, "the ban").getComponent().getClassName());

        CreateAccount again = open();
        Wait.until("the ban check", () -> !again.findViewById(R.id.account_register).isEnabled());
        assertFalse(again.findViewById(R.id.account_email).isEnabled());
    }

    /** An e-mail address that is a client's already: the back end's answer shows, and no account is made. */
    @Test
    public void emailOfAClientAlreadyShowsTheBackEndsAnswer() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "taken", 0);
        BackEnd.sim(application);
        CreateAccount screen = open();
        TextView snackbar = screen.findViewById(R.id.snackbar_main_text);

        fill(screen, email, "secret12", true);
        screen.findViewById(R.id.account_register).performClick();

        Wait.until("the answer", () ->
                snackbar.getText().toString().equals("A client with this e-mail address already exists."));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** CreateAccount as Login's dialog opens it, once its plans and terms have arrived. */
    private CreateAccount open() throws Exception {
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class,
                new Intent(application, CreateAccount.class)).setup().get();
        RadioGroup plans = screen.findViewById(R.id.paid_products_radio_group);
        Wait.until("the plans and terms", () -> plans.getChildCount() > 0
                && ((LinearLayout) screen.dialog.findViewById(R.id.terms_dialog_linear_layout)).getChildCount() > 0);
        return screen;
    }

    private void register(CreateAccount screen, String serialKey) {
        fill(screen, "serial" + System.nanoTime() + "@example.com", "secret12", true);
        ((EditText) screen.findViewById(R.id.account_serial_key)).setText(serialKey);
        screen.findViewById(R.id.account_register).performClick();
    }

    private static void fill(CreateAccount screen, String email, String password, boolean acceptTerms) {
        ((EditText) screen.findViewById(R.id.account_firstname)).setText("Ada");
        ((EditText) screen.findViewById(R.id.account_lastname)).setText("Lovelace");
        ((EditText) screen.findViewById(R.id.account_email)).setText(email);
        ((EditText) screen.findViewById(R.id.account_password)).setText(password);
        ((CheckBox) screen.findViewById(R.id.terms_and_conditions_checkbox)).setChecked(acceptTerms);
    }
}
