/*
 * Robolectric tests that drive CloudActivity, and the screens it starts, through each route for
 * adding a file to the cloud: file chooser, photo and video pickers, a typed URL, the audio
 * recorder, a text note, video capture, the camera and a document scan. Each success is checked
 * with assertStored, which looks for the file in three places: the server's list under the
 * expected folder, S3, and the local mirror. Refusal cases first point the "s3_bucket" or
 * "s3_endpoint" preference at an unusable value, then expect the S3 error toast, an empty server
 * list and no mirror copy. Helpers answer the activities' startActivityForResult calls with
 * RESULT_OK intents, and Wait.until polls for the background work. setUp gives every test a
 * device, a freshly signed-in user and an empty mirror.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import standin.device.Device;
import standin.device.ShadowPdfDocument;

/** Uploads into the cloud from CloudActivity: each lands in S3, in the server's list and in the local grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudUploadTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; aTextNoteS3RefusesIsNeitherRegisteredNorKept passes it to TextFile as the
     * user_id extra when it starts that screen without CloudActivity.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        // The device comes first because the sign-in and the mirror cleanup both run against the
        // application it prepares.
        Device.setUp(application);
        userId = SignedIn.user(application, "upload");
        // An empty mirror at the start lets later checks count files, such as the single entry
        // expected in Camera or Gallery, without leftovers from earlier tests.
        CloudFixture.clearMirror(application);
    }

    @Test
    public void anyFileGoesIntoTheFolderOpen() throws Exception {
        CloudFixture.addFolder(application, "Work", "Root Folder");
        CloudActivity root = CloudFixture.open(new Intent(application, CloudActivity.class));
        // Clicking the Work tile only records a started intent; that intent is reused to build the
        // Work screen here and again at the end of the test.
        CloudFixture.tile(root, "Work").performClick();
        Intent folder = shadowOf(root).getNextStartedActivity();
        CloudActivity work = CloudFixture.open(folder);
        // The picked file is registered in MediaStore with its DATA path, so the content URI
        // handed back as the chooser's answer resolves to a real file with known bytes.
        ContentValues report = new ContentValues();
        report.put(MediaStore.MediaColumns.DATA, Device.addFile("Download/report.pdf", "quarterly").getAbsolutePath());
        Uri picked = application.getContentResolver().insert(MediaStore.Files.getContentUri("external"), report);

        // Option 0 of the upload frame's menu is the local file, which makes the screen start an
        // ACTION_CHOOSER for a result.
        uploadFrameOption(work, 0);
        answer(work, Intent.ACTION_CHOOSER, new Intent().setData(picked));

        // The upload flow ends by finishing the screen, so isFinishing marks the end of the
        // upload.
        Wait.until("the restart", work::isFinishing);
        assertStored("Work", "report.pdf", "quarterly".getBytes(StandardCharsets.UTF_8));
        // A new Work screen, built from the same intent, must show a tile for report.pdf, so the
        // grid reflects the upload.
        CloudFixture.tile(CloudFixture.open(folder), "report.pdf");
    }

    @Test
    public void aFileS3RefusesIsSaidAndNeitherRegisteredNorKept() throws Exception {
        // The bucket preference is switched before the screen opens, so this upload goes to a
        // bucket S3 refuses.
        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", "missing-bucket").commit();
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        ContentValues report = new ContentValues();
        report.put(MediaStore.MediaColumns.DATA, Device.addFile("Download/lost.pdf", "lost").getAbsolutePath());
        Uri picked = application.getContentResolver().insert(MediaStore.Files.getContentUri("external"), report);

        uploadFrameOption(cloud, 0);
        answer(cloud, Intent.ACTION_CHOOSER, new Intent().setData(picked));

        Wait.until("the restart", cloud::isFinishing);
        // The refusal is reported with the S3 error label, and neither the mirror nor the server's
        // list gets an entry for lost.pdf.
        assertEquals(application.getString(R.string.s3_error_label), ShadowToast.getTextOfLatestToast());
        assertFalse(CloudFixture.mirror(application, "lost.pdf").exists());
        assertEquals(0, CloudFixture.serverFiles(application).length());
    }

    @Test
    public void galleryPhotosGoIntoGallery() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        File beach = Device.addPicture("beach.jpg");
        File hills = Device.addPicture("hills.jpg");

        // This drawer item starts an ACTION_PICK for photos.
        drawer(cloud, R.id.menu_storage_upload);
        Intent photos = new Intent();
        // A multiple selection comes back as ClipData rather than as the intent's data: the first
        // URI creates the clip (with an empty label) and the second is added as a further item.
        photos.setClipData(ClipData.newRawUri("", media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach)));
        photos.getClipData().addItem(new ClipData.Item(media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, hills)));
        answer(cloud, Intent.ACTION_PICK, photos);

        Wait.until("the restart", cloud::isFinishing);
        assertStored("Gallery", "beach.jpg", Files.readAllBytes(beach.toPath()));
        assertStored("Gallery", "hills.jpg", Files.readAllBytes(hills.toPath()));
    }

    @Test
    public void aPickedVideoGoesIntoGallery() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        File clip = Device.addVideo("clip.mp4");

        // The video drawer item also starts an ACTION_PICK, but a single video is answered through
        // the intent's data.
        drawer(cloud, R.id.menu_storage_upload_video);
        answer(cloud, Intent.ACTION_PICK,
                new Intent().setData(media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip)));

        Wait.until("the restart", cloud::isFinishing);
        assertStored("Gallery", "clip.mp4", Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void aPictureAtAUrlGoesIntoGalleryAndAWrongUrlIsSaid() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        // An image address that does not resolve should only produce the wrong URL message, which
        // is waited for on the screen.
        uploadFromUrl(cloud, "https://api.qwant.com/images/missing.jpg");
        Wait.until("the wrong URL message", () ->
                CloudFixture.shows(cloud, application.getString(R.string.wrong_url_label)));
        // The default time zone is switched to HomeUploadsTest.afternoon() for the upload, so that
        // the date check further down has a known clock to work from; the finally block restores
        // it for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(HomeUploadsTest.afternoon());
        try {
            uploadFromUrl(cloud, "https://api.qwant.com/images/picture0.jpg");

            // A URL upload first saves the file under Download, so the run counts as done once the
            // server lists picture0.jpg and that Download copy is gone.
            Wait.until("the Download copy's removal", () -> CloudFixture.serverFile(application, "picture0.jpg") != null
                    && !new File(Environment.getExternalStorageDirectory(), "Download/picture0.jpg").exists());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Null content means the S3 bytes are not compared, only that the object exists.
        assertStored("Gallery", "picture0.jpg", null);
        HomeUploadsTest.assertDatedOn24HourClock(application, "picture0.jpg");
        // After the upload, the screen shows the folders-updated message filled in with the folder
        // name, Gallery.
        assertTrue(CloudFixture.shows(cloud,
                String.format(application.getString(R.string.folders_updated_label), "Gallery")));
    }

    @Test
    public void anAddressS3RefusesIsNeitherRegisteredNorKeptAndItsDownloadStays() throws Exception {
        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", "missing-bucket").commit();
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        uploadFromUrl(cloud, "https://api.qwant.com/images/picture1.jpg");
        // Idling the main looper lets the posted progress dialog appear, so it can be caught while
        // it is still showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The dismissal of the progress dialog is the only sign that a refused URL upload has
        // ended, since the screen does not finish.
        Wait.until("the upload's end", () -> !progress.isShowing());

        // Unlike a stored upload, a refused one leaves its Download copy in place.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/picture1.jpg").exists());
        assertEquals(0, CloudFixture.serverFiles(application).length());
    }

    @Test
    public void aVideoAtAUrlGoesIntoGalleryAsItIs() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        String address = "https://cloud.vendor.example/files/promo_video.mp4";

        uploadFromUrl(cloud, address);

        Wait.until("the Download copy's removal", () -> CloudFixture.serverFile(application, "promo_video.mp4") != null
                && !new File(Environment.getExternalStorageDirectory(), "Download/promo_video.mp4").exists());
        // The expected bytes are fetched from the same address by the test itself, so the S3
        // object must equal the download byte for byte.
        try (InputStream video = new URL(address).openStream()) {
            assertStored("Gallery", "promo_video.mp4", video.readAllBytes());
        }
    }

    @Test
    public void aPageAtAUrlWithoutAnExtensionGoesIntoDocuments() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        // An address whose last segment has no extension keeps that segment, RedirectAuthLink, as
        // the file name and lands in Documents.
        uploadFromUrl(cloud, "https://jccpg.jccsecure.com/EcomPayment/RedirectAuthLink");

        Wait.until("the Download copy's removal", () -> CloudFixture.serverFile(application, "RedirectAuthLink") != null
                && !new File(Environment.getExternalStorageDirectory(), "Download/RedirectAuthLink").exists());
        assertStored("Documents", "RedirectAuthLink", null);
        // The mirror copy must contain the fetched page's text, so the page is stored as
        // downloaded.
        assertTrue(CloudFixture.read(application, "Documents/RedirectAuthLink").contains("payment request"));
    }

    @Test
    public void anAudioRecordingGoesIntoDocumentsAndAClosedOneIsDropped() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        // A recording closed from the dialog is deleted straight away and never uploaded.
        File dropped = record(cloud, R.id.record_audio_dialog_close);
        assertFalse(dropped.exists());
        File recording = record(cloud, R.id.record_audio_dialog_proceed);

        Wait.until("the restart", cloud::isFinishing);
        // The recording is compared with an empty byte array; after the upload the local file is
        // removed and the server lists exactly one file, so the closed recording was never
        // registered.
        assertStored("Documents", recording.getName(), new byte[0]);
        assertFalse(recording.exists());
        assertEquals(1, CloudFixture.serverFiles(application).length());
    }

    @Test
    public void proceedingWithoutARecordingSendsNothing() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        // Pressing proceed before any recording must not open an upload dialog.
        cloud.findViewById(R.id.activity_cloud_storage_floating_button_audio).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.record_audio_dialog_proceed).performClick();
        assertFalse("an upload's dialog", ShadowDialog.getLatestDialog().isShowing());
        // A recording that was made and then closed must not count either: proceeding afterwards
        // still sends nothing.
        record(cloud, R.id.record_audio_dialog_close);
        cloud.findViewById(R.id.activity_cloud_storage_floating_button_audio).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.record_audio_dialog_proceed).performClick();

        assertFalse("an upload's dialog", ShadowDialog.getLatestDialog().isShowing());
        // After the looper has drained, the screen is still open, so no upload was started.
        ShadowLooper.idleMainLooper();
        assertFalse(cloud.isFinishing());
    }

    @Test
    public void aTextNoteGoesIntoDocuments() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        cloud.findViewById(R.id.activity_cloud_storage_floating_button_text_file).performClick();
        // TextFile is built from the intent CloudActivity started, so it carries the extras the
        // cloud screen gave it.
        TextFile note = writeNote(shadowOf(cloud).getNextStartedActivity(), "shopping", "milk, bread");

        Wait.until("the note's upload", note::isFinishing);
        // The note's name gets a .txt extension, and its text is the stored content.
        assertStored("Documents", "shopping.txt", "milk, bread".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aTextNoteS3RefusesIsNeitherRegisteredNorKept() throws Exception {
        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", "missing-bucket").commit();

        // TextFile is started by hand here, with the user_id from setUp and the stored username as
        // extras, and it is given an empty text.
        TextFile note = writeNote(new Intent(application, TextFile.class).putExtra("user_id", userId).putExtra(
                "username", application.getSharedPreferences("myPrefs", 0).getString("username", "")), "lost", "");

        Wait.until("the refusal", note::isFinishing);
        assertEquals(application.getString(R.string.s3_error_label), ShadowToast.getTextOfLatestToast());
        assertFalse(CloudFixture.mirror(application, "Documents/lost.txt").exists());
        assertEquals(0, CloudFixture.serverFiles(application).length());
    }

    @Test
    public void aRecordedVideoGoesIntoGallery() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        // The clip added to the device is what the video capture answer points at, so its bytes
        // are the expected S3 content.
        File clip = Device.addVideo("recorded.mp4");

        cloud.findViewById(R.id.activity_cloud_storage_floating_button_video).performClick();
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        answer(recorder, MediaStore.ACTION_VIDEO_CAPTURE,
                new Intent().setData(media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip)));

        Wait.until("the video's upload", recorder::isFinishing);
        // The recorded video's stored name is not known in advance, so it is read from the single
        // file listed in the mirror's Gallery folder.
        File[] gallery = CloudFixture.mirror(application, "Gallery").listFiles();
        assertEquals(1, gallery.length);
        assertStored("Gallery", gallery[0].getName(), Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void aTakenPictureGoesIntoCamera() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        cloud.findViewById(R.id.activity_cloud_storage_floating_button_camera).performClick();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(HomeUploadsTest.afternoon());
        try {
            CameraActivity camera = takePicture(shadowOf(cloud).getNextStartedActivity());
            Wait.until("the picture's upload", camera::isFinishing);
        } finally {
            TimeZone.setDefault(zone);
        }
        File[] pictures = CloudFixture.mirror(application, "Camera").listFiles();
        assertEquals(1, pictures.length);
        // The captured bytes come from Device.capture, so the mirror copy itself is the expected
        // S3 content.
        assertStored("Camera", pictures[0].getName(), Files.readAllBytes(pictures[0].toPath()));
        HomeUploadsTest.assertDatedOn24HourClock(application, pictures[0].getName());
    }

    /**
     * A taken picture that can't be stored, as S3 refuses it or the app has no S3 address yet, says so and is neither
     * registered nor kept.
     */
    @Test
    public void aTakenPictureThatCannotBeStoredIsNeitherRegisteredNorKept() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        // Each pair is a preference name and the value that makes storing fail; the preferences
        // are not reset between rounds, so the second round still has the refused bucket as well
        // as the empty endpoint.
        String[][] failures = {{"s3_bucket", "missing-bucket"}, {"s3_endpoint", ""}};
        for (String[] failure : failures) {
            application.getSharedPreferences("myPrefs", 0).edit().putString(failure[0], failure[1]).commit();
            cloud.findViewById(R.id.activity_cloud_storage_floating_button_camera).performClick();
            CameraActivity camera = takePicture(shadowOf(cloud).getNextStartedActivity());

            Wait.until("the failure", camera::isFinishing);
            // The preference name is used as the assertion message, so a failure shows which round
            // broke.
            assertEquals(failure[0], application.getString(R.string.s3_error_label), ShadowToast.getTextOfLatestToast());
            assertEquals(0, CloudFixture.serverFiles(application).length());
            assertArrayEquals(failure[0], new String[0], CloudFixture.mirror(application, "Camera").list());
        }
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void aScannedDocumentGoesIntoDocumentsAsAPdf() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        cloud.findViewById(R.id.activity_cloud_storage_floating_button_scan_document).performClick();
        CameraActivity camera = takePicture(shadowOf(cloud).getNextStartedActivity());
        // After the capture, a dialog asks for the document's name; receipt becomes receipt.pdf.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.first_dialog_edit)).setText("receipt");
        name.findViewById(R.id.first_dialog_okay).performClick();

        Wait.until("the document's upload", camera::isFinishing);
        assertStored("Documents", "receipt.pdf", null);
        String pdf = CloudFixture.read(application, "Documents/receipt.pdf");
        // The stored file must start with the PDF signature and contain a page box of 0 0 16 12.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/MediaBox [0 0 16 12]"));
    }

    @Test
    public void aScanLeftUnnamedCanBeClosed() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        cloud.findViewById(R.id.activity_cloud_storage_floating_button_scan_document).performClick();
        CameraActivity camera = takePicture(shadowOf(cloud).getNextStartedActivity());

        // Okay is pressed with the name left empty; the scan is then closed with back, and the
        // camera screen must finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.first_dialog_okay).performClick();
        camera.onBackPressed();

        assertTrue(camera.isFinishing());
    }

    private static TextFile writeNote(Intent intent, String name, String text) {
        // The note screen is filled in and saved; the caller waits on the returned screen's
        // isFinishing for the upload's end.
        TextFile note = Robolectric.buildActivity(TextFile.class, intent).setup().get();
        ((EditText) note.findViewById(R.id.activity_text_file_name)).setText(name);
        ((EditText) note.findViewById(R.id.activity_text_file_text)).setText(text);
        note.findViewById(R.id.activity_text_file_save).performClick();
        return note;
    }

    /** Opens the camera screen as started and answers its capture as the camera app does. */
    private static CameraActivity takePicture(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The camera screen must have started an ACTION_IMAGE_CAPTURE for a result; the picture is
        // written to the URI the screen passed as EXTRA_OUTPUT.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Device.capture(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result data is null, which is what a camera app returns when it wrote the picture to
        // EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return camera;
    }

    /** Records with a press and hold in the audio dialog, then presses the button; gives the recording. */
    private File record(CloudActivity cloud, int button) {
        cloud.findViewById(R.id.activity_cloud_storage_floating_button_audio).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        View record = recorder.findViewById(R.id.record_audio_dialog_record);
        // A down event followed by an up event on the record view is the press and hold that makes
        // a recording.
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // The recording's path is the app's files directory plus the text of the dialog's time
        // label.
        File recording = new File("data/data/" + application.getPackageName() + "/files/"
                + ((TextView) recorder.findViewById(R.id.record_audio_dialog_time)).getText());
        // The file must exist before the button is pressed, so the close case can later show that
        // it was deleted.
        assertTrue(recording.exists());
        recorder.findViewById(button).performClick();
        return recording;
    }

    /** Picks an option of the upload frame's menu: 0 a local file, 1 from a URL. */
    private static void uploadFrameOption(CloudActivity cloud, int option) {
        cloud.findViewById(R.id.activity_cloud_upload_frame).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    private static void uploadFromUrl(CloudActivity cloud, String address) {
        uploadFrameOption(cloud, 1);
        AlertDialog url = (AlertDialog) ShadowDialog.getLatestDialog();
        // CloudFixture.find looks up the address field in the dialog's decor view, and the
        // positive button starts the upload.
        CloudFixture.find(url.getWindow().getDecorView(), EditText.class).setText(address);
        url.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static void drawer(CloudActivity cloud, int item) {
        ((NavigationView) cloud.findViewById(R.id.activity_cloud_navigation_view)).getMenu()
                .performIdentifierAction(item, 0);
    }

    /** Answers the activity the screen started for a result (its action), as the picker or the camera app would. */
    private static void answer(Activity activity, String action, Intent result) {
        // The pending request must carry the expected action before it is answered with RESULT_OK
        // and the given data.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    private Uri media(Uri collection, File file) {
        // The MediaStore row whose DATA equals the file's absolute path gives the _ID, which is
        // appended to the collection URI; the first matching row is used.
        try (Cursor row = application.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null)) {
            row.moveToFirst();
            return Uri.withAppendedPath(collection, row.getString(0));
        }
    }

    /** The file is in the server's list in the folder, its object in S3 (its content unless null), in the mirror. */
    private void assertStored(String folder, String name, byte[] content) throws Exception {
        // The server entry is looked up by name, and its folderName must equal the expected
        // folder.
        JSONObject file = CloudFixture.serverFile(application, name);
        assertNotNull(name + " on the server", file);
        assertEquals(folder, file.getString("folderName"));
        // The S3 key is the entry's localFilePath; the object is polled for, since it can arrive
        // after the file has been registered.
        Wait.until(name + " in S3", () -> CloudFixture.s3Object(application, file.getString("localFilePath")) != null);
        if (content != null) {
            assertArrayEquals(content, CloudFixture.s3Object(application, file.getString("localFilePath")));
        }
        // The mirror keeps the server's layout: the folder name, a slash, then the file name.
        assertTrue(name + " in the mirror", CloudFixture.mirror(application, folder + "/" + name).exists());
    }
}
