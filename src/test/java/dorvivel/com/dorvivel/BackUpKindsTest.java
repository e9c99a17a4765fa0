/*
 * Checks each kind of backup from the tap in the hub to the objects in S3. setUp prepares the
 * device and signs in a user; the cloud user id and username together form the key that turns
 * names into the encrypted parts of object keys. Each test fills the device through Device,
 * presses a hub button, then open starts the backup screen the hub asked for, backFrom waits until
 * that screen starts the hub again, and message reads the reopened hub's snackbar. Uploads can go
 * on after their screen ends, so object and decrypted poll the bucket until an expected word
 * appears. The failure tests point s3_bucket at a bucket that doesn't exist and put the saved name
 * back before retrying.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import standin.device.Device;

/** Each kind of backup, started from the hub as the user starts it, lands in S3 where its restore screen reads it. */
@RunWith(RobolectricTestRunner.class)
public class BackUpKindsTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Used for its category names and encodeAesString, which turns a plain name into the encrypted
     * path part the app writes.
     */
    private final AesEncryption aes = new AesEncryption("AES");
    private String username;
    private String aesKey;

    @Before
    public void setUp() throws Exception {
        Device.setUp(application);
        String cloudUserId = SignedIn.user(application, "kinds");
        username = application.getSharedPreferences("myPrefs", 0).getString("username", null);
        // The app encrypts object keys with this same key; any other key would make every lookup
        // in the bucket miss.
        aesKey = cloudUserId + username;
    }

    @Test
    public void contactsAreUploadedLineByLineWhenChangedAndTheHubSaysHowMany() throws Exception {
        // The contact's id is kept because the expected profile picture URI holds it.
        long anna = Device.addContact("Anna Smith", "+15550001", "anna@example.com");
        Device.addContact("Bob Jones", "+15550002", null);
        // The contacts object: the user's contacts folder plus the encrypted name contacts.txt.
        String key = folder(aes.CONTACTS) + aes.encodeAesString(aesKey, "contacts.txt");

        assertEquals("2 contacts have been backed up", backUp(click(R.id.backup_contacts_button)));
        // Waiting for Bob ensures both contacts are in. Phone type 2 is shown as MOBILE and e-mail
        // type 1 as HOME, the ContactsContract values.
        assertTrue(decrypted(key, "Bob").startsWith("contact name=(&&sc)Anna Smith(&&f)\n"
                + "    phone=(&&s)+15550001 type=2(&&f) (MOBILE)\n"
                + "    email=(&&s)anna@example.com type=1(&&f) (HOME)\n"
                + "    profile picture=(&&s)content://com.android.contacts/contacts/" + anna + "/photo(&&f)\n"
                + "(&&fc)\ncontact name=(&&sc)Bob Jones(&&f)\n"));

        Device.addContact("Carl Brown", "+15550003", null);
        // After one new contact, the count holds only that contact, and a third backup with no
        // change sends nothing.
        assertEquals("1 contacts have been backed up", backUp(click(R.id.backup_contacts_button)));
        assertTrue(decrypted(key, "Carl").contains("contact name=(&&sc)Carl Brown(&&f)"));
        assertEquals("Contacts have already been updated", backUp(click(R.id.backup_contacts_button)));
    }

    /** One digit changed leaves the file's length as it was; the change is uploaded all the same. */
    @Test
    public void aContactEditedToTheSameLengthIsUploadedAgain() throws Exception {
        Device.addContact("Anna Smith", "+15550001", null);
        String key = folder(aes.CONTACTS) + aes.encodeAesString(aesKey, "contacts.txt");
        backUp(click(R.id.backup_contacts_button));
        // Waits for the first upload to land, so the new number can only come from the second
        // backup.
        decrypted(key, "+15550001");

        // +15550001 and +15550009 have the same length, so the file's size stays the same; the new
        // number must still reach the bucket.
        ContentValues number = new ContentValues();
        number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550009");
        application.getContentResolver().update(ContactsContract.Data.CONTENT_URI, number,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] {"+15550001"});
        backUp(click(R.id.backup_contacts_button));
        assertTrue(decrypted(key, "+15550009").contains("phone=(&&s)+15550009 type=2(&&f) (MOBILE)"));
    }

    /** A failed upload says so, keeps the last backup's date and is made again by the next backup. */
    @Test
    public void aFailedContactsUploadIsSaidAndMadeAgainNextTime() throws Exception {
        Device.addContact("Anna Smith", "+15550001", null);
        // The real bucket name is kept so the retry below can use it.
        String bucket = setting("s3_bucket");

        // Pointing at a bucket that doesn't exist makes the upload fail.
        setting("s3_bucket", "missing-bucket");
        assertEquals(application.getString(R.string.something_went_wrong_error),
                failedBackUp(click(R.id.backup_contacts_button)));
        // The failed upload must not record a backup date; this test starts with none.
        assertNull(application.getSharedPreferences("myPrefs", 0).getString("dateContacts", null));
        setting("s3_bucket", bucket);
        backUp(click(R.id.backup_contacts_button));
        // Anna appearing after the retry shows the failed contact wasn't counted as already backed
        // up.
        decrypted(folder(aes.CONTACTS) + aes.encodeAesString(aesKey, "contacts.txt"), "Anna Smith");
    }

    @Test
    public void messagesOfEachFolderAreUploadedAsTheRestoreReadsThem() throws Exception {
        Device.addSms(Telephony.Sms.MESSAGE_TYPE_INBOX, "+15550001", "Hello", 1000L);
        Device.addSms(Telephony.Sms.MESSAGE_TYPE_SENT, "+15550002", "See you\nat six", 2000L);
        Device.addSms(Telephony.Sms.MESSAGE_TYPE_DRAFT, "+15550003", "Draft", 3000L);

        // The three folders' messages are counted together in the hub's message.
        assertEquals("3 messages have been backed up", backUp(click(R.id.backup_messages_button)));
        String messages = folder(aes.MESSAGES);
        // Each folder's object key uses the folder constant as it is, not encrypted. Type 1 is
        // inbox and type 2 sent in Telephony's values, and the protocol column is empty, so it is
        // written as null.
        assertEquals("id=(&&ss)1(&&f)\naddress=(&&s)+15550001(&&f)\ndatetime=(&&s)1000(&&f)\ntype=(&&s)1(&&f)\n"
                + "protocol=(&&s)null(&&f)\nbody=(&&s)Hello(&&fs)", decrypted(messages + aes.INBOX, "Hello"));
        // The sent message's line break is kept inside its body.
        assertTrue(decrypted(messages + aes.SENT, "six").endsWith("type=(&&s)2(&&f)\nprotocol=(&&s)null(&&f)\n"
                + "body=(&&s)See you\nat six(&&fs)"));
        assertTrue(decrypted(messages + aes.DRAFT, "Draft").contains("address=(&&s)+15550003(&&f)"));
    }

    @Test
    public void calendarEventsAreUploadedAsTheRestoreReadsThem() throws Exception {
        // The start and end, in milliseconds, lie one hour apart: 1700003600000 minus
        // 1700000000000 is 3600000.
        Device.addEvent("Dentist", "Check-up", "Main Street 1", 1700000000000L, 1700003600000L);

        assertEquals("1 calendar events have been backed up", backUp(click(R.id.backup_calendars_button)));
        // The expected timezone is the test machine's default, the one the app writes as well.
        assertEquals("calendar id=(&&sc)1(&&f)\nname=(&&s)Dentist(&&f)\nstart date=(&&s)1700000000000(&&f)\n"
                        + "end date=(&&s)1700003600000(&&f)\ndescription=(&&s)Check-up(&&f)\n"
                        + "location=(&&s)Main Street 1(&&f)\ntimezone=(&&s)" + TimeZone.getDefault().getID()
                        + "(&&f)\nall day=(&&s)0(&&f)\n(&&fc)",
                decrypted(folder(aes.CALENDARS) + aes.encodeAesString(aesKey, "calendar.txt"), "Dentist"));
    }

    @Test
    public void callLogIsUploadedAsTheRestoreReadsIt() throws Exception {
        // MISSED_TYPE is 3 in CallLog; the duration is 0 seconds.
        Device.addCall("+15550001", CallLog.Calls.MISSED_TYPE, 1700000000000L, 0);

        assertEquals("1 call logs have been backed up", backUp(click(R.id.backup_call_logs_button)));
        // callDayTime is the call date's Date text in the default time zone, so the expected text
        // follows whatever zone the tests run in.
        assertEquals("phNumber=(&&sc)+15550001(&&f)\ncallType=(&&s)3(&&f)\ncallDate=(&&s)1700000000000(&&f)\n"
                        + "callDayTime(&&s)" + new Date(1700000000000L) + "(&&f)\ncallDuration=(&&s)0(&&f)\n"
                        + "dir=(&&s)MISSED(&&fc)",
                decrypted(folder(aes.CALL_LOGS) + aes.encodeAesString(aesKey, "call_log.txt"), "MISSED"));
    }

    @Test
    public void picturesAndVideosAreUploadedOnceAndRegistered() throws Exception {
        Device.addPicture("IMG_1.jpg");
        File video = Device.addVideo("VID_1.mp4");

        // Photos and videos are counted together.
        assertEquals("2 Photos have been updated", backUp(click(R.id.backup_photos_button)));
        String photos = folder(aes.PHOTOS);
        // Photo keys carry the file names unencrypted, unlike those of contacts or documents.
        Map<String, Long> objects = objects(photos);
        assertEquals(2, objects.size());
        // The picture only has to be non-empty, while the video must match its file's length
        // exactly.
        assertTrue(objects.get(photos + "IMG_1.jpg") > 0);
        assertEquals(Long.valueOf(video.length()), objects.get(photos + "VID_1.mp4"));
        assertEquals(2, registered().length());
        // The picture is registered first, under its object key.
        assertEquals(photos + "IMG_1.jpg", registered().getJSONObject(0).getString("localFilePath"));

        // Nothing new means nothing is sent; a later picture is the only one counted and adds one
        // registration, making three.
        assertEquals("Photos have already been updated", backUp(click(R.id.backup_photos_button)));
        Device.addPicture("IMG_2.jpg");
        assertEquals("1 Photos have been updated", backUp(click(R.id.backup_photos_button)));
        assertEquals(3, registered().length());
    }

    @Test
    public void aFailedPhotoUploadIsSaidAndMadeAgainNextTime() throws Exception {
        Device.addPicture("IMG_1.jpg");
        String bucket = setting("s3_bucket");

        setting("s3_bucket", "missing-bucket");
        assertEquals(application.getString(R.string.something_went_wrong_error),
                failedBackUp(click(R.id.backup_photos_button)));
        // The failed photo must not be registered.
        assertEquals(0, registered().length());
        setting("s3_bucket", bucket);
        // The retry sends the photo exactly once: one object, one registration.
        assertEquals("1 Photos have been updated", backUp(click(R.id.backup_photos_button)));
        assertEquals(1, objects(folder(aes.PHOTOS)).size());
        assertEquals(1, registered().length());
    }

    /** The dialog's cancel button stops the backup before its next photo; the hub counts the photos sent. */
    @Test
    public void cancellingThePhotoBackupStopsItBeforeItsNextPhoto() throws Exception {
        // Five pictures leave the backup more than one photo to send when it is cancelled.
        for (int i = 1; i <= 5; i++) {
            Device.addPicture("IMG_" + i + ".jpg");
        }
        Activity photos = open(click(R.id.backup_photos_button));
        // first_dialog_okay is the dialog's cancel button here.
        ShadowDialog.getLatestDialog().findViewById(R.id.first_dialog_okay).performClick();

        String said = message(backFrom(photos));
        // How many photos got out before the cancel varies; the message must match that count, and
        // a count of 0 gives the "already updated" text.
        int sent = objects(folder(aes.PHOTOS)).size();
        assertTrue(sent < 5);
        assertEquals(sent == 0 ? "Photos have already been updated" : sent + " Photos have been updated", said);
    }

    @Test
    public void documentsOfTheChosenFolderAreUploadedOnceAndRegistered() throws Exception {
        // Of these four files, only report.pdf and plan.txt are documents in the chosen folder;
        // plan.txt sits in a subfolder, the jpg isn't a document type, and the last file lies in
        // another folder.
        File report = Device.addFile("Documents/report.pdf", "quarterly report");
        Device.addFile("Documents/plans/plan.txt", "plan");
        Device.addFile("Documents/cover.jpg", "not a document");
        Device.addFile("Download/other.txt", "another folder");

        assertEquals("2 Documents have been backed up", backUp(chooseFolder("Documents")));
        String documents = folder(aes.DOCUMENTS);
        // Document keys hold only the encrypted file name, so plan.txt lands beside report.pdf and
        // not under plans.
        String reportKey = documents + aes.encodeAesString(aesKey, "report.pdf");
        Map<String, Long> objects = objects(documents);
        assertEquals(2, objects.size());
        assertEquals(Long.valueOf(report.length()), objects.get(reportKey));
        assertTrue(objects.containsKey(documents + aes.encodeAesString(aesKey, "plan.txt")));
        JSONArray registered = registered();
        assertEquals(2, registered.length());
        JSONObject first = registered.getJSONObject(0);
        // Whichever file is registered first, its path is the folder plus its encrypted original
        // name.
        assertEquals(documents + aes.encodeAesString(aesKey, first.getString("originalFilename")),
                first.getString("localFilePath"));

        // Choosing the same folder again sends and registers nothing more.
        assertEquals("Documents have already been updated", backUp(chooseFolder("Documents")));
        assertEquals(2, registered().length());
    }

    @Test
    public void aFailedDocumentUploadIsSaidAndMadeAgainNextTime() throws Exception {
        Device.addFile("Documents/report.pdf", "quarterly report");
        String bucket = setting("s3_bucket");

        setting("s3_bucket", "missing-bucket");
        assertEquals(application.getString(R.string.something_went_wrong_error), failedBackUp(chooseFolder("Documents")));
        // The failed document must not be registered, and the retry sends it once.
        assertEquals(0, registered().length());
        setting("s3_bucket", bucket);
        assertEquals("1 Documents have been backed up", backUp(chooseFolder("Documents")));
        assertEquals(1, registered().length());
    }

    /** A folder chosen for the schedule and then removed holds no documents. */
    @Test
    public void aFolderThatIsGoneHasNoDocuments() throws Exception {
        // A folder_path under external storage that was never made, given straight to the
        // documents screen without the hub.
        Intent documents = new Intent(application, AesUploadDocumentsActivity.class)
                .putExtra("folder_path", new File(Environment.getExternalStorageDirectory(), "Removed").getPath());

        assertEquals("Documents have already been updated",
                message(backFrom(Robolectric.buildActivity(AesUploadDocumentsActivity.class, documents).setup().get())));
    }

    @Test
    public void whatsAppDatabasesAreUploaded() throws Exception {
        // The install must come first; without it the screen only says WhatsApp is missing, as the
        // last test shows.
        Device.installWhatsApp(application);
        Device.addFile("WhatsApp/Databases/msgstore.db", "messages");
        Device.addFile("WhatsApp/Databases/wa.db", "contacts");

        assertEquals("WhatsApp files have been backed up", backUp(touchWhatsApp()));
        // The databases lie one folder down from the WhatsApp folder; their names are encrypted,
        // their contents uploaded as they are, so they are read without decrypting.
        String databases = folder(aes.WHATSAPP) + aes.DATABASES + "/";
        assertEquals("messages", object(databases + aes.encodeAesString(aesKey, "msgstore.db"), false, "messages"));
        assertEquals("contacts", object(databases + aes.encodeAesString(aesKey, "wa.db"), false, "contacts"));
    }

    @Test
    public void aFailedWhatsAppUploadIsSaidAndKeepsTheLastDate() throws Exception {
        Device.installWhatsApp(application);
        Device.addFile("WhatsApp/Databases/msgstore.db", "messages");

        // The bucket isn't put back because nothing runs after the failure.
        setting("s3_bucket", "missing-bucket");
        assertEquals(application.getString(R.string.something_went_wrong_error), failedBackUp(touchWhatsApp()));
        // The failure must leave dateWhatsApp unset.
        assertNull(application.getSharedPreferences("myPrefs", 0).getString("dateWhatsApp", null));
    }

    @Test
    public void whatsAppNotInstalledIsSaidAndNothingUploaded() throws Exception {
        Device.addFile("WhatsApp/Databases/msgstore.db", "messages");

        Activity whatsApp = open(touchWhatsApp());
        // Without the app installed, the screen finishes at once and shows its own toast layout,
        // whose toast_text holds the message.
        assertTrue(whatsApp.isFinishing());
        assertEquals("WhatsApp is not Installed",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
        assertEquals(0, objects(folder(aes.WHATSAPP)).size());
    }

    /** The hub as the home screen opens it, after a tap on the button. */
    private BackUpMainActivity click(int button) {
        // A new hub each time, started by a plain intent as the home screen starts it.
        BackUpMainActivity hub = hub(new Intent(application, BackUpMainActivity.class));
        hub.findViewById(button).performClick();
        return hub;
    }

    /** The hub after a press and release of its WhatsApp button, once the release animation has run. */
    private BackUpMainActivity touchWhatsApp() {
        BackUpMainActivity hub = hub(new Intent(application, BackUpMainActivity.class));
        View whatsApp = hub.findViewById(R.id.whats_app_button_upload);
        // Down and up share one time and the point 0,0; a second of main-thread time then lets the
        // release animation end, which starts the backup.
        long now = SystemClock.uptimeMillis();
        whatsApp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        whatsApp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return hub;
    }

    /** The hub after the documents button and a tap on the folder's row of the list it shows. */
    private BackUpMainActivity chooseFolder(String name) {
        BackUpMainActivity hub = click(R.id.backup_docs_button);
        // The rows are maps keyed by folder_name; if no row matches, nothing is clicked and the
        // later open finds no started screen.
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.backup_documents_dialog_list_view);
        for (int row = 0; row < folders.getCount(); row++) {
            if (name.equals(((Map<?, ?>) folders.getItemAtPosition(row)).get("folder_name"))) {
                folders.performItemClick(null, row, row);
            }
        }
        return hub;
    }

    private BackUpMainActivity hub(Intent intent) {
        return Robolectric.buildActivity(BackUpMainActivity.class, intent).setup().get();
    }

    /** Starts the screen the activity started last, with the intent it started it with. */
    private Activity open(Activity from) throws Exception {
        // Taking the next started intent removes it from the shadow's queue, so each call sees a
        // new one.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The screen is built from the class the intent names, with the intent itself, so its
        // extras reach it.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                next).setup().get();
    }

    /** Runs the backup screen the hub opened until it reopens the hub; the reopened hub's message. */
    private String backUp(Activity hub) throws Exception {
        // Example: click(R.id.backup_contacts_button) gives the hub; open builds the contacts
        // screen; backFrom returns the new hub; message reads its snackbar.
        return message(backFrom(open(hub)));
    }

    /** The same for a backup that fails: the error the reopened hub shows in its dialog. */
    private String failedBackUp(Activity hub) throws Exception {
        backFrom(open(hub));
        // sim_card_dialog_title is the view that holds the error text in the hub's dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sim_card_dialog_title)).getText().toString();
    }

    /** Lets the backup screen run until it reopens the hub; the reopened hub, its message shown. */
    private BackUpMainActivity backFrom(Activity job) throws Exception {
        // The polled intent is consumed when read, so it is kept in the list; add returns true,
        // which ends the wait only once an intent was caught.
        List<Intent> started = new ArrayList<>();
        Wait.until("the return to the hub", () -> {
            Intent next = shadowOf(job).getNextStartedActivity();
            return next != null && started.add(next);
        });
        // The hub is rebuilt from the intent the screen sent, so what it carries is shown.
        BackUpMainActivity back = hub(started.get(0));
        // A second of main-thread time lets the hub put its message on screen.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return back;
    }

    private static String message(BackUpMainActivity hub) {
        // snackbar_main_text holds the hub's message once backFrom has idled.
        return ((TextView) hub.findViewById(R.id.snackbar_main_text)).getText().toString();
    }

    /** E/<category>/: the user's folder of that kind of backup. */
    private String folder(String category) throws Exception {
        // Example: for aes.CONTACTS, the encrypted username, a slash, CONTACTS as it is, and a
        // closing slash.
        return aes.encodeAesString(aesKey, username) + "/" + category + "/";
    }

    /** The bucket's objects under the prefix (no folder keys), with their sizes. */
    private Map<String, Long> objects(String prefix) throws Exception {
        // The settings are read on each call, so a changed s3_bucket takes effect at once.
        S3ListObjectKeys listing = new S3ListObjectKeys(application, setting("s3_endpoint"), setting("s3_api_key"),
                setting("s3_secret_key"), setting("s3_bucket"));
        JSONArray found = listing.listObjects(prefix);
        // A TreeMap keeps the keys sorted, so the listing's order plays no part.
        Map<String, Long> objects = new TreeMap<>();
        for (int i = 0; i < found.length(); i++) {
            objects.put(found.getJSONObject(i).getString("objectKey"), found.getJSONObject(i).getLong("objectSize"));
        }
        return objects;
    }

    /** The object's text, its lines decrypted with the user's password, once it holds the word (uploads run on). */
    private String decrypted(String key, String word) throws Exception {
        return object(key, true, word);
    }

    /** The object's text once it holds the word (uploads run on after their screen is gone), decrypted or not. */
    private String object(String key, boolean decrypt, String word) throws Exception {
        File file = File.createTempFile("object", ".txt");
        S3GetObject object = new S3GetObject(setting("s3_endpoint"), setting("s3_api_key"), setting("s3_secret_key"),
                setting("s3_bucket"));
        StringBuilder text = new StringBuilder();
        Wait.until("the word " + word + " in " + key, () -> {
            // Deleting before each try keeps an earlier copy from passing, and the exists check
            // gives an empty text while the object isn't there yet.
            file.delete();
            object.getFile(key, file);
            text.setLength(0);
            // Lines are joined with line breaks and no trailing one; each stored line is decrypted
            // on its own with the test password, and a decrypted line may itself hold line breaks.
            for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
                text.append(text.length() == 0 ? "" : "\n")
                        .append(decrypt ? Constants.decrypt(SignedIn.PASSWORD, line) : line);
            }
            return text.toString().contains(word);
        });
        return text.toString();
    }

    /** The files import_backup_file.php has registered for the user. */
    private JSONArray registered() throws Exception {
        // The username is URL-encoded because it becomes a query parameter.
        return new JSONArray(new JsonRequest().makeHttpRequest("https://backup.example/standin/backups?user="
                + URLEncoder.encode(username, "UTF-8")));
    }

    private String setting(String name) {
        // A missing setting reads as an empty string.
        return application.getSharedPreferences("myPrefs", 0).getString(name, "");
    }

    private void setting(String name, String value) {
        // commit writes at once, so the screen started next reads the new value.
        application.getSharedPreferences("myPrefs", 0).edit().putString(name, value).commit();
    }
}
