package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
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
public class LoginTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /** The start: the launcher opens Login's loading screen, then the back end's answer for an unknown SIM. */
    @Test
    public void launcherOpensTheLoadingScreenThenTheBackEndsAnswer() throws Exception {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Login login = (Login) Robolectric.buildActivity(Login.class, launch).setup().get();
        TextView loading = login.findViewById(R.id.login_loading);

        Wait.until("the loading label", () -> loading.getText().length() > 0);
        assertTrue(application.getString(R.string.loading_label).startsWith(loading.getText().toString()));
        Wait.until("the back end's answer", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(application.getString(R.string.authorization_failed),
                ((TextView) dialog.findViewById(R.id.first_dialog_message)).getText().toString());
    }
}
