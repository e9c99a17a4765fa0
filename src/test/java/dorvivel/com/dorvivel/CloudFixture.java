package dorvivel.com.dorvivel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.amazonaws.services.s3.model.AmazonS3Exception;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cloud storage tests' helpers: the local mirror, the back end's calls, and files another device uploaded. */
final class CloudFixture {

    private CloudFixture() {
    }

    /** A path of the local mirror, data/data/<package>/cloud[/path], which the whole test JVM shares. */
    static File mirror(Context context, String path) {
        return new File("data/data/" + context.getPackageName() + "/cloud" + (path.isEmpty() ? "" : "/" + path));
    }

    /** The folders the app keeps on the phone (cloud_folders), which its dialogs offer. */
    static List<String> localFolders(Context context) {
        List<String> names = new ArrayList<>();
        // The app's own "files" database, so the test reads the rows the app wrote.
        SQLiteDatabase database = context.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        try (Cursor cursor = database.rawQuery("SELECT folderName FROM cloud_folders", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        database.close();
        return names;
    }

    static String read(Context context, String path) throws Exception {
        return new String(Files.readAllBytes(mirror(context, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Empties the local mirror, as on a phone the app has just been installed on. */
    static void clearMirror(Context context) {
        delete(mirror(context, ""));
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing path, so a missing mirror is no
        // error.
        if (files != null) {
            for (File each : files) {
                delete(each);
            }
        }
        file.delete();
    }

    /** Opens CloudActivity with the intent (with no extras: the root, as the home screen opens it), synced. */
    static CloudActivity open(Intent intent) throws Exception {
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
        SwipeRefreshLayout refresh = cloud.findViewById(R.id.activity_cloud_swipe_refresh_layout);
        // The sync has ended when the swipe layout stops refreshing.
        Wait.until("the sync", () -> !refresh.isRefreshing());
        return cloud;
    }

    /** The grid's tile of that name. */
    static View tile(CloudActivity cloud, String name) throws Exception {
        GridView grid = cloud.findViewById(R.id.activity_cloud_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing no convertView builds a fresh view for each position. Its tag is the back
            // end's JSON record.
            View tile = grid.getAdapter().getView(i, null, grid);
            if (((JSONObject) tile.getTag()).getString("name").equals(name)) {
                return tile;
            }
        }
        throw new AssertionError("No tile " + name);
    }

    /** A folder another device of the signed-in user added under the parent ("Root Folder" the root). */
    static void addFolder(Context context, String name, String parent) {
        BackEnd.post("https://cloud.storage-host.example/add_storage_folder.php", "username", pref(context, "username"),
                "folderName", name, "parentFolder", parent);
    }

    /** The user's folders as the back end lists them: 'Work'/'Work~Taxes'/ */
    static String folders(Context context) {
        return BackEnd.post("https://cloud.storage-host.example/app_files/return_all_folders.php", "userId",
                pref(context, "cloud_user_id"));
    }

    static JSONObject upload(Context context, String folder, String name, String text) throws Exception {
        return upload(context, folder, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A file another device of the signed-in user uploaded into the folder ("" the root): its object in S3 under
     * the app's key and its registration with the back end; gives the back end's record of it.
     */
    static JSONObject upload(Context context, String folder, String name, byte[] content) throws Exception {
        String username = pref(context, "username");
        // The user key is the cloud user id followed by the username. It keys the encryption of
        // both the prefix and the file name.
        String user = pref(context, "cloud_user_id") + username;
        AesEncryption aes = new AesEncryption("AES", user);
        String prefix = aes.encodeAesString(user, username) + "/" + aes.CLOUD;
        // The same encoded object name goes into the S3 key and the back end's record, so the two
        // point at one object.
        String object = URLEncoder.encode(aes.encrypt(user, name), "UTF-8");
        // The name is the temp file's suffix, so the file keeps its extension.
        File file = File.createTempFile("upload", name);
        Files.write(file.toPath(), content);
        new S3PutObjectRequest(pref(context, "s3_endpoint"), pref(context, "s3_api_key"),
                pref(context, "s3_secret_key"), pref(context, "s3_bucket")).putObject(prefix + "/" + object, file);
        return new JSONObject(BackEnd.post("https://cloud.storage-host.example/app_files/upload_shared_files.php",
                "username", username, "filename", URLEncoder.encode(name, "UTF-8"), "folder", prefix, "object", object,
                "extension", name.substring(name.lastIndexOf('.') + 1), "size", String.valueOf(file.length()),
                "short_url", "ABC", "shared_type", folder, "date_time", "2024-05-01 1:00:00"))
                .getJSONArray("files").getJSONObject(0);
    }

    /** The user's files as the back end lists them. */
    static JSONArray serverFiles(Context context) throws Exception {
        return new JSONObject(BackEnd.post("https://cloud.storage-host.example/app_files/get_root_files.php", "userId",
                pref(context, "cloud_user_id"))).getJSONArray("files");
    }

    /** The back end's record of the user's file of that name, or null. */
    static JSONObject serverFile(Context context, String name) throws Exception {
        JSONArray files = serverFiles(context);
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).getString("originalFilename").equals(name)) {
                return files.getJSONObject(i);
            }
        }
        return null;
    }

    /** The bytes of an S3 object, or null when there is none. */
    static byte[] s3Object(Context context, String key) throws Exception {
        File file = File.createTempFile("object", ".s3");
        // Deleted first, so the file exists afterwards only if the download wrote it.
        file.delete();
        try {
            new S3Downloader(pref(context, "s3_endpoint"), pref(context, "s3_api_key"), pref(context, "s3_secret_key"),
                    pref(context, "s3_bucket")).downloadFile(key, file);
        } catch (AmazonS3Exception e) {
            return null;
        }
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static String pref(Context context, String name) {
        // A preference that was never set reads as "".
        return context.getSharedPreferences("myPrefs", 0).getString(name, "");
    }

    /** Whether a view of the activity's window (a snackbar's too) shows the text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Only an exact match of the whole text counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The first view of the type in the view's tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // The view itself counts. Otherwise the search is depth first, child by child.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
