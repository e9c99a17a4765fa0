/*
 * Drives the app the way a user would, in Robolectric: it syncs the root, opens a folder, and taps
 * a file's tile to start FileActivity. From there it follows the activity each kind of file leads
 * to. A picture goes through every Editor effect and is saved back, and the saved bytes are
 * compared with the local mirror, S3 and the back end's record. A video goes to
 * VideoPlayerActivity. A text file is changed on disk while an outside viewer has it, then
 * uploaded, or kept on the phone when S3 refuses it. The cloud field carries whichever
 * CloudActivity the current step has opened.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.device.Device;

/** A file opened from its tile (FileActivity): a picture, edited in Editor; a video; a document edited elsewhere. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudFileTest {

    /**
     * Serves as the Context for every fixture call, and each of those calls reads the signed-in
     * user's settings from the myPrefs preferences.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by open, because tapping a folder starts a new CloudActivity whose intent must
     * then be built and synced.
     */
    private CloudActivity cloud;

    @Before
    public void setUp() throws Exception {
        // Device and the signed-in user come first, because the fixture's uploads read the S3 and
        // back-end settings they store.
        Device.setUp(application);
        SignedIn.user(application, "files");
        // The mirror is shared by the whole test JVM, so files left by earlier tests would
        // otherwise show up in this one.
        CloudFixture.clearMirror(application);
    }

    @Test
    public void aPictureIsShownAndEditedWithEachEffectThenSavedOverItsFile() throws Exception {
        JSONObject beach = CloudFixture.upload(application, "Gallery", "beach.jpg",
                Files.readAllBytes(Device.addPicture("beach.jpg").toPath()));
        FileActivity file = open("Gallery", "beach.jpg");
        assertEquals("beach.jpg", ((TextView) file.findViewById(R.id.activity_file_name)).getText().toString());
        file.findViewById(R.id.activity_file_edit).performClick();
        Editor editor = Robolectric.buildActivity(Editor.class, shadowOf(file).getNextStartedActivity()).setup().get();
        // saveBitmap only turns visible once the picture has loaded into editor.bitmap, so the
        // effects below have pixels to change.
        Wait.until("the picture", () -> editor.saveBitmap.getVisibility() == View.VISIBLE);

        for (int effect : new int[]{R.id.activity_editor_indigo_effect, R.id.activity_editor_green_effect,
                R.id.activity_editor_grayscale_effect, R.id.activity_editor_sepia_effect,
                R.id.activity_editor_binary_effect, R.id.activity_editor_inverted_effect,
                R.id.activity_editor_fourcolored_effect, R.id.activity_editor_rounded_effect,
                R.id.activity_editor_blur_effect}) {
            // This is a fresh pixel snapshot taken before each click, so each assertion checks
            // only what that one effect changed.
            int[] before = pixels(editor.bitmap);
            editor.findViewById(effect).performClick();
            // The four-colour effect opens a colour picker first, and it changes nothing until a
            // colour is picked.
            if (effect == R.id.activity_editor_fourcolored_effect) {
                chooseColour();
            }
            // The resource entry name is the assertion message, so a failure names the effect that
            // left the pixels unchanged.
            assertFalse(editor.getResources().getResourceEntryName(effect),
                    Arrays.equals(before, pixels(editor.bitmap)));
        }
        editor.findViewById(R.id.activity_editor_update_bitmap).performClick();
        // Once the update button has been pressed, the working bitmap and originalBitmap must hold
        // identical pixels.
        assertArrayEquals(pixels(editor.originalBitmap), pixels(editor.bitmap));
        editor.findViewById(R.id.activity_editor_draw_text_effect).performClick();
        chooseColour();
        ((EditText) editor.findViewById(R.id.activity_editor_edit_text)).setText("Summer");
        editor.findViewById(R.id.activity_editor_rotate_right_effect).performClick();
        // By the time of the save, text in the picked colour has been drawn and the picture turned
        // right, so the saved file carries all of these edits.
        editor.findViewById(R.id.activity_editor_save_bitmap).performClick();

        Wait.until("the save", editor::isFinishing);
        File saved = CloudFixture.mirror(application, "Gallery/beach.jpg");
        Bitmap edited = BitmapFactory.decodeFile(saved.getPath());
        // The width and height are those of the saved, rotated picture as decoded from the mirror
        // file.
        assertEquals(48, edited.getWidth());
        assertEquals(64, edited.getHeight());
        // The record's localFilePath is the S3 key, so this proves that the same bytes reached the
        // phone and S3.
        assertArrayEquals(Files.readAllBytes(saved.toPath()),
                CloudFixture.s3Object(application, beach.getString("localFilePath")));
        // The back end's fileSize must follow the new length of the edited file, not the length of
        // the first upload.
        assertEquals(saved.length(), CloudFixture.serverFile(application, "beach.jpg").getLong("fileSize"));
        assertEquals(String.format(application.getString(R.string.folders_updated_label), "Gallery"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoPlaysInTheVideoPlayer() throws Exception {
        CloudFixture.upload(application, "Gallery", "clip.mp4", "video");

        FileActivity file = open("Gallery", "clip.mp4");

        // FileActivity hands video off and finishes itself rather than showing the file.
        assertTrue(file.isFinishing());
        Intent player = shadowOf(file).getNextStartedActivity();
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        // The player plays the mirror's copy by its absolute path, so the file must already be on
        // the phone after the sync.
        assertEquals(CloudFixture.mirror(application, "Gallery/clip.mp4").getAbsolutePath(),
                shadowOf((VideoView) video.findViewById(R.id.activity_video_player_video)).getVideoURIString());
    }

    @Test
    public void aDocumentIsEditedOutsideThenUploadedOverItsFile() throws Exception {
        JSONObject todo = CloudFixture.upload(application, "Documents", "todo.txt", "buy milk");

        FileActivity file = open("Documents", "todo.txt");

        assertTrue(file.isFinishing());
        // A text file opens in Editor, which starts an outside viewer for a result instead of
        // editing the text itself.
        Editor editor = Robolectric.buildActivity(Editor.class, shadowOf(file).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult viewer = shadowOf(editor).getNextStartedActivityForResult();
        // The activity started for a result is a chooser, and the ACTION_VIEW intent it offers
        // sits in EXTRA_INTENT.
        Intent view = viewer.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // This takes the outside app's part: it writes the new text straight into the file whose
        // path the viewer was given.
        Files.write(new File(view.getData().getPath()).toPath(), "buy milk and bread".getBytes(StandardCharsets.UTF_8));
        // The viewer returns RESULT_CANCELED, yet the editor is expected to upload, so the upload
        // rests on the file on disk and not on the result code.
        shadowOf(editor).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);

        Wait.until("the upload", editor::isFinishing);
        byte[] edited = "buy milk and bread".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(edited, Files.readAllBytes(CloudFixture.mirror(application, "Documents/todo.txt").toPath()));
        assertArrayEquals(edited, CloudFixture.s3Object(application, todo.getString("localFilePath")));
        assertEquals(String.format(application.getString(R.string.saved_on_element_label), "Documents"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDocumentS3RefusesIsKeptHereAndTheEditorCloses() throws Exception {
        CloudFixture.upload(application, "Documents", "todo.txt", "buy milk");
        FileActivity file = open("Documents", "todo.txt");
        // The bucket is changed only after the file has been opened with the real one, so the sync
        // succeeds and only the editor's upload meets the bucket that S3 refuses.
        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", "missing-bucket").commit();

        Editor editor = Robolectric.buildActivity(Editor.class, shadowOf(file).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult viewer = shadowOf(editor).getNextStartedActivityForResult();
        Intent view = viewer.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Files.write(new File(view.getData().getPath()).toPath(), "buy bread".getBytes(StandardCharsets.UTF_8));
        shadowOf(editor).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);

        Wait.until("the editor's end", editor::isFinishing);
        // The edit survives in the mirror even though S3 refused it.
        assertEquals("buy bread", CloudFixture.read(application, "Documents/todo.txt"));
    }

    /** Syncs the root, opens the folder and taps the file's tile. */
    private FileActivity open(String folder, String name) throws Exception {
        // The first CloudActivity has no extras and shows the root; CloudFixture.open returns only
        // after its refresh spinner stops.
        cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        CloudFixture.tile(cloud, folder).performClick();
        cloud = CloudFixture.open(shadowOf(cloud).getNextStartedActivity());
        CloudFixture.tile(cloud, name).performClick();
        FileActivity file = Robolectric.buildActivity(FileActivity.class, shadowOf(cloud).getNextStartedActivity())
                .setup().get();
        // Runs the work FileActivity posted while starting up, such as starting the player or
        // editor and finishing, so callers can check it straight away.
        ShadowLooper.idleMainLooper();
        return file;
    }

    /** Picks a colour of the colour picker that shows. */
    private static void chooseColour() {
        ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(3).performClick();
    }

    private static int[] pixels(Bitmap bitmap) {
        // The array holds one int per pixel, width times height, so a 48 by 64 bitmap gives 3072
        // entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Passing width as the stride packs the rows one after another, so two arrays are equal
        // only when every pixel is equal.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
