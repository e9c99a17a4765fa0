/*
 * Drives the Retrieve hub under Robolectric against backups uploaded through Restores, then reads
 * its views back to check what it shows and what it starts. Each test signs in a user with its own
 * name and puts objects under that user's root folder. It then builds the hub through
 * Restores.hub, which waits until the sizes are loaded before any assertion runs. The tests check
 * the size labels and dimming, the single-choice rule, the permissions each kind requests and the
 * Wi-Fi check before a restore starts.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Device;

/** The Retrieve hub: the size of each kind's backup, the choice of one kind, its permissions and the Wi-Fi gate. */
@RunWith(RobolectricTestRunner.class)
public class RetrieveMainActivityTest {

    /**
     * One mebibyte, 1048576 bytes. The backups are built as fractions of it so the expected labels
     * follow from it: for example, MB / 2 is 524288 bytes, shown as 512.00 KB.
     */
    private static final int MB = 1024 * 1024;
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test so that every test starts from the same device state for the
        // application.
        Device.setUp(application);
    }

    /** The home screen opens the hub, which sizes each backup, dims the empty kinds and lets one kind be chosen. */
    @Test
    public void hubSizesTheBackupsAndChoosesOneKind() throws Exception {
        Restores user = new Restores(application, "hub");
        // Contacts are stored under the encoded file name, as the uploads name them, while the
        // photos keep plain names; the hub has to size both.
        user.put("Contacts/" + user.encoded("contacts.txt"), new byte[MB / 2]);
        user.put("Photos/beach.jpg", new byte[MB]);
        user.put("Photos/party.jpg", new byte[MB / 2]);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.retrieve_main_button).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RetrieveMainActivity.class.getName(), opened.getComponent().getClassName());
        // The hub must work with no extras, as the home screen opens it.
        assertNull(opened.getExtras());

        RetrieveMainActivity hub = Restores.hub(opened);

        assertEquals("512.00 KB", text(hub, R.id.size_contacts));
        // Photos add up from two objects: 1 MB plus 0.5 MB gives 1.50 MB. The total, 0.5 + 1.5,
        // gives 2.00 MB, and a kind with no objects shows 0.00 KB.
        assertEquals("1.50 MB", text(hub, R.id.size_photos));
        assertEquals("0.00 KB", text(hub, R.id.size_messages));
        assertEquals("Total data size: 2.00 MB", text(hub, R.id.size_total));
        // Each kind with no backup is expected to be disabled and its button dimmed to alpha 0.5,
        // while kinds with objects stay enabled at full alpha.
        for (int kind : new int[] {R.id.checkbox_messages, R.id.checkbox_calendars, R.id.checkbox_call_logs,
                R.id.checkbox_documents, R.id.checkbox_whatsapp}) {
            assertFalse(hub.findViewById(kind).isEnabled());
        }
        assertEquals(0.5f, hub.findViewById(R.id.retrieve_messages_button).getAlpha(), 0);
        assertTrue(hub.findViewById(R.id.checkbox_contacts).isEnabled());
        assertEquals(1f, hub.findViewById(R.id.retrieve_photos_button).getAlpha(), 0);

        hub.findViewById(R.id.checkbox_contacts).performClick();
        assertEquals("Data to retrieve: 0.50 MB", text(hub, R.id.retrieve_chosen_data));
        // Checking photos after contacts unchecks contacts, so only one kind is chosen at a time.
        // The amount to retrieve follows the last choice: 1.50 MB, not 2.00 MB.
        hub.findViewById(R.id.checkbox_photos).performClick();
        assertFalse(((CheckBox) hub.findViewById(R.id.checkbox_contacts)).isChecked());
        assertEquals("Data to retrieve: 1.50 MB", text(hub, R.id.retrieve_chosen_data));

        hub.findViewById(R.id.retrieve_photos_button).performLongClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The long-press dialog counts the objects of the kind, two photos here, alongside their
        // summed size.
        assertEquals("2 files backed up\nSize: 1.50 MB", text(info.findViewById(R.id.retrieve_dialog_info)));
    }

    /** Without its permissions a kind asks for them and stays unchosen, adding nothing to the data to retrieve. */
    @Test
    public void eachKindAsksItsPermissions() throws Exception {
        Restores user = new Restores(application, "permissions");
        // Each kind gets 104857 bytes (MB / 10), enough for it to hold a backup. A denied kind
        // that was still counted would push the amount above 0.00 MB.
        user.put("Contacts/" + user.encoded("contacts.txt"), new byte[MB / 10]);
        user.put("Messages/Inbox", new byte[MB / 10]);
        user.put("Calendars/" + user.encoded("calendar.txt"), new byte[MB / 10]);
        user.put("CallLogs/" + user.encoded("call_log.txt"), new byte[MB / 10]);
        String[][] permissions = {
                {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS},
                {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}};
        // Every kind's pair of permissions is denied before the hub opens, so each click below
        // must raise a request instead of a choice.
        for (String[] kind : permissions) {
            shadowOf(application).denyPermissions(kind);
        }
        RetrieveMainActivity hub = user.hub();

        int[] kinds = {R.id.checkbox_contacts, R.id.checkbox_messages, R.id.checkbox_calendars,
                R.id.checkbox_call_logs};
        for (int i = 0; i < kinds.length; i++) {
            CheckBox kind = hub.findViewById(kinds[i]);
            kind.performClick();
            assertFalse(kind.isChecked());
            ShadowActivity.PermissionsRequest asked = shadowOf(hub).getLastRequestedPermission();
            // The kinds are in the same order as the permissions array, so index i pairs each
            // checkbox with the permissions it must request, each time with request code 2.
            assertArrayEquals(permissions[i], asked.requestedPermissions);
            assertEquals(2, asked.requestCode);
            assertEquals("Data to retrieve: 0.00 MB", text(hub, R.id.retrieve_chosen_data));
        }
    }

    /** With Wi-Fi off the restore waits for it, unless the settings allow mobile data (data_state). */
    @Test
    public void restoreNeedsWifiOrMobileDataAllowed() throws Exception {
        Restores user = new Restores(application, "wifi");
        user.put("Contacts/" + user.encoded("contacts.txt"), new byte[100]);
        // Wi-Fi is turned off before the hub opens, and data_state is still unset at this point.
        application.getSystemService(WifiManager.class).setWifiEnabled(false);
        RetrieveMainActivity hub = user.hub();
        hub.findViewById(R.id.checkbox_contacts).performClick();

        hub.findViewById(R.id.activity_retrieve_floating_button_retrieve).performClick();
        assertEquals(application.getString(R.string.wifi_turned_off_label), text(hub, R.id.snackbar_main_text));
        // While the restore is blocked, no screen is started; only the snackbar message appears.
        assertNull(shadowOf(hub).peekNextStartedActivity());

        // With data_state set, the same click now starts the contacts' restore screen, which is
        // polled with Wait.until rather than read at once.
        application.getSharedPreferences("myPrefs", 0).edit().putBoolean("data_state", true).commit();
        hub.findViewById(R.id.activity_retrieve_floating_button_retrieve).performClick();
        Wait.until("the contacts' restore", () -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals(RetrieveContactsActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(RetrieveMainActivity hub, int id) {
        return text(hub.findViewById(id));
    }

    /**
     * Takes a plain View so that dialog views can be read as well as hub views; it throws
     * ClassCastException if the view is not a TextView.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
