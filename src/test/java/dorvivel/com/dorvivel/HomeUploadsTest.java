package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import standin.device.Device;

/**
 * What the home screen puts in the cloud: the camera's pictures (CameraService) and what other apps share with it,
 * on a phone that never opened the cloud screen (no local cloud folders, no file table).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeUploadsTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The app's local cloud folders; setUp deletes them so each test starts as on a phone that
     * never opened the cloud screen.
     */
    private final File cloud = new File("data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/cloud");
    /**
     * The default time zone is JVM-wide; it is saved here and put back in tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Device.setUp(application);
        SignedIn.user(application, "uploads");
        delete(cloud);
        // Uploads are dated in the afternoon, where a 12-hour clock would differ from the server's 24-hour one.
        TimeZone.setDefault(afternoon());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Three pictures, shot after a switch of lens, the flash on and the focus off, go to the cloud's Camera. */
    @Test
    public void theCameraShootsPicturesAndUploadsThem() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)
                .putExtra("expired", "false").putExtra("status", "active").putExtra("total_size", 0f)).setup().get();
        home.findViewById(R.id.camera_icon_button).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.camera_layout).getVisibility());
        home.findViewById(R.id.change_camera).performClick();
        ImageButton flash = home.findViewById(R.id.flash_camera), focus = home.findViewById(R.id.focus_camera);
        // One click each turns flash and focus off, as their icons then show.
        flash.performClick();
        focus.performClick();
        assertEquals(R.drawable.flash_off_camera, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.focus_off_camera, shadowOf(focus.getDrawable()).getCreatedFromResId());
        View upload = home.findViewById(R.id.upload_camera);
        for (int picture = 0; picture < 3; picture++) {
            home.findViewById(R.id.capture_image_button).performClick();
            // The upload button comes on once a picture is saved.
            Wait.until("the picture saved", upload::isEnabled);
            // Pictures are named by the second they are taken in.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        upload.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric records started services without running them; the test starts CameraService
        // itself with the same intent.
        Intent start = shadowOf(application).getNextStartedService();
        assertEquals(3, start.getStringArrayListExtra("camera_array").size());

        Robolectric.buildService(CameraService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // The notification counts from 0 before any picture is sent.
        assertEquals("Uploading Photos 0 of 3", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TEXT));
        // isFlag turns false when the service's upload ends.
        Wait.until("the upload", () -> !application.getSharedPreferences("myPrefs", 0).getBoolean("isFlag", true));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        List<String> keys = files("Camera");
        assertEquals(3, keys.size());
        // All three keys share one folder prefix, the key up to its last '/'.
        assertTrue(BackEnd.objectKeys(application, keys.get(0).substring(0, keys.get(0).lastIndexOf('/')))
                .containsAll(keys));
        for (String name : start.getStringArrayListExtra("array_name")) {
            assertTrue(new File(cloud, "Camera/" + name).isFile());
            // Each name is kept locally under Camera and dated by the server on a 24-hour clock.
            assertDatedOn24HourClock(application, name);
        }
    }

    /** A second batch of pictures, sent while the first still uploads, waits for it: both batches go to the cloud. */
    @Test
    public void twoBatchesOfPicturesAreBothUploaded() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are held, not run, so the second start arrives before the first batch has
        // begun uploading.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        application.getSharedPreferences("myPrefs", 0).edit().putBoolean("isFlag", true).commit();
        ServiceController<CameraService> service = Robolectric.buildService(CameraService.class,
                batch("first1.jpg", "first2.jpg")).create().startCommand(0, 1);
        service.withIntent(batch("second.jpg")).startCommand(0, 2);
        // The executor is restored before the held tasks run; they then run one after another in
        // the order they were started.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.forEach(AsyncTask.SERIAL_EXECUTOR::execute);

        // Both batches together: two pictures and one.
        Wait.until("both uploads", () -> CloudFixture.serverFiles(application).length() == 3);
        Set<String> names = new HashSet<>();
        for (int file = 0; file < 3; file++) {
            names.add(CloudFixture.serverFiles(application).getJSONObject(file).getString("originalFilename"));
        }
        assertEquals(Set.of("first1.jpg", "first2.jpg", "second.jpg"), names);
    }

    /** Offline, the camera's upload says so, sends nothing and keeps the picture. */
    @Test
    public void theCamerasUploadNeedsANetwork() throws Exception {
        File picture = Device.addPicture("offline.jpg");
        String username = application.getSharedPreferences("myPrefs", 0).getString("username", null);
        ArrayList<String> paths = new ArrayList<>(), names = new ArrayList<>();
        paths.add(picture.getAbsolutePath());
        names.add(picture.getName());
        application.getSharedPreferences("myPrefs", 0).edit().putBoolean("isFlag", true).commit();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // No active network at all counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildService(CameraService.class, new Intent(application, CameraService.class)
                .putStringArrayListExtra("camera_array", paths).putStringArrayListExtra("array_name", names)
                .putExtra("username", username)).create().startCommand(0, 1);
        Wait.until("the upload's end", () -> !application.getSharedPreferences("myPrefs", 0).getBoolean("isFlag", true));

        assertEquals(application.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // The camera size at the back end stays 0: nothing was registered.
        assertEquals(0, new JSONObject(BackEnd.post("https://cloud.storage-host.example/get_camera_size.php",
                "username", username)).getLong("filesize"));
        assertTrue(picture.isFile());
    }

    /** Without the camera's permissions the camera asks for them and stays closed. */
    @Test
    public void theCameraAsksForItsPermissionsFirst() {
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.camera_icon_button).performClick();

        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, home.findViewById(R.id.camera_layout).getVisibility());
    }

    /** A picture shared from the gallery goes to the cloud's Gallery; then the app starts over at Login. */
    @Test
    public void aSharedPictureGoesToTheGallery() throws Exception {
        File picture = Device.addPicture("shared.jpg");
        Uri uri = uri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);

        // A shared file ends at Login, not back on the home screen.
        assertEquals(Login.class.getName(), shared("image/jpeg", uri, null).getComponent().getClassName());
        assertEquals(application.getString(R.string.folders_updated_label, "Gallery"), ShadowToast.getTextOfLatestToast());
        assertUploaded("shared.jpg", "Gallery");
        assertDatedOn24HourClock(application, "shared.jpg");
    }

    /**
     * A shared picture that can't be stored, as S3 refuses it or the app has no S3 address yet, says so and is neither
     * registered nor kept; the app starts over at Login.
     */
    @Test
    public void aSharedPictureThatCannotBeStoredIsNeitherRegisteredNorKept() throws Exception {
        // Settings persist between rounds, so the second round runs with both the missing bucket
        // and the empty endpoint.
        String[][] failures = {{"s3_bucket", "missing-bucket"}, {"s3_endpoint", ""}};
        for (String[] failure : failures) {
            application.getSharedPreferences("myPrefs", 0).edit().putString(failure[0], failure[1]).commit();
            File picture = Device.addPicture(failure[0] + ".jpg");

            assertEquals(Login.class.getName(), shared("image/jpeg", uri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    picture), null).getComponent().getClassName());
            // The round's key names the failing case in the failure message.
            assertEquals(failure[0], application.getString(R.string.s3_error_label), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(cloud, "Gallery/" + picture.getName()).exists());
            // The server lists no file after either round.
            assertEquals(0, CloudFixture.serverFiles(application).length());
        }
    }

    /** A PDF shared from a file manager goes to the cloud's Documents. */
    @Test
    public void aSharedDocumentGoesToTheDocuments() throws Exception {
        File pdf = Device.addFile("Documents/report.pdf", "%PDF-1.4 a report");
        // A PDF is not media, so it is looked up in the Files collection.
        Uri uri = uri(MediaStore.Files.getContentUri("external"), pdf);

        assertEquals(Login.class.getName(), shared("application/pdf", uri, null).getComponent().getClassName());
        assertUploaded("report.pdf", "Documents");
    }

    /** A file whose name has no extension goes to the cloud's Documents with none. */
    @Test
    public void aSharedFileWithoutAnExtensionGoesToTheDocuments() throws Exception {
        File notes = Device.addFile("Documents/notes", "call the bank");
        Uri uri = uri(MediaStore.Files.getContentUri("external"), notes);

        assertEquals(Login.class.getName(), shared("text/plain", uri, null).getComponent().getClassName());
        assertUploaded("notes", "Documents");
        // A name with no dot gets an empty extension.
        assertEquals("", CloudFixture.serverFile(application, "notes").getString("extension"));
    }

    /**
     * A document shared without its path, by a provider without the path column or with it empty, is found by its
     * address, which holds the path.
     */
    @Test
    public void aDocumentSharedWithoutAPathIsFoundByItsAddress() throws Exception {
        for (String authority : new String[]{"shares.example", "empty.shares.example"}) {
            File pdf = Device.addFile("Documents/" + authority + ".pdf", "%PDF-1.4 a report");
            Robolectric.setupContentProvider(Shares.class, authority);

            shared("application/pdf", Uri.parse("content://" + authority + pdf.getAbsolutePath()), null);
            assertTrue(authority, new File(cloud, "Documents/" + pdf.getName()).isFile());
            assertEquals(pdf.getName(), CloudFixture.serverFile(application, pdf.getName()).getString("originalFilename"));
        }
    }

    /** A picture shared without its path, by a provider without the path column or with it empty, says so. */
    @Test
    public void aPictureSharedWithoutAPathSaysSo() {
        Robolectric.setupContentProvider(Shares.class, "shares.example");
        Robolectric.setupContentProvider(Shares.class, "empty.shares.example");
        // "/1" carries no path, so neither provider lets a picture be found.
        for (String address : new String[]{"content://shares.example/1", "content://empty.shares.example/1"}) {
            MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                    .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse(address))
                    .setClass(application, MainActivity.class)).setup().get();
            // The snackbar is posted; idling the main looper shows it.
            shadowOf(Looper.getMainLooper()).idle();
            TextView message = home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            assertEquals(application.getString(R.string.not_shared_file_label), message.getText().toString());
        }
    }

    /** Shared text opens as a note (TextFile), which saves it to the cloud's Documents. */
    @Test
    public void sharedTextBecomesANote() throws Exception {
        Intent note = shared("text/plain", null, "Buy milk");
        // Text with no stream opens TextFile with the text in its body.
        assertEquals(TextFile.class.getName(), note.getComponent().getClassName());
        TextFile editor = Robolectric.buildActivity(TextFile.class, note).setup().get();
        assertEquals("Buy milk", ((EditText) editor.findViewById(R.id.activity_text_file_text)).getText().toString());

        ((EditText) editor.findViewById(R.id.activity_text_file_name)).setText("shopping");
        editor.findViewById(R.id.activity_text_file_save).performClick();
        Wait.until("the note saved", editor::isFinishing);
        assertUploaded("shopping.txt", "Documents");
    }

    /** The address of a picture is downloaded, put in the cloud's Gallery and its download deleted. */
    @Test
    public void aSharedAddressOfAPictureIsDownloadedToTheGallery() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "https://api.qwant.com/images/picture1.jpg")
                .setClass(application, MainActivity.class)).setup().get();
        Wait.until("the upload", () -> {
            TextView shown = home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return shown != null && shown.getText().toString()
                    .equals(application.getString(R.string.folders_updated_label, "Gallery"));
        });

        // The download under Download is deleted after the upload.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/picture1.jpg").exists());
        assertUploaded("picture1.jpg", "Gallery");
        assertDatedOn24HourClock(application, "picture1.jpg");
    }

    /** The address of a video is downloaded as it is and put in the cloud's Gallery. */
    @Test
    public void aSharedAddressOfAVideoIsDownloadedToTheGallery() throws Exception {
        sharedAddress("https://cloud.vendor.example/files/promo_video.mp4",
                application.getString(R.string.folders_updated_label, "Gallery"));

        assertUploaded("promo_video.mp4", "Gallery");
        // "ftypisom" is an MP4 header marker; finding it shows the bytes came through as
        // downloaded.
        assertTrue(CloudFixture.read(application, "Gallery/promo_video.mp4").contains("ftypisom"));
    }

    /** The address of a file without an extension is downloaded to the cloud's Documents. */
    @Test
    public void aSharedAddressWithoutAnExtensionIsDownloadedToTheDocuments() throws Exception {
        sharedAddress("https://cloud.vendor.example/standin/tickets",
                application.getString(R.string.folders_updated_label, "Documents"));

        assertUploaded("tickets", "Documents");
    }

    /** An address whose upload S3 refuses is neither registered nor kept; its download stays. */
    @Test
    public void aSharedAddressS3RefusesIsNeitherRegisteredNorKept() throws Exception {
        // A bucket S3 lacks makes the upload fail.
        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", "missing-bucket").commit();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "https://api.qwant.com/images/picture2.jpg")
                .setClass(application, MainActivity.class)).setup();
        // The latest dialog is the upload's progress; its closing marks the end.
        Dialog progress = ShadowDialog.getLatestDialog();
        Wait.until("the upload's end", () -> !progress.isShowing());

        // The download stays, unlike after an upload that succeeds.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/picture2.jpg").exists());
        assertFalse(new File(cloud, "Gallery/picture2.jpg").exists());
        assertEquals(0, CloudFixture.serverFiles(application).length());
    }

    /** A share the app can't read (no file, no text) says so. */
    @Test
    public void anUnreadableShareSaysSo() {
        // No provider is registered for "elsewhere", so the share can't be read.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://elsewhere/picture/1"))
                .setClass(application, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(application.getString(R.string.not_shared_file_label), message.getText().toString());
    }

    /** Shares the address with the home screen as a picture's and waits for the snackbar's message. */
    private void sharedAddress(String address, String message) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/*").putExtra(Intent.EXTRA_TEXT, address)
                .setClass(application, MainActivity.class)).setup().get();
        Wait.until(message, () -> {
            TextView shown = home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return shown != null && shown.getText().toString().equals(message);
        });
    }

    /** Starts the home screen with what another app shares; returns the screen it goes on to. */
    private Intent shared(String type, Uri stream, String text) throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType(type).setClass(application, MainActivity.class);
        if (stream != null) {
            share.putExtra(Intent.EXTRA_STREAM, stream);
        }
        if (text != null) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }
        // BackEnd.next waits for the screen the home screen starts next.
        return BackEnd.next(Robolectric.buildActivity(MainActivity.class, share).setup().get(), "the next screen");
    }

    /** The media store's URI of the file. */
    private Uri uri(Uri collection, File file) {
        // A file added to the device may already have a media row; its _ID is reused, else a row
        // holding the path is inserted.
        try (Cursor row = application.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
            if (row.moveToFirst()) {
                return Uri.withAppendedPath(collection, row.getString(0));
            }
        }
        return application.getContentResolver().insert(collection, values(file));
    }

    private static ContentValues values(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return values;
    }

    /** The file is in the cloud's folder: its object in the bucket, its row in the file table, its local copy. */
    private void assertUploaded(String name, String folder) throws Exception {
        List<String> keys = files(folder);
        assertEquals(1, keys.size());
        // The object may land after the row, so the test waits for it.
        Wait.until("the object", () -> BackEnd.objectKeys(application, keys.get(0)).contains(keys.get(0)));
        assertTrue(new File(cloud, folder + "/" + name).isFile());
        try (SQLiteDatabase files = application.openOrCreateDatabase("files", 0, null);
             Cursor row = files.rawQuery("SELECT originalFilename FROM file WHERE localFilePath = ?",
                     new String[]{keys.get(0)})) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(0));
        }
    }

    /** The server dated the file's upload on a 24-hour clock, in the afternoon (see afternoon()). */
    static void assertDatedOn24HourClock(Context context, String name) throws Exception {
        String uploaded = CloudFixture.serverFile(context, name).getString("uploadedDate");
        // 15 or 16: afternoon() makes it 3 pm when set, and a slow test may cross into 4 pm; a
        // 12-hour clock would give 03 or 04.
        assertTrue(uploaded, uploaded.matches("\\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d:\\d\\d"));
    }

    /** A time zone in which it is now 3 pm (or just after, while a test runs). */
    static TimeZone afternoon() {
        // At 09:xx UTC, (15 - 9 + 24) % 24 = 6, so UTC+6 is at 15:xx; at 20:xx UTC the sum gives
        // 19.
        int offset = (15 - Instant.now().atZone(ZoneOffset.UTC).getHour() + 24) % 24;
        // ZoneOffset.ofHours rejects offsets past ±18, so 19 becomes -5; the result stays within
        // -12 to +11 for the same local hour.
        return TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 11 ? offset - 24 : offset));
    }

    /** The camera service's start with the pictures (taken now) to upload. */
    private Intent batch(String... names) {
        ArrayList<String> paths = new ArrayList<>(), arrayNames = new ArrayList<>();
        for (String name : names) {
            // Each picture is added to the device now, so its file exists when the service reads
            // it.
            paths.add(Device.addPicture(name).getAbsolutePath());
            arrayNames.add(name);
        }
        return new Intent(application, CameraService.class).putStringArrayListExtra("camera_array", paths)
                .putStringArrayListExtra("array_name", arrayNames).putExtra("username",
                        application.getSharedPreferences("myPrefs", 0).getString("username", null));
    }

    /** The S3 keys of the rows of the file table in the folder. */
    private List<String> files(String folder) {
        List<String> keys = new ArrayList<>();
        try (SQLiteDatabase files = application.openOrCreateDatabase("files", 0, null);
             Cursor rows = files.rawQuery("SELECT localFilePath FROM file WHERE folderName = ?", new String[]{folder})) {
            while (rows.moveToNext()) {
                keys.add(rows.getString(0));
            }
        }
        return keys;
    }

    /**
     * A provider of shared files that gives their names but no paths: without the path column, or (authority
     * "empty.…") with it empty.
     */
    public static class Shares extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An authority starting "empty." gets the path column with null in it; others get only
            // the name.
            boolean empty = uri.getAuthority().startsWith("empty.");
            MatrixCursor row = new MatrixCursor(empty ? new String[]{OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA} : new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name is the address's last segment, e.g. "shares.example.pdf" in the
            // document test.
            row.addRow(empty ? new Object[]{uri.getLastPathSegment(), null} : new Object[]{uri.getLastPathSegment()});
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void delete(File file) {
        // Children go first, as a directory must be empty to delete; listFiles gives null for a
        // plain or missing file, so only the delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
