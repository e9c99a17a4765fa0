/*
 * Checks each action of a grid tile's long-press menu against all three places a file lives: the
 * phone's mirror and database, the back end's records, and S3. The tests pick menu items by
 * position: 1 deletes, 2 shares, 3 opens the edit dialog, 4 zips and 5 renames. Destructive items
 * also need the dialog's positive button. Most actions finish the CloudActivity so that it
 * reloads, and the tests wait for that before asserting. Server-side results are polled where they
 * can land after the reload. Two tests plant a namesake notes.txt in Work to prove an action
 * touches only the file it was given.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.device.Device;

/** A grid tile's long-press menu: delete, share, add a subfolder (CloudBrowseTest), zip, rename, edit. */
@RunWith(RobolectricTestRunner.class)
public class CloudTileMenuTest {

    /**
     * The Context for every fixture call, and the owner of the files database and myPrefs that the
     * app reads.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The id SignedIn gives back; the zip tests parse it into the user-details row that unlocks
     * zipping.
     */
    private String userId;
    /**
     * The back end's records of the two uploaded files; their localFilePath, id and folderId are
     * the values the tests check against.
     */
    private JSONObject notes, plan;
    private CloudActivity cloud;

    /**
     * The server knows a folder Work with plan.txt and a subfolder Drafts, and notes.txt at the root; the root is
     * open, synced.
     */
    @Before
    public void setUp() throws Exception {
        Device.setUp(application);
        userId = SignedIn.user(application, "tiles");
        CloudFixture.clearMirror(application);
        // Drafts is added after Work because it names Work as its parent.
        CloudFixture.addFolder(application, "Work", "Root Folder");
        CloudFixture.addFolder(application, "Drafts", "Work");
        notes = CloudFixture.upload(application, "", "notes.txt", "root notes");
        plan = CloudFixture.upload(application, "Work", "plan.txt", "the plan");
        // Uploads come before opening, so the sync this starts brings every one of them into the
        // grid and the mirror.
        cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
    }

    @Test
    public void aFileIsDeletedHereOnTheServerAndInS3() throws Exception {
        // The first item, once confirmed, removes the file from the phone, the back end and S3
        // together.
        menu("notes.txt", 1);
        confirm();

        // The activity finishes itself to reload after an action, so waiting for that means the
        // local work is done.
        Wait.until("the reload", cloud::isFinishing);
        assertFalse(CloudFixture.mirror(application, "notes.txt").exists());
        assertNull(CloudFixture.serverFile(application, "notes.txt"));
        assertNull(CloudFixture.s3Object(application, notes.getString("localFilePath")));
    }

    @Test
    public void aFileIsDeletedButNotItsNamesakeInAnotherFolder() throws Exception {
        namesakeInWork();
        CloudFixture.tile(cloud, "Work").performClick();
        // Inside Work, the tile named notes.txt is the Work copy, not the root one.
        cloud = CloudFixture.open(shadowOf(cloud).getNextStartedActivity());

        menu("notes.txt", 1);
        confirm();

        Wait.until("the reload", cloud::isFinishing);
        assertFalse(CloudFixture.mirror(application, "Work/notes.txt").exists());
        assertTrue(CloudFixture.mirror(application, "notes.txt").exists());
        // Of the three files the server knew (root notes, plan and Work's notes), only the deleted
        // one may go, which leaves 2.
        Wait.until("the server's delete", () -> CloudFixture.serverFiles(application).length() == 2);
        // The notes.txt still on the server must be the root one, matched by its id.
        assertEquals(notes.getInt("id"), CloudFixture.serverFile(application, "notes.txt").getInt("id"));
        // The phone's file table must also keep exactly one notes.txt row, the root one.
        assertEquals(Arrays.asList(notes.getString("id")), fileIds("notes.txt"));
    }

    @Test
    public void anEditRenamesTheFileButNotItsNamesakeInAnotherFolder() throws Exception {
        JSONObject workNotes = namesakeInWork();

        // The name is typed without an extension; the next lines expect minutes.txt, so the edit
        // keeps the old extension.
        edit("notes.txt", "minutes", "Documents");

        Wait.until("the reload", cloud::isFinishing);
        assertTrue(CloudFixture.mirror(application, "Documents/minutes.txt").exists());
        // The server's record may land after the reload, so the test polls for it.
        Wait.until("the server's record", () -> CloudFixture.serverFile(application, "minutes.txt") != null);
        assertEquals(notes.getInt("id"), CloudFixture.serverFile(application, "minutes.txt").getInt("id"));
        // The Work notes.txt keeps its name and id, so the rename matched the file by more than
        // its name.
        assertEquals(workNotes.getInt("id"), CloudFixture.serverFile(application, "notes.txt").getInt("id"));
    }

    @Test
    public void aFolderIsDeletedWithItsFilesButNotAMainFolder() throws Exception {
        // Gallery is a main folder, so delete only shows a toast and leaves it in the mirror.
        menu("Gallery", 1);
        confirm();
        assertEquals("Main Folders can't be deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(CloudFixture.mirror(application, "Gallery").exists());

        // Puts a file into the Drafts subfolder, so Work's delete has to remove a tree with
        // content below it.
        Files.write(CloudFixture.mirror(application, "Work/Drafts/draft.txt").toPath(), new byte[1]);
        menu("Work", 1);
        confirm();

        Wait.until("the reload", cloud::isFinishing);
        assertFalse(CloudFixture.mirror(application, "Work").exists());
        // The back end lists folders quoted, as in 'Work', so the quotes keep a name such as
        // Workshop from matching.
        assertFalse(CloudFixture.folders(application).contains("'Work'"));
        assertFalse(CloudFixture.localFolders(application).contains("Work/Drafts"));
        assertNull(CloudFixture.serverFile(application, "plan.txt"));
        assertNull(CloudFixture.s3Object(application, plan.getString("localFilePath")));
    }

    @Test
    public void aFileIsSharedFromDownloadAndAFolderByItsLink() throws Exception {
        // The second item shares a file as a content stream.
        menu("notes.txt", 2);
        Intent file = shadowOf(cloud).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, file.getAction());
        Uri shared = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver proves the shared Uri serves the file's bytes.
        assertEquals("root notes", new String(application.getContentResolver().openInputStream(shared).readAllBytes(),
                StandardCharsets.UTF_8));

        menu("Work", 2);
        Intent folder = shadowOf(cloud).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A folder is shared as a link made from the folder's id and its name; a folderId of 7
        // would give .../folder/7/Work.
        assertEquals("https://cloud.cloudbox.example/folder/" + plan.getInt("folderId") + "/Work",
                folder.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFolderIsRenamedButNotAMainFolder() throws Exception {
        // Documents is a main folder, so the rename only shows a toast.
        rename("Documents", "Papers");
        assertEquals(application.getString(R.string.main_folders_cannot_be_renamed_label),
                ShadowToast.getTextOfLatestToast());

        rename("Work", "Office");

        Wait.until("the reload", cloud::isFinishing);
        assertTrue(CloudFixture.mirror(application, "Office/plan.txt").exists());
        String folders = CloudFixture.folders(application);
        assertTrue(folders.contains("'Office'/") && !folders.contains("'Work'"));
        // The phone's folder table must rename the subfolder's path along with the folder,
        // Work/Drafts becoming Office/Drafts.
        assertTrue(CloudFixture.localFolders(application).containsAll(Arrays.asList("Office", "Office/Drafts")));
        assertFalse(CloudFixture.localFolders(application).contains("Work"));
        // Moving the folder also updates the folder name in the back end's records of its files.
        assertEquals("Office", CloudFixture.serverFile(application, "plan.txt").getString("folderName"));
    }

    @Test
    public void onlyAPaidAccountZipsAFolderIntoDownload() throws Exception {
        // Without the user-details row the account counts as unpaid, so zip only shows a toast and
        // writes nothing.
        menu("Work", 4);
        assertEquals(application.getString(R.string.available_on_purchase_label), ShadowToast.getTextOfLatestToast());
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/Cloudbox_Work.zip");
        assertFalse(zip.exists());

        // Records this user's details in the phone's UserDetails table; from here on the test
        // expects zipping to work.
        new UserDetails(application).insertUserDetails(1, Integer.parseInt(userId), "tiles", "secret", "2000", 1);
        // Adds an empty subfolder, so the zip below must still hold plan.txt as its only entry.
        CloudFixture.mirror(application, "Work/Drafts").mkdirs();
        menu("Work", 4);

        String saved = String.format(application.getString(R.string.zip_file_saved_label), zip.getName(), "Downloads");
        // Zipping runs in the background, so the test waits for the saved toast, which carries the
        // zip's name and the Downloads folder.
        Wait.until("the zip", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("plan.txt", entry.getName());
            assertEquals("the plan", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertNull(in.getNextEntry());
        }
    }

    @Test
    public void aFolderGoneFromThePhoneIsNotZipped() throws Exception {
        new UserDetails(application).insertUserDetails(1, Integer.parseInt(userId), "tiles", "secret", "2000", 1);
        // The deletes go from the innermost file outwards, because File.delete removes a directory
        // only when it is empty.
        CloudFixture.mirror(application, "Work/plan.txt").delete();
        CloudFixture.mirror(application, "Work/Drafts").delete();
        CloudFixture.mirror(application, "Work").delete();

        menu("Work", 4);

        String empty = application.getString(R.string.empty_folder_label);
        // With no folder on the phone, zip must answer with the empty-folder toast and leave no
        // archive behind.
        Wait.until("the answer", () -> empty.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/Cloudbox_Work.zip").exists());
    }

    @Test
    public void anUnchangedFileEditKeepsTheFileAndAnEditRenamesAndMovesIt() throws Exception {
        CloudFixture.tile(cloud, "Work").performClick();
        cloud = CloudFixture.open(shadowOf(cloud).getNextStartedActivity());
        // Saving with the same name and folder must leave the file and its content as they were.
        edit("plan.txt", "plan.txt", "Work");
        Wait.until("the reload", cloud::isFinishing);
        assertEquals("the plan", CloudFixture.read(application, "Work/plan.txt"));

        // The finished activity started its reload, so this opens and syncs that new CloudActivity
        // before the second edit.
        cloud = CloudFixture.open(shadowOf(cloud).getNextStartedActivity());
        edit("plan.txt", "goals", "Documents");

        Wait.until("the reload", cloud::isFinishing);
        assertEquals("the plan", CloudFixture.read(application, "Documents/goals.txt"));
        assertFalse(CloudFixture.mirror(application, "Work/plan.txt").exists());
        Wait.until("the server's record", () -> CloudFixture.serverFile(application, "goals.txt") != null);
        assertEquals("Documents", CloudFixture.serverFile(application, "goals.txt").getString("folderName"));
        // The S3 object stays under its first key, so a rename and a move change only the records,
        // not the object.
        assertArrayEquals("the plan".getBytes(StandardCharsets.UTF_8),
                CloudFixture.s3Object(application, plan.getString("localFilePath")));
    }

    @Test
    public void anEditWhoseCopyFailsKeepsTheFile() throws Exception {
        CloudFixture.tile(cloud, "Work").performClick();
        cloud = CloudFixture.open(shadowOf(cloud).getNextStartedActivity());

        // A name containing a slash, whose copy the test expects to fail; the file must then stay
        // where it was, content and all.
        edit("plan.txt", "2024/plan", "Work");

        Wait.until("the reload", cloud::isFinishing);
        assertEquals("the plan", CloudFixture.read(application, "Work/plan.txt"));
    }

    /** The server gets a second notes.txt, in Work; the phone is as newly installed and the root open, synced. */
    private JSONObject namesakeInWork() throws Exception {
        JSONObject workNotes = CloudFixture.upload(application, "Work", "notes.txt", "work notes");
        // The mirror and the files database are both wiped, so the next sync rebuilds them from
        // the server, namesake included.
        CloudFixture.clearMirror(application);
        application.deleteDatabase("files");
        cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        return workNotes;
    }

    /** The fileId of each row of the phone's file table with that name. */
    private List<String> fileIds(String name) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase database = application.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        // The query is bound as a parameter, so any name can be looked up without being spliced
        // into the SQL.
        try (Cursor rows = database.rawQuery("SELECT fileId FROM file WHERE originalFilename=?", new String[]{name})) {
            while (rows.moveToNext()) {
                ids.add(rows.getString(0));
            }
        }
        database.close();
        return ids;
    }

    /** Long-presses the tile and picks the menu's option. */
    private void menu(String tile, int option) throws Exception {
        // A long press opens the menu as an item list; idling afterwards runs whatever the chosen
        // item posted, such as a dialog or a toast.
        CloudFixture.tile(cloud, tile).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog; the menu helper must have opened it
        // first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void rename(String folder, String name) throws Exception {
        menu(folder, 5);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        confirm();
    }

    /** Edits the file's name and folder in the tile's dialog. */
    private void edit(String file, String name, String folder) throws Exception {
        menu(file, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_file_filename)).setText(name);
        Spinner folders = dialog.findViewById(R.id.dialog_file_parent_folder);
        List<String> names = new ArrayList<>();
        // The spinner's labels are read out so that the test picks the folder by name rather than
        // by position.
        for (int i = 0; i < folders.getCount(); i++) {
            names.add(String.valueOf(folders.getItemAtPosition(i)));
        }
        folders.setSelection(names.indexOf(folder));
        // Idling delivers the spinner's posted selection callback before Update is pressed.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.dialog_file_update).performClick();
    }
}
