/*
 * Tests that each record restore puts back on the phone what its backup screen uploaded. Each test
 * fills the phone through Device or the content resolver, runs the matching backup screen, calls
 * Device.setUp again, adds what the new phone already holds, then runs the restore chosen on the
 * hub and reads the providers back through rows. Messages take an extra step: the hub's default
 * SMS app request is answered through answer before the restore screen runs. The failure tests
 * delete the backup object or never upload it, and expect the connection error message.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony.Sms;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.device.Device;

/** The restores of records (contacts, messages, calendar, call log) from what their backup screens uploaded. */
@RunWith(RobolectricTestRunner.class)
public class RestoreRecordsTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /** Contacts backed up on the old phone: the new phone gets those it lacks, each once. */
    @Test
    public void contactsTheNewPhoneLacksAreAdded() throws Exception {
        Restores user = new Restores(application, "contacts");
        Device.addContact("Ann Lee", "+15550001", "ann@example.com");
        Device.addContact("Bob Ray", "+15550002", null);
        // The backup runs before the second Device.setUp, so the upload holds both contacts and
        // the restore works on the phone set up afterwards.
        Restores.run(new Intent(application, BackUpContactsActivity.class));
        Device.setUp(application);
        // Ann is already on the new phone, so the expected rows show her once and only Bob is
        // added.
        Device.addContact("Ann Lee", "+15550001", null);

        Intent back = Restores.run(Restores.choose(user.hub(), R.id.checkbox_contacts));

        assertEquals("[Ann Lee, Bob Ray]", rows(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME).toString());
        assertEquals("[Ann Lee +15550001, Bob Ray +15550002]",
                rows(Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER).toString());
        // Contacts count whole kilobytes of the one uploaded file, with the remainder dropped.
        assertEquals(user.size("Contacts/" + user.encoded("contacts.txt")) / 1024, user.downloaded());
        assertEquals("Contacts have been Restored", Restores.message(back));
    }

    /** The hub asks to become the default SMS app; accepted, the inbox, sent and draft messages come back. */
    @Test
    public void messagesComeBackToTheirFolders() throws Exception {
        Restores user = new Restores(application, "messages");
        Device.addSms(Sms.MESSAGE_TYPE_INBOX, "+15550001", "Hello there", 1600000000000L);
        Device.addSms(Sms.MESSAGE_TYPE_SENT, "+15550001", "Hi back", 1600000060000L);
        Device.addSms(Sms.MESSAGE_TYPE_DRAFT, "+15550002", "Unsent note", 1600000120000L);
        Restores.run(new Intent(application, BackUpMessagesActivity.class));
        Device.setUp(application);

        RetrieveMainActivity hub = user.hub();
        Intent ask = Restores.choose(hub, R.id.checkbox_messages);
        // Choosing messages does not start the restore at once; the hub first returns the
        // platform's change-default request for this package.
        assertEquals(Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(application.getPackageName(), ask.getStringExtra(Sms.Intents.EXTRA_PACKAGE_NAME));
        // The SMS receiver component must be enabled by then, or the app could not be offered as
        // the default SMS app.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, application.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(application, SmsReceiver.class)));
        // Making the app the default before the answer is delivered lets the restore write to the
        // SMS provider.
        Device.setDefaultSmsApp(application);
        Intent back = Restores.run(answer(hub, ask, Activity.RESULT_OK));

        // The types are the platform's 3 draft, 2 sent and 1 inbox; rows passes no sort order, so
        // the list follows the provider's own order, newest first here.
        assertEquals("[3 +15550002 Unsent note 1600000120000, 2 +15550001 Hi back 1600000060000,"
                        + " 1 +15550001 Hello there 1600000000000]",
                rows(Sms.CONTENT_URI, Sms.TYPE, Sms.ADDRESS, Sms.BODY, Sms.DATE).toString());
        long kilobytes = 0;
        for (String folder : new String[] {"Inbox", "Sent", "Draft"}) {
            // The three folder objects are added up, each in whole kilobytes, and their names are
            // not encoded.
            kilobytes += user.size("Messages/" + folder) / 1024;
        }
        assertEquals(kilobytes, user.downloaded());
        assertEquals("Messages have been Restored", Restores.message(back));
    }

    /** Declined, the phone keeps out the app's messages, and the restore says why. */
    @Test
    public void messagesNeedTheAppToBeTheDefaultSmsApp() throws Exception {
        Restores user = new Restores(application, "nosms");
        Device.addSms(Sms.MESSAGE_TYPE_INBOX, "+15550001", "Hello there", 1600000000000L);
        Restores.run(new Intent(application, BackUpMessagesActivity.class));
        Device.setUp(application);

        RetrieveMainActivity hub = user.hub();
        Restores.run(answer(hub, Restores.choose(hub, R.id.checkbox_messages), Activity.RESULT_CANCELED));

        // The canceled answer leaves the SMS provider empty, and a toast gives the reason.
        assertEquals(0, rows(Sms.CONTENT_URI, Sms.BODY).size());
        assertEquals("Messages couldn't be restored, make sure Skyvault is your default messaging app!",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
    }

    /** Events go back to the calendar they were in, with their times, text and place. */
    @Test
    public void calendarEventsComeBackToTheirCalendars() throws Exception {
        Restores user = new Restores(application, "calendar");
        addCalendar();
        Device.addEvent("Dentist", "Check-up", "Main St", 1600000000000L, 1600003600000L);
        ContentValues work = new ContentValues();
        // Calendar id 2 is the calendar addCalendar inserted, so this event is backed up with the
        // second calendar.
        work.put(Events.CALENDAR_ID, 2);
        work.put(Events.TITLE, "Review");
        work.put(Events.DTSTART, 1600100000000L);
        work.put(Events.DTEND, 1600101800000L);
        work.put(Events.EVENT_TIMEZONE, "UTC");
        application.getContentResolver().insert(Events.CONTENT_URI, work);
        Restores.run(new Intent(application, BackUpCalendarActivity.class));
        Device.setUp(application);
        // The calendar is added again after the reset so that id 2 exists on the new phone for the
        // Review event to go back into.
        addCalendar();

        Intent back = Restores.run(Restores.choose(user.hub(), R.id.checkbox_calendars));

        // Review was inserted without description or location; getString gives null and
        // String.join writes it as "null".
        assertEquals("[1 Dentist 1600000000000 1600003600000 Check-up Main St,"
                        + " 2 Review 1600100000000 1600101800000 null null]",
                rows(Events.CONTENT_URI, Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND,
                        Events.DESCRIPTION, Events.EVENT_LOCATION).toString());
        // Calendars count bytes, not kilobytes.
        assertEquals(user.size("Calendars/" + user.encoded("calendar.txt")), user.downloaded());
        assertEquals("Calendars have been Restored", Restores.message(back));
    }

    /** An event the phone has already is not added again; another event at the same time is added. */
    @Test
    public void calendarEventsThePhoneHasAreNotAddedAgain() throws Exception {
        Restores user = new Restores(application, "calendaronce");
        Device.addEvent("Dentist", "Check-up", "Main St", 1600000000000L, 1600003600000L);
        Device.addEvent("Review", "Plans", "Office", 1600100000000L, 1600101800000L);
        Restores.run(new Intent(application, BackUpCalendarActivity.class));
        Device.setUp(application);
        Device.addEvent("Dentist", "Check-up", "Main St", 1600000000000L, 1600003600000L);
        Device.addEvent("Gym", "Weights", "Club", 1600100000000L, 1600103600000L);

        Restores.run(Restores.choose(user.hub(), R.id.checkbox_calendars));

        // Dentist is on the phone and in the backup yet appears once; Gym and Review share a start
        // time and both remain, so an equal start time alone does not make an event a duplicate.
        assertEquals("[Dentist 1600000000000, Gym 1600100000000, Review 1600100000000]",
                rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART).toString());
    }

    /** Without its backup to download, the calendar's restore ends and the hub says it failed. */
    @Test
    public void calendarRestoreWithoutItsBackupSaysItFailed() throws Exception {
        // Only the user is built: nothing is uploaded, and the restore screen is started directly
        // rather than from the hub.
        new Restores(application, "nocalendar");

        Intent back = Restores.run(new Intent(application, RetrieveCalendarActivity.class));

        assertEquals(application.getString(R.string.exception_connection_message), Restores.message(back));
    }

    /** Calls come back with their number, kind, time and length. */
    @Test
    public void callsComeBackToTheCallLog() throws Exception {
        Restores user = new Restores(application, "calls");
        Device.addCall("+15550001", Calls.INCOMING_TYPE, 1600000000000L, 95);
        Device.addCall("+15550002", Calls.MISSED_TYPE, 1600000500000L, 0);
        Restores.run(new Intent(application, BackupCallLogActivity.class));
        Device.setUp(application);

        Intent back = Restores.run(Restores.choose(user.hub(), R.id.checkbox_call_logs));

        // INCOMING_TYPE is 1 and MISSED_TYPE is 3; the rows come back newest first, as with
        // messages.
        assertEquals("[+15550002 3 1600000500000 0, +15550001 1 1600000000000 95]", rows(Calls.CONTENT_URI,
                Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION).toString());
        assertEquals(user.size("CallLogs/" + user.encoded("call_log.txt")), user.downloaded());
        assertEquals("Call Logs have been Restored", Restores.message(back));
    }

    /** A call log that cannot be downloaded restores nothing, not the file an earlier restore left, and says so. */
    @Test
    public void callsOfAFailedDownloadAreNotRestored() throws Exception {
        Restores user = new Restores(application, "lostcalls");
        Device.addCall("+15550001", Calls.INCOMING_TYPE, 1600000000000L, 95);
        Restores.run(new Intent(application, BackupCallLogActivity.class));
        Device.setUp(application);
        // A first restore runs here so that the phone may keep a downloaded call log before it is
        // reset again.
        Restores.run(Restores.choose(user.hub(), R.id.checkbox_call_logs));
        Device.setUp(application);
        // With the object deleted, the next restore cannot download it and must not fall back on
        // what the first one left.
        user.delete("CallLogs/" + user.encoded("call_log.txt"));

        Intent back = Restores.run(new Intent(application, RetrieveCallLogsActivity.class));

        assertEquals(0, rows(Calls.CONTENT_URI, Calls.NUMBER).size());
        assertEquals(application.getString(R.string.exception_connection_message), Restores.message(back));
    }

    /** The user's answer to the default SMS app request; returns the restore screen the hub then starts. */
    private static Intent answer(RetrieveMainActivity hub, Intent ask, int result) throws Exception {
        // Delivers the answer to the hub as the result of its request, just as the user's choice
        // in the dialog would.
        shadowOf(hub).receiveResult(ask, result, null);
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume it
        // before getNextStartedActivity returns it.
        Wait.until("the messages' restore", () -> shadowOf(hub).peekNextStartedActivity() != null);
        return shadowOf(hub).getNextStartedActivity();
    }

    /** A second calendar on the phone (id 2), as an account adds one. */
    private void addCalendar() {
        ContentValues calendar = new ContentValues();
        // Only an account name and a display name are set; the events above depend on this
        // calendar getting id 2 after the phone's first calendar.
        calendar.put(Calendars.ACCOUNT_NAME, "work@example.com");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        application.getContentResolver().insert(Calendars.CONTENT_URI, calendar);
    }

    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = application.getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    // Each column is read as a string in the order asked for, so numeric columns
                    // such as dates and types come out as digits.
                    row.add(cursor.getString(i));
                }
                // One space joins the columns, so each row reads like the expected strings, for
                // example "Ann Lee +15550001".
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }
}
