package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.device.Device;

/** The plan change dialog (ExpirationDialogActivity) of the home screen's and the cloud's drawers. */
@RunWith(RobolectricTestRunner.class)
public class PlanChangeTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);
    private String iccid;

    @Before
    public void setUp() {
        Device.setUp(application);
        iccid = BackEnd.sim(application);
    }

    /** The home screen's "upgrade plan", a paid option: the order chain, then the new order's invoice to pay. */
    @Test
    public void upgradeFromTheHomeScreenOpensTheNewInvoice() throws Exception {
        MainActivity home = home("home");
        Dialog dialog = choose(home, R.id.activity_main_navigation_view);
        dialog.findViewById(R.id.sim_card_dialog_linear_layout).findViewWithTag("50GB").performClick();
        // The price shows only once the 50GB option is clicked.
        assertTrue(dialog.findViewById(R.id.sim_card_dialog_linear_layout).findViewWithTag("4.99").isShown());
        dialog.findViewById(R.id.sim_card_dialog_replace).performClick();
        Intent pay = BackEnd.next(home, "the order chain");

        assertEquals(ExpiredActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(settings.getString("username", ""), pay.getStringExtra("username"));
        JSONObject invoice = new JSONObject(BackEnd.post("https://cloud.example/get_invoice.php", "invoice_id",
                pay.getStringExtra("invoice_id")));
        assertEquals("Unpaid", invoice.getString("status"));
        assertEquals("4.99", invoice.getString("total"));
        // The invoice is still unpaid, so signing in again leaves the free plan's 2000.
        assertEquals("2000", signIn().getString("package_space", ""));
    }

    /** "Change plan" with the paid plans shown but none of them clicked orders nothing. */
    @Test
    public void changePlanWithNoPaidOptionClickedOrdersNothing() throws Exception {
        Dialog dialog = choose(home("unchosen"), R.id.activity_main_navigation_view);
        View replace = dialog.findViewById(R.id.sim_card_dialog_replace);
        replace.performClick();

        // Nothing is ordered: the button stays enabled and the dialog stays open.
        assertTrue(replace.isEnabled());
        assertTrue(dialog.isShowing());
    }

    /** The cloud's "upgrade plan", the free option: the order chain, then Login, which signs in to the free plan. */
    @Test
    public void freePlanFromTheCloudDrawerSignsInAgainFree() throws Exception {
        // A paid account, so choosing the free option changes the plan.
        BackEnd.paidAccount(iccid, "cloud", 1);
        BackEnd.signIn(application, BackEnd.launcher(application));
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();

        Dialog dialog = choose(cloud, R.id.activity_cloud_navigation_view);
        ((RadioGroup) dialog.findViewById(R.id.sim_card_dialog_radio_group)).getChildAt(0).performClick();
        dialog.findViewById(R.id.sim_card_dialog_replace).performClick();
        Intent login = BackEnd.next(cloud, "the order chain");

        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // The cloud screen closes so that Login starts on its own.
        assertTrue(cloud.isFinishing());
        assertEquals(MainActivity.class.getName(), BackEnd.signIn(application, login).getComponent().getClassName());
        assertEquals("free", settings.getString("account", ""));
        assertEquals("2000", settings.getString("package_space", ""));
    }

    /** A free account of this SIM card signed in; returns its home screen, settled. */
    private MainActivity home(String name) throws Exception {
        BackEnd.account(iccid, name, 0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup().get();
        // This advances the main looper's clock by five seconds and runs the work due by then, so
        // the home screen's delayed tasks finish before the drawer is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return home;
    }

    /** Opens "upgrade plan" in the screen's drawer; returns the dialog once the catalogue is in it. */
    private static Dialog choose(Activity screen, int navigationView) throws Exception {
        ((NavigationView) screen.findViewById(navigationView)).getMenu()
                .performIdentifierAction(R.id.menu_upgrade_plan, 0);
        // The latest dialog alone could be read before the catalogue fills it. It counts as ready
        // only once the replace button and the 50GB option are both in it.
        Wait.until("the plans", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_replace) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_linear_layout)
                .findViewWithTag("50GB") != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in again through Login; returns the preferences it leaves. */
    private SharedPreferences signIn() throws Exception {
        BackEnd.signIn(application, BackEnd.launcher(application));
        return settings;
    }
}
