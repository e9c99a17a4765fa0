/*
 * Drives the backup schedule screen under Robolectric and checks what it saves, the alarm it sets
 * through the shadow AlarmManager and the backup screens that alarm starts. A test clicks the
 * kinds, the folder dialog and the frequency, then confirms on the dialog the submit raises. It
 * then reads the alarm's type, interval and time. fire sends the alarm's PendingIntent, idles the
 * main looper and collects every Activity started, so the backups and their order can be checked.
 * Other tests cover the folder kept across openings, folder size labels, scheduling again, a
 * missing connection and a denied permission.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.device.Device;

/** The backup schedule: what, how often and when; the alarm it sets and the backups the alarm starts. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager, set in setUp before each test and read to find the
     * alarm the screen scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Device.setUp(application);
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduledAlarmStartsTheChosenBackupsAndTheChoicesShowAgain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The schedule screen is reached from Settings, and the intent Settings starts is used to
        // build it.
        settings.findViewById(R.id.activity_settings_schedule).performClick();
        ScheduleMainActivity schedule = Robolectric.buildActivity(ScheduleMainActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        click(schedule, R.id.contacts_checkBox);
        // Choosing documents opens the folder dialog that pickFolder reads; the folder is matched
        // by the last segment of its path.
        click(schedule, R.id.documents_checkBox);
        File documents = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS);
        pickFolder(documents.getName());
        click(schedule, R.id.daily_schedule_radio);
        // The time is 6:30 in 24-hour form, delivered through the time picker's positive button.
        pickTime(schedule, 6, 30);

        click(schedule, R.id.schedule_submit_button);
        // Submitting raises a confirmation dialog, and only clicking its button here leads to the
        // toast and the alarm checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_pay_order).performClick();
        assertEquals(application.getString(R.string.backup_schedule), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A daily schedule repeats every AlarmManager.INTERVAL_DAY (86400000 ms) and wakes the
        // device (RTC_WAKEUP).
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertAt(6, 30, alarm);

        List<Intent> backups = fire(alarm);
        // Firing starts one backup per chosen kind, contacts first and then documents. The
        // documents backup receives the chosen folder's full path as folder_path.
        assertEquals(2, backups.size());
        assertEquals(BackUpContactsActivity.class.getName(), backups.get(0).getComponent().getClassName());
        assertEquals(AesUploadDocumentsActivity.class.getName(), backups.get(1).getComponent().getClassName());
        assertEquals(documents.getPath(), backups.get(1).getStringExtra("folder_path"));

        // A new screen built without an intent must restore every choice from what the submit
        // saved: photos left unchecked and the time shown as 6:30.
        schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        assertTrue(checked(schedule, R.id.daily_schedule_radio));
        assertTrue(checked(schedule, R.id.contacts_checkBox));
        assertTrue(checked(schedule, R.id.documents_checkBox));
        assertFalse(checked(schedule, R.id.photos_checkBox));
        assertEquals("6:30", ((TextView) schedule.findViewById(R.id.tvTime)).getText().toString());
        click(schedule, R.id.schedule_submit_button);
        // Submitting the restored screen sets the alarm at the same time again.
        assertAt(6, 30, alarms.getNextScheduledAlarm());
    }

    /** The screen opening again, its folder dialog closed without a choice, keeps the folder chosen before. */
    @Test
    public void theChosenFolderStaysWhenTheScreenOpensAgain() {
        ScheduleMainActivity schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        click(schedule, R.id.documents_checkBox);
        // Documents is matched by Environment.DIRECTORY_DOCUMENTS, the same name the first test
        // derives from the folder's path.
        pickFolder(Environment.DIRECTORY_DOCUMENTS);
        click(schedule, R.id.daily_schedule_radio);
        click(schedule, R.id.schedule_submit_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_pay_order).performClick();

        schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        // Reopening with documents saved shows the folder dialog again, and closing it without a
        // pick must keep the saved folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_documents_dialog_close).performClick();
        click(schedule, R.id.schedule_submit_button);
        List<Intent> backups = fire(alarms.getNextScheduledAlarm());
        // Only documents is chosen, so the one backup started carries the saved Documents path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS).getPath(),
                backups.get(0).getStringExtra("folder_path"));
    }

    /** Sizes in KB, or in MB with one decimal once a folder holds more than 1024 KB. */
    @Test
    public void theFolderDialogShowsEachFolderWithItsSize() {
        for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf"}) {
            // Three files of 614400 characters (600 KB) each put 1800 KB in Download. That is
            // above 1024 KB, so the label is 1800 / 1024 = 1.76 MB, shown as 1.8 MB with one
            // decimal.
            Device.addFile("Download/" + name, new String(new char[600 * 1024]).replace('\0', 'x'));
        }
        ScheduleMainActivity schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        click(schedule, R.id.documents_checkBox);

        // Each adapter item is a map holding the folder's name under folder_name and its size
        // label under folder_size.
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.backup_documents_dialog_list_view);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            Map<?, ?> folder = (Map<?, ?>) folders.getAdapter().getItem(i);
            if (Environment.DIRECTORY_DOWNLOADS.equals(folder.get("folder_name"))) {
                assertEquals("1.8 MB", folder.get("folder_size"));
                return;
            }
        }
        // Reached only if no Download folder is listed.
        throw new AssertionError("No folder " + Environment.DIRECTORY_DOWNLOADS);
    }

    /** Scheduling again from the same screen saves and sets what the screen shows now, not what it showed before. */
    @Test
    public void schedulingAgainFollowsTheScreenAsItIsNow() {
        ScheduleMainActivity schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        click(schedule, R.id.contacts_checkBox);
        click(schedule, R.id.daily_schedule_radio);
        click(schedule, R.id.schedule_submit_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_pay_order).performClick();

        // The second round unchecks contacts, checks photos and switches to weekly, which raises a
        // dialog of its own.
        click(schedule, R.id.contacts_checkBox);
        click(schedule, R.id.photos_checkBox);
        click(schedule, R.id.weekly_schedule_radio);
        Dialog warning = ShadowDialog.getLatestDialog();
        click(schedule, R.id.schedule_submit_button);
        // The submit raises no new dialog, so the latest one is still the weekly warning.
        assertEquals(warning, ShadowDialog.getLatestDialog());

        SharedPreferences saved = application.getSharedPreferences("BACKUP", 0);
        // The defaults given to getBoolean are the opposite of the expected values, so a key that
        // was never written fails the check.
        assertFalse(saved.getBoolean("contacts", true));
        assertTrue(saved.getBoolean("photos", false));
        assertFalse(saved.getBoolean("daily", true));
        assertTrue(saved.getBoolean("weekly", false));
        // Exactly one alarm exists: scheduling again replaces the earlier daily alarm instead of
        // adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Weekly repeats every 7 × INTERVAL_DAY, which is 604800000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
        List<Intent> backups = fire(alarm);
        assertEquals(1, backups.size());
        assertEquals(UploadPhotosActivity.class.getName(), backups.get(0).getComponent().getClassName());
    }

    @Test
    public void withoutAConnectionNothingIsScheduled() {
        ScheduleMainActivity schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        // No active network is reported. The broadcast and the looper idle let any registered
        // connectivity receiver run before the clicks.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        click(schedule, R.id.daily_schedule_radio);
        click(schedule, R.id.schedule_submit_button);

        assertEquals(application.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // With no connection, the submit stops at the toast: no confirmation dialog and no alarm.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(alarms.getNextScheduledAlarm());
    }

    /** A kind the app may not read can't be chosen: the switch asks for the permission and turns back off. */
    @Test
    public void aKindWithoutItsPermissionIsNotChosen() {
        // Only READ_CONTACTS is denied, yet the request checked below asks for both READ_CONTACTS
        // and WRITE_CONTACTS.
        shadowOf(application).denyPermissions(Manifest.permission.READ_CONTACTS);
        ScheduleMainActivity schedule = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        click(schedule, R.id.contacts_checkBox);

        assertFalse(checked(schedule, R.id.contacts_checkBox));
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                shadowOf(schedule).getLastRequestedPermission().requestedPermissions);
    }

    private static void click(ScheduleMainActivity schedule, int id) {
        schedule.findViewById(id).performClick();
    }

    private static boolean checked(ScheduleMainActivity schedule, int id) {
        // CompoundButton covers both the CheckBoxes and the RadioButtons the tests read.
        return ((android.widget.CompoundButton) schedule.findViewById(id)).isChecked();
    }

    /** Picks the folder of this name in the documents folder dialog. */
    @SuppressWarnings("unchecked")
    private static void pickFolder(String name) {
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.backup_documents_dialog_list_view);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (name.equals(((Map<String, String>) folders.getAdapter().getItem(i)).get("folder_name"))) {
                // performItemClick needs a view for the row, built here from the adapter, and
                // receives the position as both position and id.
                folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, i);
                return;
            }
        }
        // Failing when the name is absent keeps a test from going on without a folder chosen.
        throw new AssertionError("No folder " + name);
    }

    private static void pickTime(ScheduleMainActivity schedule, int hour, int minute) {
        click(schedule, R.id.btnChangeTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime alone only changes the picker; the positive button delivers the time to the
        // screen.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertAt(int hour, int minute, ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        // The trigger time is read in the default time zone, and only hour and minute are
        // compared, so the alarm may fall today or tomorrow.
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
    }

    /** Sends the alarm's broadcast and returns the Activities started in the next seconds. */
    private List<Intent> fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Draining first means only Activities started by this alarm are returned.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // drops what was started before
        }
        try {
            // send can throw PendingIntent.CanceledException, a checked exception, which is turned
            // into an AssertionError because the tests declare no exceptions.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling 20 seconds on the main looper's clock runs any delayed work the alarm posts
        // before the started Activities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            // Each intent is added at the front, reversing the order in which
            // getNextStartedActivity hands them out.
            started.add(0, intent);
        }
        return started;
    }
}
