/*
 * Fetches the user's folders from the server for the user id passed to execute, then adds each
 * name not yet present to the cloud_folders table of the "files" database, all on the worker
 * thread. The reply is split on "/" into entries whose "~" marks nesting, and nested entries are
 * stored both as a whole path and as each part.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("StaticFieldLeak")
class CloudFolders extends AsyncTask<String, Void, Void> {
    private Context context;

    CloudFolders(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... strings) {
        ArrayList<String> allUserFolders = new ArrayList<>();
        allUserFolders.add("-Root Folder");
        JsonParser parser = new JsonParser();
        parser.request(new String[]{"userId"}, new String[]{strings[0]});
        String response = parser.makeHttpRequest("https://cloud.filevault.example/app_files/return_all_folders.php");
        // For example, the entry 'A~B' yields "A/B", then "A" and "B"; an entry that is exactly
        // "\n" is skipped.
        for (String s : response.split("/")) {
            if (!s.equals("\n")) {
                allUserFolders.add(s.replace("'", "").replace("~", "/"));
                if (s.contains("~")) {
                    int index = 0;
                    for (String part : s.split("~")) {
                        allUserFolders.add(s.split("~")[index].replace("'", ""));
                        index++;
                    }
                }
            }
        }
        // Removes every empty string and null wherever they occur; duplicates stay and are
        // filtered out by the table lookup.
        allUserFolders.removeAll(Arrays.asList("", null));
        updateFolderDatabase(allUserFolders);
        return null;
    }

    /**
     * Fills only folderName; folderId, parentId and parentName stay null for rows added here.
     */
    private void updateFolderDatabase(ArrayList<String> folderArray) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            db.execSQL(" CREATE TABLE IF NOT EXISTS cloud_folders" +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "folderId INTEGER," +
                    "parentId INTEGER," +
                    "parentName VARCHAR," +
                    "folderName VARCHAR);");
            for (String folderName : folderArray) {
                Cursor cursor = db.rawQuery("SELECT * FROM cloud_folders WHERE folderName='" + folderName + "'", null);
                if (cursor.getCount() == 0) {
                    String query = "INSERT INTO cloud_folders(folderName) VALUES('" + folderName + "')";
                    db.execSQL(query);
                    cursor.close();
                }
                if (cursor.getCount() > 0) {
                    cursor.close();
                }
            }
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
