/*
 * Runs three of the app's helpers against the back end and checks what each leaves behind. The
 * credentials test builds S3ClientCredentials and compares the four myPrefs settings with what
 * get_s3_credentials.php answers when asked directly. The folder test makes a fresh user, adds
 * nested folders, runs CloudFolders twice and reads the stored list through CloudFixture. The two
 * picture tests ask DeviceRequest for a device image, once with an uploaded avatar and once
 * without.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The helpers that sign-in runs against the back end: S3 credentials, the folder list, the device picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackEndHelpersTest {

    /**
     * JUnit deletes this folder after each test, so the avatar file never outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void s3ClientCredentialsStoresWhatTheBackEndHandsOut() throws Exception {
        // The checks follow the constructor at once, so it must have fetched and stored the four
        // settings by the time it returns.
        new S3ClientCredentials(context);

        JSONObject credentials =
                new JSONObject(BackEnd.post("https://backend.example/get_s3_credentials.php", "username", ""));
        SharedPreferences settings = context.getSharedPreferences("myPrefs", 0);
        assertEquals(credentials.getString("endpoint"), settings.getString("s3_endpoint", null));
        assertEquals(credentials.getString("key"), settings.getString("s3_api_key", null));
        assertEquals(credentials.getString("secret"), settings.getString("s3_secret_key", null));
        assertEquals(credentials.getString("bucket"), settings.getString("s3_bucket", null));
    }

    /** Each folder once, nested ones both as a path and by their names, however often the list is fetched. */
    @Test
    public void cloudFoldersStoresTheFoldersTheUserAdded() throws Exception {
        // The time in nanoseconds makes the user new on every run, so folders left by earlier runs
        // can't join the list.
        String username = "folders" + System.nanoTime();
        String userId = new JSONObject(BackEnd.post("https://cloud.backup-service.example/user_add2.php",
                "name", username)).getString("userId");
        addFolder(username, "Work", "Root Folder");
        // Taxes sits inside Work, so the list must hold it twice: as Taxes and as the path
        // Work/Taxes.
        addFolder(username, "Taxes", "Work");
        addFolder(username, "Music", "Root Folder");

        new CloudFolders(context).execute(userId).get();
        // A second fetch of the same folders must add none of them again.
        new CloudFolders(context).execute(userId).get();
        // Runs the work the tasks queued on the main thread, so their results are stored before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> names = CloudFixture.localFolders(context);
        // Sorting makes the order of storing irrelevant; the dash of -Root Folder sorts before any
        // letter. Camera, Documents and Gallery are expected though this test adds none of them.
        Collections.sort(names);
        assertEquals(Arrays.asList("-Root Folder", "Camera", "Documents", "Gallery", "Music", "Taxes", "Work",
                "Work/Taxes"), names);
    }

    @Test
    public void deviceImageIsTheUploadedAvatar() throws Exception {
        String username = "avatar" + System.nanoTime();
        File avatar = folder.newFile(username + "_avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            // A 20 by 10 bitmap written as JPEG; the native graphics mode makes the encoding real,
            // so its size can be read back from the image.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        HttpParseFile upload = new HttpParseFile();
        upload.request(new String[]{"username"}, new String[]{username});
        upload.requestFile(new String[]{"avatar"}, new String[]{avatar.getName()}, new String[]{avatar.getPath()});
        upload.makeHttpRequest("https://cloud.backup-service.example/upload_profile_photo.php");

        Bitmap image = new DeviceRequest().getDeviceImage("robolectric", username);

        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
    }

    @Test
    public void deviceImageWithoutAvatarIsASearchedPicture() {
        // Without an avatar, only some picture is required, not its size.
        assertNotNull(new DeviceRequest().getDeviceImage("robolectric", "noavatar" + System.nanoTime()));
    }

    private static void addFolder(String username, String name, String parent) {
        BackEnd.post("https://cloud.storage-host.example/add_storage_folder.php",
                "username", username, "folderName", name, "parentFolder", parent);
    }
}
