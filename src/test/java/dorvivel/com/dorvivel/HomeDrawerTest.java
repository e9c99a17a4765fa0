/*
 * Drives MainActivity, built from an intent shaped like Login's, for a user signed in through
 * SignedIn or BackEnd. It works the drawer through the navigation menu's performIdentifierAction.
 * Dialogs are read through ShadowDialog.getLatestDialog, so each step sees whichever dialog the
 * last action opened. Started activities are taken from the shadow's queue and built by hand.
 * Background work is awaited with Wait.until, polling either the back end or the UI. One test
 * captures AsyncTask work with ShadowPausedAsyncTask so it can check the state before that work
 * runs.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.device.Device;

/** The home screen's profile picture and its drawer's SIM card name, problem report and review. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /** The drawer's "change profile picture" picks one of the phone's pictures, shows it and uploads it. */
    @Test
    public void theDrawerChangesTheProfilePicture() throws Exception {
        String username = user("picker");
        // Puts a picture on the device so the picker has one to show at grid position 0.
        Device.addPicture("me.jpg");
        // The controller is kept so the home screen can later be paused and resumed, as on
        // returning from the picker.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, login()).setup();
        MainActivity home = controller.get();

        menu(home, R.id.menu_change_profile_picture);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.activity_file_picker_grid_view);
        // Builds the grid's first cell and clicks its image, as a tap would; the picker then
        // finishes.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_picker_item_image_view).performClick();
        assertTrue(picker.isFinishing());
        // The picker was built apart from the home screen, so the return to it is driven by hand
        // through pause and resume.
        controller.pause().resume();

        // Polls the file vault's check endpoint for this user until it answers success.
        Wait.until("the upload", () -> BackEnd.post("https://cloud.filevault.example/check_user_profile_image.php",
                "username", username).equals("success"));
        // The stored path is the app's own copy of the picture, not the picked file.
        assertEquals(photo(), application.getSharedPreferences("profile", 0).getString("picture", null));
        // The upload leaves no tasks.txt in the app's files directory.
        assertFalse(new File("data/data/" + application.getPackageName() + "/files/tasks.txt").exists());
    }

    /**
     * With no picture yet, a tap on the profile offers the gallery; the picked picture is shown, and copied and
     * uploaded off the main thread, and a second tap warns it is set; a cancelled pick says the picture could not be
     * had.
     */
    @Test
    public void theGalleryGivesAFirstProfilePicture() throws Exception {
        String username = user("gallery");
        File picture = Device.addPicture("first.jpg");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        View profile = home.findViewById(R.id.profile_main);

        profile.performClick();
        // With no picture set, the tap opens a dialog whose okay button leads to the gallery's
        // pick action.
        ShadowDialog.getLatestDialog().findViewById(R.id.first_dialog_okay).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick with no data must toast the picture error and set nothing.
        shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(application.getString(R.string.picture_error), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_text)).getText().toString());

        profile.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.first_dialog_okay).performClick();
        // Removes any earlier copy, so the check below shows the copy is not made on the main
        // thread.
        new File(photo()).delete();
        List<Runnable> background = new ArrayList<>();
        // Collects AsyncTask work in a list instead of running it, so the state right after the
        // result arrives can be checked before any copying.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(media(picture)));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Right after the result, profile_photo.jpg does not exist yet.
        assertFalse(new File(photo()).exists());
        // Runs the captured tasks on the real thread pool, off the main thread; the success dialog
        // follows.
        background.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertEquals(application.getString(R.string.success_message_for_upload_photo), dialogText());
        Wait.until("the upload", () -> BackEnd.post("https://cloud.filevault.example/check_user_profile_image.php",
                "username", username).equals("success"));
        assertEquals(photo(), application.getSharedPreferences("profile", 0).getString("picture", null));
        profile.performClick();
        // Once a picture is set, the same tap shows the warning instead of offering the gallery.
        assertEquals(application.getString(R.string.warning_message_for_upload_photo), dialogText());
    }

    /** A tap on the picture shows it whole (ImageActivity); each long press turns it a quarter. */
    @Test
    public void theProfilePictureOpensAndTurns() throws Exception {
        user("view");
        File picture = Device.addPicture("view.jpg");
        // A stored picture path makes a tap open the viewer instead of the gallery dialog.
        application.getSharedPreferences("profile", 0).edit().putString("picture", picture.getPath()).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        View profile = home.findViewById(R.id.profile_main);

        profile.performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(picture.getPath(), view.getStringExtra("profile_picture_path"));
        // The fifth press goes from 360 to 90: the angle wraps once a full turn is reached rather
        // than growing to 450.
        for (float turned : new float[]{90, 180, 270, 360, 90}) {
            profile.performLongClick();
            // Advances the main looper one second so the turn has completed before the angle is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(turned, profile.getRotation(), 0.1f);
        }
    }

    /** The drawer's "name the SIM card" names it on the back end. */
    @Test
    public void theDrawerNamesTheSimCard() throws Exception {
        // The SIM is created before the user, so its iccid is the one the name is stored under.
        String iccid = BackEnd.sim(application);
        user("sim");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login()).setup().get();

        menu(home, R.id.menu_name_sim_card);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Opened from the drawer, the dialog can be cancelled, unlike the prompt in the next test.
        assertTrue(dialog.findViewById(R.id.sim_card_dialog_cancel).isEnabled());
        ((EditText) dialog.findViewById(R.id.sim_card_dialog_name)).setText("Work phone");
        dialog.findViewById(R.id.sim_card_dialog_okay).performClick();

        assertFalse(dialog.isShowing());
        // Reads the name back from the back end, polling because the save completes after the
        // click returns.
        Wait.until("the name", () -> BackEnd.post("https://backend.example/standin/sim_card_name", "iccid", iccid)
                .equals("Work phone"));
    }

    /** The home screen's second opening asks for the SIM card's name, with no way around it; others don't. */
    @Test
    public void theSecondOpeningAsksForTheSimCardsName() throws Exception {
        user("second");
        Robolectric.buildActivity(MainActivity.class, login()).setup();
        // The first opening shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        Robolectric.buildActivity(MainActivity.class, login()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The second opening's prompt can be neither cancelled nor skipped with its cancel button.
        assertFalse(dialog.findViewById(R.id.sim_card_dialog_cancel).isEnabled());

        dialog.dismiss();
        Robolectric.buildActivity(MainActivity.class, login()).setup();
        // After the prompt is dismissed, a third opening raises no new dialog: the latest one is
        // still the dismissed prompt.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /** A report needs its title, body and the code shown; it opens the client's ticket with its priority. */
    @Test
    public void reportingAProblemOpensATicket() throws Exception {
        // Signs in through BackEnd rather than SignedIn, so the client_id used for the ticket
        // look-up belongs to an account the back end knows.
        BackEnd.account(BackEnd.sim(application), "Ticket", 0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup().get();

        menu(home, R.id.menu_report_problem);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.problem_dialog_title);
        EditText body = dialog.findViewById(R.id.problem_dialog_body);
        EditText code = dialog.findViewById(R.id.problem_dialog_verification);
        View report = dialog.findViewById(R.id.problem_dialog_report);
        // The code the dialog shows; the test types it in later to pass the check.
        String shown = ((TextView) dialog.findViewById(R.id.problem_dialog_verification_code)).getText().toString();
        ((Spinner) dialog.findViewById(R.id.problem_dialog_spinner)).setSelection(3);
        title.setText("Backup stops");
        body.setText("It stops at half way");
        code.setText("000000");
        assertFalse(report.isEnabled());
        // A wrong code keeps the report button disabled and puts the label's message on the code
        // field as its error.
        assertEquals(application.getString(R.string.wrong_verification_code_label), code.getError().toString());
        code.setText(shown);
        assertTrue(report.isEnabled());
        title.setText("");
        // Emptying the title disables the button again, so the fields are checked again on every
        // edit.
        assertFalse(report.isEnabled());
        title.setText("Backup stops");
        assertTrue(report.isEnabled());

        report.performClick();
        Wait.until("the answer", () -> application.getString(R.string.report_sent_label)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The tickets the back end holds for this client, as a JSON array.
        JSONArray tickets = new JSONArray(BackEnd.post("https://backend.example/standin/tickets", "clientId",
                application.getSharedPreferences("myPrefs", 0).getString("client_id", "")));
        assertEquals(1, tickets.length());
        JSONObject ticket = tickets.getJSONObject(0);
        assertEquals("Backup stops", ticket.getString("title"));
        assertEquals("It stops at half way", ticket.getString("body"));
        assertEquals("High", ticket.getString("priority"));
    }

    /** A report answered with a page that is not JSON, such as a gateway's error page, shows the error. */
    @Test
    public void aReportAnsweredWithAnErrorPageShowsTheError() {
        // Calls the task's onPostExecute directly with an HTML body, skipping any request, so only
        // the handling of an answer that is not JSON is tested.
        new TicketActivity(application, "1").new Ticket(application)
                .onPostExecute("<html><body>502 Bad Gateway</body></html>");

        assertEquals(application.getString(R.string.something_went_wrong_error), ShadowToast.getTextOfLatestToast());
    }

    /** A new review posts; the dialog opened again shows it, read-only. */
    @Test
    public void aReviewPostsThenShowsReadOnly() throws Exception {
        user("review");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login()).setup().get();

        Dialog dialog = review(home);
        View post = dialog.findViewById(R.id.review_dialog_post);
        // The post button stays disabled until the title, the text and the rating are filled.
        assertFalse(post.isEnabled());
        ((EditText) dialog.findViewById(R.id.review_dialog_title)).setText("Safe & sound");
        ((EditText) dialog.findViewById(R.id.review_dialog_review)).setText("Backs up all 3 phones");
        ((AppCompatRatingBar) dialog.findViewById(R.id.review_dialog_rating_bar)).setRating(4);
        post.performClick();
        // The dialog closing is taken as the sign that the review was posted.
        Wait.until("the post", () -> !dialog.isShowing());

        Dialog again = review(home);
        EditText title = again.findViewById(R.id.review_dialog_title);
        // The reopened dialog looks up the earlier review; the title turning read-only shows the
        // look-up has finished.
        Wait.until("the review", () -> !title.isEnabled());
        assertEquals("Safe & sound", title.getText().toString());
        assertEquals("Backs up all 3 phones",
                ((EditText) again.findViewById(R.id.review_dialog_review)).getText().toString());
        assertEquals(4, ((AppCompatRatingBar) again.findViewById(R.id.review_dialog_rating_bar)).getRating(), 0.1f);
        assertFalse(again.findViewById(R.id.review_dialog_post).isEnabled());
    }

    /** A review without stars posts nothing: the dialog stays, and opens editable again. */
    @Test
    public void aReviewNeedsStars() throws Exception {
        user("stars");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login()).setup().get();

        Dialog dialog = review(home);
        ((EditText) dialog.findViewById(R.id.review_dialog_title)).setText("No stars");
        ((EditText) dialog.findViewById(R.id.review_dialog_review)).setText("Not yet");
        dialog.findViewById(R.id.review_dialog_post).performClick();
        // Two seconds of looper time for any request to run; the dialog still showing means
        // nothing was posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        Dialog again = review(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the same wait, the title is still editable, so no review was stored.
        assertTrue(again.findViewById(R.id.review_dialog_title).isEnabled());
    }

    /** Signs a user in (SignedIn); returns the name. */
    private String user(String name) throws Exception {
        SignedIn.user(application, name);
        // SignedIn leaves the username in the app's preferences.
        return application.getSharedPreferences("myPrefs", 0).getString("username", null);
    }

    /** The home screen's intent as Login sends it. */
    private Intent login() {
        // The extras Login passes, with cloud_user_id taken from the preferences SignedIn filled.
        return new Intent(application, MainActivity.class).putExtra("expired", "false").putExtra("status", "active")
                .putExtra("total_size", 0f)
                .putExtra("cloud_user_id", application.getSharedPreferences("myPrefs", 0).getString("cloud_user_id", ""));
    }

    /**
     * Invokes a drawer item as if it were tapped, without opening the drawer.
     */
    private static void menu(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.activity_main_navigation_view)).getMenu()
                .performIdentifierAction(item, 0);
    }

    /** Opens the review dialog and lets its look-up of an earlier review run. */
    private static Dialog review(MainActivity home) throws Exception {
        // Remembers the dialog shown before, so the checks below prove the menu opened a new one.
        Dialog shown = ShadowDialog.getLatestDialog();
        menu(home, R.id.menu_review);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog != shown);
        return dialog;
    }

    /** The app's copy of the profile picture, which it uploads. */
    private String photo() {
        // A relative path, made absolute against the working directory.
        return new File("data/data/" + application.getPackageName() + "/files/profile_photo.jpg").getAbsolutePath();
    }

    /** The media store's URI of a picture. */
    private Uri media(File picture) {
        // Finds the picture's media store row by its file path and builds the content URI from the
        // row's _ID, as a gallery result would carry it.
        try (Cursor row = application.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                new String[]{picture.getAbsolutePath()}, null)) {
            // Fails if the media store has no row for the picture.
            assertTrue(row.moveToFirst());
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        }
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.first_dialog_message)).getText().toString();
    }
}
