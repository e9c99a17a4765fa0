/*
 * Drives the settings screen in Robolectric and checks what its choices change. The mobile-data
 * switch lets a contacts backup start with Wi-Fi off, and the versioning switch is saved to
 * myPrefs and shown again on reopening. Three buttons start the schedule, About and Account
 * Activities. Each test starts from the device set-up, a signed-in user and a camera_size of 12 in
 * myPrefs. The open helper builds each Activity from the intent the drawer item started.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

/** The settings, opened from a hub's drawer: mobile data for backups, file versions, the ways on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before sign-in, so the files folder that SignedIn.user writes the key file into
        // already exists.
        Device.setUp(application);
        SignedIn.user(application, "settings");
        // package_space repeats what SignedIn.user wrote, and camera_size is the value the
        // disk-usage intent must carry.
        application.getSharedPreferences("myPrefs", 0).edit()
                .putString("package_space", "2000").putLong("camera_size", 12).commit();
    }

    /** With Wi-Fi off a backup waits for Wi-Fi, until the settings allow mobile data. */
    @Test
    public void mobileDataLetsABackupRunWithoutWifi() {
        ((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        BackUpMainActivity hub = Robolectric.buildActivity(BackUpMainActivity.class).setup().get();

        hub.findViewById(R.id.backup_contacts_button).performClick();
        // With Wi-Fi off and mobile data not allowed, the click starts nothing and the snackbar
        // tells why.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertEquals(application.getString(R.string.wifi_turned_off_label),
                ((TextView) hub.findViewById(R.id.snackbar_main_text)).getText().toString());

        SettingsActivity settings = open(hub, R.id.menu_settings, SettingsActivity.class);
        ((Switch) settings.findViewById(R.id.activity_settings_data_switch)).performClick();
        settings.findViewById(R.id.back_button).performClick();
        // The back button must finish the settings screen, and the hub's next click then goes by
        // the saved choice.
        assertTrue(settings.isFinishing());

        hub.findViewById(R.id.backup_contacts_button).performClick();
        assertEquals(BackUpContactsActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    /** The switches show what was chosen before; the buttons open the schedule, About and the disk usage. */
    @Test
    public void settingsShowTheirChoicesAndLeadToScheduleAboutAndDiskUsage() {
        BackUpMainActivity hub = Robolectric.buildActivity(BackUpMainActivity.class).setup().get();
        SettingsActivity settings = open(hub, R.id.menu_settings, SettingsActivity.class);
        ((Switch) settings.findViewById(R.id.activity_settings_versioning_switch)).performClick();
        assertTrue(application.getSharedPreferences("myPrefs", 0).getBoolean("versioning_state", false));

        // A fresh settings Activity reads the saved states back: versioning is on, and mobile data
        // is still off because this test never switched it.
        settings = open(hub, R.id.menu_settings, SettingsActivity.class);
        assertTrue(((Switch) settings.findViewById(R.id.activity_settings_versioning_switch)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.activity_settings_data_switch)).isChecked());

        // getNextStartedActivity takes each intent off the queue, so checking after every click
        // ties each button to its own Activity.
        settings.findViewById(R.id.activity_settings_schedule).performClick();
        assertEquals(ScheduleMainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.activity_settings_about).performClick();
        assertEquals(About.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.activity_settings_disk_usage).performClick();
        Intent diskUsage = shadowOf(settings).getNextStartedActivity();
        assertEquals(Account.class.getName(), diskUsage.getComponent().getClassName());
        // 12 is the camera_size put in setUp, read back here as a long extra.
        assertEquals(12, diskUsage.getLongExtra("camera_size", 0));
    }

    /** Picks the drawer item and starts the Activity it opens, with the intent it was given. */
    private static <T extends android.app.Activity> T open(BackUpMainActivity hub, int item, Class<T> type) {
        ((NavigationView) hub.findViewById(R.id.activity_backup_navigation_view)).getMenu()
                .performIdentifierAction(item, 0);
        // Checking the started class first makes the test fail at the wrong drawer item instead of
        // building some other Activity.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent passes on any extras the hub set, as a real start
        // would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
