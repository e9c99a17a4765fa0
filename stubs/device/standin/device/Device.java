/*
 * Stand-in for the phone the app runs on, in Robolectric, for the tests and the start. Device.setUp(application)
 * registers the contacts, SMS, call log, calendar and media providers (empty but for the phone's own calendar,
 * id 1), puts in a SIM card (serial ICCID, country COUNTRY), grants every permission the manifest asks for, as
 * if the user had allowed each ask (a test of an ask denies it: shadowOf(application).denyPermissions(...)), and
 * makes the external storage's DCIM/Camera, Documents and Download folders and the app's files folder (which the
 * app names by the relative path data/data/<package>/files). The other methods fill the phone
 * as a test needs: contacts, messages, calls, events, camera pictures and videos, files on the external storage,
 * WhatsApp installed, the app made the default SMS app, and a camera app that fills an ACTION_IMAGE_CAPTURE
 * output.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;

public final class Device {

    /** The SIM card's serial number. */
    public static final String ICCID = "8935701000000012345";
    /** The SIM card's and the network's country. */
    public static final String COUNTRY = "us";
    public static final String WHATSAPP = "com.whatsapp";
    /** The first bytes of an MP4 file (its type box), all a video here holds. */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
            'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    private Device() {
    }

    public static void setUp(Application application) {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowTelephonyManager sim = shadowOf(application.getSystemService(TelephonyManager.class));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimSerialNumber(ICCID);
        sim.setSimCountryIso(COUNTRY);
        sim.setNetworkCountryIso(COUNTRY);
        try {
            shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (String folder : new String[] {"DCIM/Camera", Environment.DIRECTORY_DOCUMENTS,
                Environment.DIRECTORY_DOWNLOADS}) {
            new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
        }
        new File("data/data/" + application.getPackageName() + "/files").mkdirs();
    }

    public static void installWhatsApp(Context context) {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = WHATSAPP;
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = WHATSAPP;
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
    }

    /** The user has accepted the app as the default SMS app. */
    public static void setDefaultSmsApp(Context context) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
    }

    /** Adds a contact with a name and, unless null, a mobile number and a home email; returns the contact's id. */
    public static long addContact(String name, String phone, String email) {
        DeviceProvider contacts = provider(ContactsContract.RawContacts.CONTENT_URI);
        long rawContact = add(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long contact = DatabaseUtils.longForQuery(contacts.db, "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                new String[] {String.valueOf(rawContact)});
        addContactData(contact, StructuredName.CONTENT_ITEM_TYPE, name);
        if (phone != null) {
            addContactData(contact, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE));
        }
        if (email != null) {
            addContactData(contact, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME));
        }
        return contact;
    }

    /** Adds a data row of the kind (a CommonDataKinds CONTENT_ITEM_TYPE) with data1, data2, … to the contact. */
    public static void addContactData(long contact, String mimeType, String... data) {
        DeviceProvider contacts = provider(ContactsContract.Data.CONTENT_URI);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, DatabaseUtils.longForQuery(contacts.db,
                "SELECT _id FROM raw_contacts WHERE contact_id = ?", new String[] {String.valueOf(contact)}));
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        for (int i = 0; i < data.length; i++) {
            values.put("data" + (i + 1), data[i]);
        }
        add(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Adds a message of the type (Telephony.Sms.MESSAGE_TYPE_INBOX, _SENT, _DRAFT…); returns its id. */
    public static long addSms(int type, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        return add(Telephony.Sms.CONTENT_URI, values);
    }

    /** Adds a call of the type (CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE…); returns its id. */
    public static long addCall(String number, int type, long date, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        return add(CallLog.Calls.CONTENT_URI, values);
    }

    /** Adds an event to the phone's own calendar, in this time zone; returns its id. */
    public static long addEvent(String title, String description, String location, long start, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return add(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Takes a picture: a small JPEG as DCIM/Camera/<name> on the external storage, in the media store. */
    public static File addPicture(String name) {
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/" + name, jpeg());
    }

    /** Records a video: a short MP4 file as DCIM/Camera/<name> on the external storage, in the media store. */
    public static File addVideo(String name) {
        return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/" + name, MP4);
    }

    /** Writes a file at the path under the external storage (e.g. "WhatsApp/Databases/msgstore.db"). */
    public static File addFile(String path, String text) {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The camera app answering ACTION_IMAGE_CAPTURE: writes a picture to the file of its EXTRA_OUTPUT media URI. */
    public static void capture(Uri output) {
        try {
            File file = ((MediaProvider) provider(output)).file(output);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), jpeg());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File addMedia(Uri collection, String path, byte[] content) {
        File file = write(path, content);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        add(collection, values);
        return file;
    }

    private static File write(String path, byte[] content) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** A 64×48 JPEG of a blue sky over green grass. */
    private static byte[] jpeg() {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                picture.setRGB(x, y, y < 30 ? 0x4a90d9 : 0x3c8c3c);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static DeviceProvider provider(Uri uri) {
        return (DeviceProvider) ShadowContentResolver.getProvider(uri);
    }

    /** Inserts as the phone itself does, past the permissions and the default SMS app; returns the row's id. */
    private static long add(Uri uri, ContentValues values) {
        return ContentUris.parseId(provider(uri).add(uri, values));
    }
}
