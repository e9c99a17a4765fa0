/*
 * Robolectric tests for BackUpMainActivity, launched with a plain intent as the home screen opens
 * it. They cover the last-backup label for each kind, read from the "myPrefs" preferences, and the
 * dialog raised by an "error" extra. They also cover the network and Wi-Fi gates on the backup
 * buttons, the permission requests, the documents folder dialog and each drawer item. setUp
 * prepares the device and signs a user in before every test, and the helpers at the end build the
 * hub, fire drawer items and check which screen was started. Some tests wait with Wait.until for a
 * result on the server.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.device.Device;

/** The backup hub as the home screen opens it: its state, its gates and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class BackUpMainActivityTest {

    /**
     * All seven buttons the connectivity test checks: each must be disabled offline and enabled
     * again once the network returns.
     */
    private static final int[] BUTTONS = {R.id.backup_contacts_button, R.id.backup_messages_button,
            R.id.backup_calendars_button, R.id.backup_photos_button, R.id.backup_call_logs_button,
            R.id.backup_docs_button, R.id.whats_app_button_upload};

    /**
     * Robolectric's application, whose preferences and system services are the ones the activity
     * reads, so values written here reach the hub.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private String username;

    /**
     * Runs before every test; the username is read only after SignedIn.user, from the preferences
     * that sign-in leaves behind.
     */
    @Before
    public void setUp() throws Exception {
        Device.setUp(application);
        SignedIn.user(application, "hub");
        username = application.getSharedPreferences("myPrefs", 0).getString("username", null);
    }

    @Test
    public void eachKindShowsItsLastBackupOrNone() {
        // Only two kinds get a date; commit() writes synchronously, so the values are stored
        // before the hub reads them during setup.
        application.getSharedPreferences("myPrefs", 0).edit().putString("dateContacts", "05-03-2024 4:07")
                .putString("dateWhatsApp", "06-03-2024 9:30").commit();

        BackUpMainActivity hub = controller().get();
        assertEquals("Last backup: 05-03-2024 4:07", text(hub, R.id.backup_count_contacts));
        assertEquals("Last backup: 06-03-2024 9:30", text(hub, R.id.backup_count_whatsapp));
        // The five kinds with no stored date must show the no-backup string rather than an empty
        // label.
        String none = application.getString(R.string.no_backup_string);
        for (int count : new int[] {R.id.backup_count_messages, R.id.backup_count_calendars,
                R.id.backup_count_photos, R.id.backup_count_documents, R.id.backup_count_call_logs}) {
            assertEquals(none, text(hub, count));
        }
    }

    @Test
    public void aFailedBackupsErrorShowsInADialog() {
        // The "error" extra carries the message the hub shows; the text is compared verbatim
        // below.
        Intent failed = new Intent(application, BackUpMainActivity.class).putExtra("error", "The backup failed");
        Robolectric.buildActivity(BackUpMainActivity.class, failed).setup();
        // Advances the main looper clock by one second, so a dialog posted with a delay up to that
        // long is showing before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The error reuses the SIM card dialog layout: its title view holds the message and its
        // pay-order button dismisses it.
        assertEquals("The backup failed", ((TextView) dialog.findViewById(R.id.sim_card_dialog_title)).getText());
        dialog.findViewById(R.id.sim_card_dialog_pay_order).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineTheBackupButtonsAreDisabledUntilTheNetworkIsBack() {
        BackUpMainActivity hub = controller().get();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // The current network is kept so the same object can be restored later, rather than a
        // newly built one.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Clearing the active network alone changes nothing on screen; the broadcast reaches the
        // hub's receiver, and idle() delivers it on the main looper.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (int button : BUTTONS) {
            assertFalse(hub.findViewById(button).isEnabled());
        }
        // The offline state is reported in the snackbar as well as by the disabled buttons.
        assertEquals(application.getString(R.string.no_internet_connection), text(hub, R.id.snackbar_main_text));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (int button : BUTTONS) {
            assertTrue(hub.findViewById(button).isEnabled());
        }
    }

    @Test
    public void withWifiOffABackupIsRefusedUnlessMobileDataIsAllowed() {
        // Wi-Fi is turned off before the hub is built, so the hub sees it off from the start.
        application.getSystemService(WifiManager.class).setWifiEnabled(false);
        BackUpMainActivity hub = controller().get();

        hub.findViewById(R.id.backup_contacts_button).performClick();
        // Null means the click started no activity: the backup was refused.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertEquals(application.getString(R.string.wifi_turned_off_label), text(hub, R.id.snackbar_main_text));

        // With "data_state" true the same click passes the Wi-Fi gate and opens the contacts
        // backup screen.
        application.getSharedPreferences("myPrefs", 0).edit().putBoolean("data_state", true).commit();
        hub.findViewById(R.id.backup_contacts_button).performClick();
        assertEquals(BackUpContactsActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachKindAsksForItsPermissionsWhenOneIsDenied() {
        // Maps each backup button to the two permissions it must request together; photos,
        // documents and WhatsApp are not covered.
        Map<Integer, String[]> asks = new HashMap<>();
        asks.put(R.id.backup_contacts_button,
                new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
        asks.put(R.id.backup_messages_button, new String[] {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS});
        asks.put(R.id.backup_calendars_button,
                new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
        asks.put(R.id.backup_call_logs_button,
                new String[] {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG});
        for (Map.Entry<Integer, String[]> ask : asks.entrySet()) {
            // A fresh hub for each kind, so the last requested permission and the started intents
            // belong to this kind only.
            BackUpMainActivity hub = controller().get();
            // Only the second permission of each pair is denied, which shows that one denial is
            // enough for both to be requested.
            shadowOf(application).denyPermissions(ask.getValue()[1]);
            hub.findViewById(ask.getKey()).performClick();
            // The whole array is compared, so both permissions must be requested and in this
            // order.
            assertArrayEquals(ask.getValue(), shadowOf(hub).getLastRequestedPermission().requestedPermissions);
            // The system's permission dialog opens, not the backup screen.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                    shadowOf(hub).getNextStartedActivity().getAction());
        }
    }

    /** Sizes in KB, or in MB with one decimal once a folder holds more than 1024 KB. */
    @Test
    public void theFolderListShowsEachFolderWithItsSize() {
        // Three files of 600 × 1024 characters: with one byte per 'x' that is 3 × 600 KB = 1800
        // KB, over 1024, so 1800 / 1024 ≈ 1.76, shown as "1.8 MB".
        for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf"}) {
            Device.addFile("Download/" + name, repeat(600 * 1024));
        }
        // 10 × 1024 bytes stays under the 1024 KB threshold, so it is shown as "10 KB".
        Device.addFile("Documents/notes.txt", repeat(10 * 1024));
        BackUpMainActivity hub = controller().get();

        hub.findViewById(R.id.backup_docs_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView folders = dialog.findViewById(R.id.backup_documents_dialog_list_view);
        // Each row is a map with "folder_name" and "folder_size"; collecting them by name makes
        // the check independent of row order.
        Map<Object, Object> sizes = new HashMap<>();
        for (int row = 0; row < folders.getCount(); row++) {
            Map<?, ?> folder = (Map<?, ?>) folders.getItemAtPosition(row);
            sizes.put(folder.get("folder_name"), folder.get("folder_size"));
        }
        assertEquals("1.8 MB", sizes.get("Download"));
        assertEquals("10 KB", sizes.get("Documents"));
        // The close button must dismiss the folder dialog.
        dialog.findViewById(R.id.backup_documents_dialog_close).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Storage the app can't read (its permission refused) gives an empty folder list. */
    @Test
    public void unreadableStorageListsNoFolders() {
        BackUpMainActivity hub = controller().get();
        // Changed after the hub is built, so only the folder scan done at click time sees a path
        // this test never creates.
        ShadowEnvironment.setExternalStorageDirectory(new File(application.getCacheDir(), "unreadable").toPath());

        hub.findViewById(R.id.backup_docs_button).performClick();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.backup_documents_dialog_list_view);
        assertEquals(0, folders.getCount());
    }

    @Test
    public void theDrawerNamesTheSimCard() throws Exception {
        BackUpMainActivity hub = controller().get();
        // The nanoTime suffix makes the name unique per run, so a name the server kept from an
        // earlier run can't satisfy the wait.
        String name = "Work phone " + System.nanoTime();

        drawer(hub, R.id.menu_name_sim_card);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sim_card_dialog_name)).setText(name);
        dialog.findViewById(R.id.sim_card_dialog_okay).performClick();
        assertFalse(dialog.isShowing());
        // The name is saved off the test thread, so this polls the server's answer for this
        // device's ICCID until it equals the new name.
        Wait.until("the SIM card's name", () -> name.equals(
                new JsonRequest().makeHttpRequest("https://cloud.backup-service.example/standin/sim_card_name?iccid="
                        + Device.ICCID)));
    }

    @Test
    public void aPictureChosenFromTheDrawerBecomesTheProfilePictureThenSignInRunsAgain() throws Exception {
        // The only picture on the device, so it is at position 0 of the picker grid.
        File picture = Device.addPicture("me.jpg");
        ActivityController<BackUpMainActivity> controller = controller();
        BackUpMainActivity hub = controller.get();

        drawer(hub, R.id.menu_change_profile_picture);
        Intent pick = shadowOf(hub).getNextStartedActivity();
        // The "result" extra tells the picker what the pick is for.
        assertEquals("changeProfilePicture", pick.getStringExtra("result"));
        // The picker is built from the hub's own intent, so it sees the same extras.
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        GridView pictures = picker.findViewById(R.id.activity_file_picker_grid_view);
        // The row is taken straight from the adapter, with no layout pass, and its image is
        // clicked as a tap would do.
        View first = pictures.getAdapter().getView(0, null, pictures);
        first.findViewById(R.id.file_picker_item_image_view).performClick();
        assertTrue(picker.isFinishing());

        // Pausing and resuming the hub stands for the return from the picker; the wait below shows
        // that the upload and the new sign-in follow the resume.
        controller.pause().resume();
        Intent[] next = new Intent[1];
        // A one-slot array lets the lambda keep the intent it found, because
        // getNextStartedActivity removes each intent as it returns it.
        Wait.until("the sign-in", () -> (next[0] = shadowOf(hub).getNextStartedActivity()) != null);
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        String saved = application.getSharedPreferences("profile", 0).getString("picture", "");
        // The stored path must end in the fixed name profile_photo.jpg, not the picked me.jpg; the
        // message shows the actual path on failure.
        assertTrue(saved, saved.endsWith("profile_photo.jpg"));
        // Asks the server whether this user now has a profile image; "success" confirms the upload
        // reached it.
        JsonParser check = new JsonParser();
        check.request(new String[] {"username"}, new String[] {username});
        assertEquals("success",
                check.makeHttpRequest("https://cloud.filevault.example/check_user_profile_image.php"));
    }

    @Test
    public void theProfilePictureOpensFullSize() {
        File picture = Device.addPicture("me.jpg");
        // Stored before the hub is built, so the hub reads this path when it opens.
        application.getSharedPreferences("profile", 0).edit().putString("picture", picture.getPath()).commit();
        BackUpMainActivity hub = controller().get();

        // Both the profile view and the drawer header must open ImageActivity with the same stored
        // path.
        hub.findViewById(R.id.profile1).performClick();
        assertEquals(picture.getPath(), started(hub, ImageActivity.class).getStringExtra("profile_picture_path"));
        NavigationView drawer = hub.findViewById(R.id.activity_backup_navigation_view);
        drawer.getHeaderView(0).findViewById(R.id.activity_main_navigation_drawer_profile).performClick();
        assertEquals(picture.getPath(), started(hub, ImageActivity.class).getStringExtra("profile_picture_path"));
    }

    @Test
    public void settingsAndDiskUsageOpenWithTheCameraSize() {
        // Both screens must receive this exact value as their "camera_size" extra.
        application.getSharedPreferences("myPrefs", 0).edit().putLong("camera_size", 1234L).commit();
        BackUpMainActivity hub = controller().get();

        drawer(hub, R.id.menu_settings);
        assertEquals(1234L, started(hub, SettingsActivity.class).getLongExtra("camera_size", 0));
        drawer(hub, R.id.menu_disk_usage);
        assertEquals(1234L, started(hub, Account.class).getLongExtra("camera_size", 0));
        // The direct buttons are checked too: the settings button opens SettingsActivity and the
        // disk usage view opens Account with the same extra.
        hub.findViewById(R.id.button_settings).performClick();
        started(hub, SettingsActivity.class);
        hub.findViewById(R.id.menu_disk_usage).performClick();
        assertEquals(1234L, started(hub, Account.class).getLongExtra("camera_size", 0));
    }

    @Test
    public void theInfoButtonExplainsTheBackup() {
        BackUpMainActivity hub = controller().get();
        View info = hub.findViewById(R.id.whats_app_button_info);
        // A raw down and up touch pair with the same timestamp, rather than performClick, so the
        // info view's touch handling is what runs.
        long now = SystemClock.uptimeMillis();
        info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The dialog appears only after the main looper runs, so the clock is advanced one second
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.backup_info),
                ((TextView) dialog.findViewById(R.id.first_dialog_title)).getText());
        assertEquals(application.getString(R.string.info_about_backup),
                ((TextView) dialog.findViewById(R.id.first_dialog_message)).getText());
        dialog.findViewById(R.id.first_dialog_okay).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitFromTheDrawerOrTheBackButtonLeavesTheHub() {
        BackUpMainActivity hub = controller().get();
        drawer(hub, R.id.menu_exit);
        assertTrue(hub.isFinishing());

        // A second hub is needed because the first one is already finishing after the drawer's
        // exit.
        hub = controller().get();
        hub.findViewById(R.id.back_button).performClick();
        assertTrue(hub.isFinishing());
    }

    /** The hub as the home screen starts it: no extras. */
    private ActivityController<BackUpMainActivity> controller() {
        return Robolectric.buildActivity(BackUpMainActivity.class, new Intent(application, BackUpMainActivity.class))
                .setup();
    }

    private static void drawer(BackUpMainActivity hub, int item) {
        NavigationView drawer = hub.findViewById(R.id.activity_backup_navigation_view);
        // Runs the menu item's action as if it were tapped, without opening the drawer.
        drawer.getMenu().performIdentifierAction(item, 0);
    }

    /** The intent the hub started last, after checking it opens the screen. */
    private static Intent started(Activity hub, Class<? extends Activity> screen) {
        // getNextStartedActivity removes what it returns, so successive calls walk through the
        // started intents in order.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    private static String repeat(int length) {
        // A new char array is filled with '\0', and each '\0' is replaced with 'x', giving length
        // characters.
        return new String(new char[length]).replace('\0', 'x');
    }
}
