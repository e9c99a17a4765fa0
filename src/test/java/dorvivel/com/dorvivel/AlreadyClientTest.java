/*
 * Exercises AlreadyClient through BackEnd: it registers an account for the SIM, fills the e-mail
 * and password fields, clicks sign-in, then reads what the screen started or showed. A right
 * password yields an intent that BackEnd.signIn completes onto MainActivity, with username and
 * iccid stored in myPrefs. A wrong one shows the back end's message and starts nothing. The
 * forgot-password case fires the reset page's finished callback by hand, then checks that the next
 * sign-in clears the flag and updates the cloud's password.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.Device;
import standin.device.LoadedWebView;

/**
 * Installs the LoadedWebView shadow, so the WebView on ForgotPassword is built with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebView.class)
public class AlreadyClientTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Same store as SettingsActivity's PREFS_NAME; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /** A client's e-mail and password link this new SIM card to the account, and Login signs in with it. */
    @Test
    public void rightCredentialsLinkThisSimAndSignIn() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "client", 0);
        String iccid = BackEnd.sim(application);

        Intent login = signInAs(open(), email, BackEnd.PASSWORD);

        // Only the target class is compared, so any extras on the resulting intent go unchecked
        // here.
        assertEquals(MainActivity.class.getName(), BackEnd.signIn(application, login).getComponent().getClassName());
        assertEquals(email, settings.getString("username", null));
        assertEquals(iccid, settings.getString("iccid", null));
    }

    @Test
    public void wrongCredentialsShowTheBackEndsAnswer() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "wrong", 0);
        BackEnd.sim(application);
        AlreadyClient screen = open();
        TextView message = screen.findViewById(R.id.activity_already_client_message);

        ((EditText) screen.findViewById(R.id.activity_already_client_email)).setText(email);
        ((EditText) screen.findViewById(R.id.activity_already_client_password)).setText("not the password");
        screen.findViewById(R.id.activity_already_client_sign_in).performClick();

        // The message is set asynchronously, so the test polls for the exact text before checking
        // that no screen was started.
        Wait.until("the answer", () -> message.getText().toString().equals("Wrong e-mail or password."));
        // Null means no activity was started, so a wrong password leaves the user on this screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * "Forgot password" shows the portal's reset page; once it has shown, the next sign-in gives the cloud the
     * account's password (the copy it kept from this phone's first sign-in is the old one).
     */
    @Test
    public void forgotPasswordMakesTheNextSignInUpdateTheCloudsPassword() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "forgot", 0);
        String iccid = BackEnd.sim(application);
        // Gives the cloud an outdated password for this e-mail, so the final assertion passes only
        // if the later sign-in replaced it.
        BackEnd.post("https://cloud.backup-service.example/user_add2.php", "name", email, "pass", "old password");
        settings.edit().putBoolean("firstTime", false).commit();
        AlreadyClient screen = open();

        screen.findViewById(R.id.activity_already_client_forgot_password).performClick();
        ForgotPassword reset = Robolectric.buildActivity(ForgotPassword.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        WebView page = reset.findViewById(R.id.forgot_password_web_view);
        assertEquals(ForgotPassword.FORGOT_PASSWORD, shadowOf(page).getLastLoadedUrl());
        // Robolectric does not really load pages, so the test calls onPageFinished itself to run
        // what the reset page's load triggers.
        shadowOf(page).getWebViewClient().onPageFinished(page, ForgotPassword.FORGOT_PASSWORD);
        // Waits until the finished page has set status_forgot_password to true.
        Wait.until("the reset page", () -> settings.getBoolean("status_forgot_password", false));

        BackEnd.signIn(application, signInAs(screen, email, BackEnd.PASSWORD));

        // The default of true makes this fail if the key were removed instead of set to false.
        assertFalse(settings.getBoolean("status_forgot_password", true));
        assertEquals(BackEnd.PASSWORD, BackEnd.state(iccid).getString("cloud_password"));
    }

    /** AlreadyClient as Login's dialog opens it. */
    private AlreadyClient open() {
        return Robolectric.buildActivity(AlreadyClient.class, new Intent(application, AlreadyClient.class))
                .setup().get();
    }

    private static Intent signInAs(AlreadyClient screen, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.activity_already_client_email)).setText(email);
        ((EditText) screen.findViewById(R.id.activity_already_client_password)).setText(password);
        screen.findViewById(R.id.activity_already_client_sign_in).performClick();
        // Passes "the link" to BackEnd.next along with the screen, and returns the intent the
        // screen started for sign-in to complete.
        return BackEnd.next(screen, "the link");
    }
}
