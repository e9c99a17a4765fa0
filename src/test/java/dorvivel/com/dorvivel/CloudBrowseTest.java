/*
 * Robolectric tests open CloudActivity with plain intents and check how it mirrors the cloud
 * storage. CloudFixture seeds folders and uploads on the server, opens activities and reads the
 * local mirror, which setUp clears so that each test's first sync starts empty. The tests follow
 * the first sync into the grid and a subfolder, a pull-to-refresh that adds and removes files, a
 * download retried by the next sync, and search. They also cover files with no extension and
 * folders added from the drawer and from a tile's long-press menu. Started intents are read in
 * order through opened(), and the grid is summarised by tiles().
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.device.Device;

/** Browsing the cloud from CloudActivity as the home screen opens it: the sync, the grids, search, new folders. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowseTest {

    /**
     * Robolectric's application, whose preferences the activity reads, so changes made here reach
     * it.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Device first, then sign-in, then an empty mirror, so the sync that open() triggers
        // downloads everything again.
        Device.setUp(application);
        SignedIn.user(application, "browse");
        CloudFixture.clearMirror(application);
    }

    @Test
    public void anEmptyRootIsFilledFromTheServerAndAFolderOpensItsGrid() throws Exception {
        // Top-level folders name "Root Folder" as their parent; Taxes goes inside Work.
        CloudFixture.addFolder(application, "Work", "Root Folder");
        CloudFixture.addFolder(application, "Taxes", "Work");
        // An empty folder path uploads to the root.
        CloudFixture.upload(application, "", "notes.txt", "root notes");
        CloudFixture.upload(application, "Taxes", "2023.pdf", "tax return");

        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        assertEquals("root notes", CloudFixture.read(application, "notes.txt"));
        // The mirror rebuilds the nested Work/Taxes path from the server's folder chain.
        assertEquals("tax return", CloudFixture.read(application, "Work/Taxes/2023.pdf"));
        // Sorted tile summaries: Camera, Documents and Gallery appear empty without being created
        // here, and Work counts as a full folder because it holds Taxes.
        assertEquals(Arrays.asList("Camera empty", "Documents empty", "Gallery empty", "Work folder",
                "notes.txt file"), tiles(cloud));
        // "root notes" has 10 characters, hence 10.00 Bytes; only the root's own file is counted,
        // not the file inside Taxes.
        assertTrue(CloudFixture.shows(cloud, "Root Folder: 1 files, 10.00 Bytes"));
        // The floating menu shows at the root and is invisible inside a subfolder.
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.activity_cloud_floating_action_menu).getVisibility());

        CloudFixture.tile(cloud, "Work").performClick();
        // Opening a folder starts a new CloudActivity; open() builds it from that intent.
        CloudActivity work = CloudFixture.open(shadowOf(cloud).getNextStartedActivity());
        assertEquals(Collections.singletonList("Taxes folder"), tiles(work));
        assertTrue(CloudFixture.shows(work, "Upload to Work"));
        assertEquals(View.INVISIBLE, work.findViewById(R.id.activity_cloud_floating_action_menu).getVisibility());
    }

    @Test
    public void aRefreshDownloadsNewFilesAndRemovesFilesDeletedElsewhere() throws Exception {
        // The upload answers with JSON whose "id" is used for the deletion below.
        JSONObject notes = CloudFixture.upload(application, "", "notes.txt", "root notes");
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        assertTrue(CloudFixture.mirror(application, "notes.txt").exists());
        // The deletion and the new upload both happen after the first sync, so only the refresh
        // can notice them.
        BackEnd.post("https://cloud.cloudbox.example/delete_file.php", "fileId", notes.getString("id"));
        CloudFixture.upload(application, "Documents", "todo.txt", "buy milk");

        pull(cloud);

        // The refresh ends by finishing this activity; the intent read at the end shows it reopens
        // CloudActivity.
        Wait.until("the restart", cloud::isFinishing);
        assertEquals("buy milk", CloudFixture.read(application, "Documents/todo.txt"));
        assertFalse(CloudFixture.mirror(application, "notes.txt").exists());
        assertEquals(CloudActivity.class.getName(), opened(cloud).getComponent().getClassName());
    }

    @Test
    public void aFileWhoseDownloadFailedIsDownloadedByTheNextSync() throws Exception {
        CloudFixture.upload(application, "", "notes.txt", "root notes");
        // The real bucket is saved so it can be put back; with an unknown bucket the first sync's
        // download fails.
        String bucket = application.getSharedPreferences("myPrefs", 0).getString("s3_bucket", "");
        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", "missing-bucket").commit();
        CloudFixture.open(new Intent(application, CloudActivity.class));
        assertFalse(CloudFixture.mirror(application, "notes.txt").exists());

        application.getSharedPreferences("myPrefs", 0).edit().putString("s3_bucket", bucket).commit();
        // The real bucket is restored and a new activity is pulled, so this sync must download
        // what the failed one missed.
        pull(CloudFixture.open(new Intent(application, CloudActivity.class)));
        Wait.until("the download", () -> CloudFixture.mirror(application, "notes.txt").exists());
        assertEquals("root notes", CloudFixture.read(application, "notes.txt"));
    }

    @Test
    public void searchOpensTheOnlyHitListsSeveralAndSaysWhenThereIsNone() throws Exception {
        // The files are created directly in the mirror and never uploaded, so search finds them
        // locally.
        CloudFixture.mirror(application, "Work").mkdirs();
        for (String name : new String[]{"Work/report.pdf", "Work/Report-2.txt", "notes.txt"}) {
            CloudFixture.mirror(application, name).createNewFile();
        }
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        search(cloud, "notes");
        // A single hit opens straight away; the "object" extra is JSON describing the file.
        assertEquals("notes.txt", new JSONObject(opened(cloud).getStringExtra("object")).getString("name"));

        // The mixed-case query matches both report files, so a list dialog appears instead of an
        // opened file.
        search(cloud, "rEport");
        ListView hits = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            names.add(String.valueOf(hits.getAdapter().getItem(i)));
        }
        // The row is clicked by its index in the name list, since the dialog's order isn't fixed.
        hits.performItemClick(null, names.indexOf("report.pdf"), 0);
        Intent report = opened(cloud);
        assertEquals(FileActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(CloudFixture.mirror(application, "Work/report.pdf").getAbsolutePath(),
                new JSONObject(report.getStringExtra("object")).getString("path"));
        // Sorted before comparing: exactly the two report files match, and notes.txt doesn't.
        Collections.sort(names);
        assertEquals(Arrays.asList("Report-2.txt", "report.pdf"), names);

        search(cloud, "budget");
        // No match leaves a message on screen rather than an empty dialog.
        assertTrue(CloudFixture.shows(cloud, application.getString(R.string.none_search_results_label)));
    }

    @Test
    public void aFileWithoutAnExtensionIsShownAfterTheSyncAndOnReopeningAndIsFound() throws Exception {
        // A name with no dot, so the file has no extension.
        CloudFixture.upload(application, "", "README", "read me");

        CloudActivity synced = CloudFixture.open(new Intent(application, CloudActivity.class));
        assertTrue(tiles(synced).contains("README file"));
        // A second activity must still show the file after the first sync has stored it locally.
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        assertTrue(tiles(cloud).contains("README file"));

        search(cloud, "readme");
        JSONObject found = new JSONObject(opened(cloud).getStringExtra("object"));
        assertEquals("README", found.getString("name"));
        // The missing extension is stored as an empty string, not left out.
        assertEquals("", found.getString("extension"));
    }

    @Test
    public void aFolderAndASubfolderAreAddedOnceEach() throws Exception {
        CloudActivity cloud = CloudFixture.open(new Intent(application, CloudActivity.class));

        addFolderFromTheDrawer(cloud, "Projects");
        // Polls until the server's answer shows up as a toast that starts with "Folder".
        Wait.until("the server's answer",
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Folder"));
        assertEquals("Folder Projects added", ShadowToast.getTextOfLatestToast());
        // The server lists a top-level folder as its name in quotes followed by a slash.
        assertTrue(CloudFixture.folders(application).contains("'Projects'/"));
        // Adding a folder starts a new CloudActivity, which must show the folder as an empty tile.
        CloudActivity root = CloudFixture.open(opened(cloud));
        assertTrue(tiles(root).contains("Projects empty"));

        // Gallery is already a folder, so adding it again is refused with a message.
        addFolderFromTheDrawer(root, "Gallery");
        assertTrue(CloudFixture.shows(root, application.getString(R.string.folder_already_exists_label)));

        CloudFixture.tile(root, "Projects").performLongClick();
        // The fourth item of the long-press menu, which the next steps show asks for a subfolder
        // name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Drafts");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server joins parent and child with '~'; the wait also gives the mirror time to
        // create Projects/Drafts.
        Wait.until("the subfolder on the server", () ->
                CloudFixture.folders(application).contains("'Projects~Drafts'/"));
        assertTrue(CloudFixture.mirror(application, "Projects/Drafts").isDirectory());
        assertEquals(CloudActivity.class.getName(), opened(root).getComponent().getClassName());
    }

    private static void addFolderFromTheDrawer(CloudActivity cloud, String name) {
        NavigationView drawer = cloud.findViewById(R.id.activity_cloud_navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_storage_add_folder, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.first_dialog_edit)).setText(name);
        dialog.findViewById(R.id.first_dialog_okay).performClick();
        // Runs the work the okay button posted to the main looper before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static void search(CloudActivity cloud, String text) {
        ((EditText) cloud.findViewById(R.id.activity_cloud_search_field)).setText(text);
        cloud.findViewById(R.id.activity_cloud_search_button).performClick();
        // Idling runs the search, so its dialog, message or started intent is ready to read.
        ShadowLooper.idleMainLooper();
    }

    private static Intent opened(CloudActivity cloud) {
        // Removes and returns the oldest intent not read yet, or null when none was started.
        return shadowOf(cloud).getNextStartedActivity();
    }

    /** Each tile of the grid, sorted: its name and its icon (an empty folder, a folder, a file). */
    private static List<String> tiles(CloudActivity cloud) throws Exception {
        List<String> tiles = new ArrayList<>();
        GridView grid = cloud.findViewById(R.id.activity_cloud_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ViewGroup tile = (ViewGroup) grid.getAdapter().getView(i, null, grid);
            int icon = shadowOf(((ImageView) tile.getChildAt(0)).getDrawable()).getCreatedFromResId();
            tiles.add(((JSONObject) tile.getTag()).getString("name") + " "
                    + (icon == R.drawable.folder_fm_grid ? "empty" : icon == R.drawable.folder_full_fm_grid ? "folder"
                    : icon == R.drawable.unknown_file_icon ? "file" : String.valueOf(icon)));
        }
        // Sorting makes the comparisons independent of the adapter's order.
        Collections.sort(tiles);
        return tiles;
    }

    /** Pulls the grid down, as the user does to sync. */
    private static void pull(CloudActivity cloud) throws Exception {
        // Reads the layout's private mListener field through reflection and calls onRefresh
        // directly, which runs the sync without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(cloud.findViewById(
                R.id.activity_cloud_swipe_refresh_layout))).onRefresh();
    }
}
