/*
 * Tests that each restore screen reached from the hub writes the uploaded files back to device
 * storage with their bytes intact. Each test seeds a Restores user with objects under a folder
 * prefix, ticks one checkbox on the hub, runs the screen that choice starts, then checks the files
 * on disk, the amount counted as downloaded and the closing message. The amounts differ by kind:
 * photos and documents count whole kilobytes per file, and WhatsApp databases count bytes.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import standin.device.Device;

/** The restores of files (photos, documents, WhatsApp's databases) from what their backup screens uploaded. */
@RunWith(RobolectricTestRunner.class)
public class RestoreFilesTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The expected folders below are all resolved against this directory, so their paths follow
     * wherever the runner places external storage.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        // Runs before each test and before any Restores user is built, so every test starts from
        // the device state Device sets up.
        Device.setUp(application);
    }

    /** Photos are downloaded under their names into DCIM/DorvivelRestoredPhotos and shown to the gallery. */
    @Test
    public void photosAreDownloadedAndScanned() throws Exception {
        Restores user = new Restores(application, "photos");
        user.put("Photos/beach.jpg", bytes("beach", 3000));
        user.put("Photos/party.jpg", bytes("party", 2200));

        // choose ticks the given checkbox on the hub and returns an intent; run runs that intent
        // and returns the one whose message the last assert reads.
        Intent back = Restores.run(Restores.choose(user.hub(), R.id.checkbox_photos));

        File folder = new File(storage, "DCIM/DorvivelRestoredPhotos");
        assertArrayEquals(bytes("beach", 3000), Files.readAllBytes(new File(folder, "beach.jpg").toPath()));
        assertArrayEquals(bytes("party", 2200), Files.readAllBytes(new File(folder, "party.jpg").toPath()));
        // The scanner may get the paths in any order, so they are sorted in a TreeSet and then
        // compared with both expected paths in name order.
        assertEquals("[" + folder + "/beach.jpg, " + folder + "/party.jpg]",
                new TreeSet<>(ShadowMediaScannerConnection.getSavedPaths()).toString());
        // Whole kilobytes per file with the remainder dropped: 3000 / 1024 gives 2 and 2200 / 1024
        // gives 2, so 4 in all.
        assertEquals(2 + 2, user.downloaded());
        assertEquals("Photos have been Restored", Restores.message(back));
    }

    /** A folder of one object (a photo without Login's folder object) is taken for the folder: nothing to fetch. */
    @Test
    public void photosRestoreEndsWhenTheFolderHoldsOneObject() throws Exception {
        Restores user = new Restores(application, "onephoto");
        // Deleting the prefix's own object before the upload leaves the photo as the only object
        // under the prefix.
        user.delete("Photos/");
        user.put("Photos/beach.jpg", bytes("beach", 3000));

        Intent back = Restores.run(Restores.choose(user.hub(), R.id.checkbox_photos));

        // No file is written, yet the closing message is still the success one.
        assertFalse(new File(storage, "DCIM/DorvivelRestoredPhotos/beach.jpg").exists());
        assertEquals(0, user.downloaded());
        assertEquals("Photos have been Restored", Restores.message(back));
    }

    /** Documents are downloaded under their own (decoded) names into "Dorvivel Documents"; the screen's work ends. */
    @Test
    public void documentsAreDownloadedUnderTheirNames() throws Exception {
        Restores user = new Restores(application, "documents");
        // The object's name is stored encoded, while the file on disk is expected under the plain
        // name.
        user.put("Documents/" + user.encoded("notes.txt"), bytes("notes", 1500));
        user.put("Documents/" + user.encoded("report.pdf"), bytes("report", 4100));

        Intent back = Restores.run(Restores.choose(user.hub(), R.id.checkbox_documents));

        File folder = new File(storage, "Dorvivel Documents");
        assertArrayEquals(bytes("notes", 1500), Files.readAllBytes(new File(folder, "notes.txt").toPath()));
        assertArrayEquals(bytes("report", 4100), Files.readAllBytes(new File(folder, "report.pdf").toPath()));
        // Whole kilobytes per file again: 1500 gives 1 and 4100 gives 4, so 5.
        assertEquals(1 + 4, user.downloaded());
        assertEquals("Documents have been Restored", Restores.message(back));
        // Passes only once no live thread's class is nested in RetrieveDocumentsActivity, so the
        // test does not end while such a thread still runs.
        Wait.until("the screen's status thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getEnclosingClass() == RetrieveDocumentsActivity.class));
    }

    /** WhatsApp's databases are written back to WhatsApp/Databases; the amount is that of all of them. */
    @Test
    public void whatsAppDatabasesAreWrittenBack() throws Exception {
        Restores user = new Restores(application, "whatsapp");
        user.put("WhatsApp/Databases/" + user.encoded("msgstore.db"), bytes("messages", 1800));
        user.put("WhatsApp/Databases/" + user.encoded("wa.db"), bytes("contacts", 700));

        Intent screen = Restores.choose(user.hub(), R.id.checkbox_whatsapp);
        assertEquals("retrieve", screen.getStringExtra("keyalias"));
        Intent back = Restores.run(screen);

        File folder = new File(storage, "WhatsApp/Databases");
        assertArrayEquals(bytes("messages", 1800), Files.readAllBytes(new File(folder, "msgstore.db").toPath()));
        assertArrayEquals(bytes("contacts", 700), Files.readAllBytes(new File(folder, "wa.db").toPath()));
        // Here the amount is in bytes, 1800 plus 700, not in kilobytes as for photos and
        // documents.
        assertEquals(1800 + 700, user.downloaded());
        assertEquals("WhatsApp files have been Restored", Restores.message(back));
    }

    /** A file's content: the word repeated to the length. */
    private static byte[] bytes(String word, int length) {
        // Repeats the word once more than length divides into it, then cuts it to length; for
        // "beach" and 3000 that is 601 copies, 3005 characters, cut to 3000. The words are ASCII,
        // so the byte count equals length.
        return word.repeat(length / word.length() + 1).substring(0, length).getBytes(StandardCharsets.UTF_8);
    }
}
