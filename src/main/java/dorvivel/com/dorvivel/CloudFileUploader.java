/*
 * Runs in two stages on the background thread: the S3 transfer, polled once a second with its
 * percentage published, then a form POST registering the file and, when the server answers with
 * status true, a row in the local SQLite "files" database. Only the first stage decides the
 * result. The S3 key and the folder path both come from AesEncryption keyed with userId +
 * username.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.File;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONObject;

/**
 * Uploads one file of the local cloud mirror (data/data/<pkg>/cloud/<folder>/<name>) as CloudActivity's
 * FileUploader does: to S3 under the user's CLOUD folder, then upload_shared_files.php, then the file's row in
 * the local "file" table. On an S3 error the local copy is deleted. Execute it with the file's path and its
 * folder ("Documents", "Gallery"); the result tells whether the file was stored. Used by TextFile and
 * RecordVideoActivity, which show its progress.
 */
@SuppressLint("StaticFieldLeak")
class CloudFileUploader extends AsyncTask<String, Float, Boolean> {

    /**
     * Static and not final, so it is shared by every instance.
     */
    static String UPLOAD_SHARED_FILE = "https://cloud.storage-host.example/app_files/upload_shared_files.php";
    /**
     * Used for the preferences, the database and the connectivity check while the task runs.
     */
    private Context context;
    private String userId, username;

    CloudFileUploader(Context context, String userId, String username) {
        this.context = context;
        this.userId = userId;
        this.username = username;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Both parameters are required; with fewer, the indexing throws before the try and before
        // any upload starts.
        File file = new File(params[0]);
        String folder = params[1];
        // Takes the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot, such
        // as "notes", gives the whole name.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        String object, sharedPath;
        try {
            AesEncryption aesEncryption = new AesEncryption("AES", userId + username);
            // The encrypted name is URL-encoded, so it can serve both as the last segment of the
            // S3 key and as the "object" form value.
            object = URLEncoder.encode(aesEncryption.encrypt(userId + username, file.getName()), "UTF-8");
            // This path is sent to the server as "folder", while the folder parameter goes as
            // "shared_type".
            sharedPath = aesEncryption.encodeAesString(userId + username, username) + "/" + aesEncryption.CLOUD;

            // Endpoint, keys and bucket come from the "myPrefs" preferences at each run.
            S3Uploader uploader = new S3Uploader(context, settings.getString("s3_endpoint", ""),
                    settings.getString("s3_api_key", ""), settings.getString("s3_secret_key", ""),
                    settings.getString("s3_bucket", ""));
            uploader.setRegion("us-east-1");
            uploader.uploadFile(sharedPath + "/" + object, file);

            // getState turns true when the transfer ends; an S3 error or a lost connection stops
            // the wait, deletes the local copy and gives false.
            while (!uploader.getState()) {
                if (uploader.errorOccured() || !new Internet(context).isAvailable()) {
                    if (file.delete()) {
                        System.out.println(file.getAbsolutePath() + " deleted");
                    }
                    return false;
                }
                publishProgress(uploader.getPercentage());
                // An interrupt during the sleep lands in the catch below and gives false.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            // Other exceptions give false as well, but unlike the loop's exit they leave the local
            // file in place.
            e.printStackTrace();
            return false;
        }

        // The file is in the cloud: its registration with the server and the local row follow, and a failure
        // there is only logged, as in CloudActivity's FileUploader.
        try {
            // The registration time is formatted in the device's own time zone.
            String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
            JsonParser parser = new JsonParser();
            // Names and values are paired by position; the file name is URL-encoded here, since
            // JsonParser sends values as given, and object is already encoded.
            parser.request(new String[]{"username", "filename", "folder", "object", "extension", "size",
                            "short_url", "shared_type", "date_time"},
                    new String[]{username, URLEncoder.encode(file.getName(), "UTF-8"), sharedPath, object,
                            extension, String.valueOf(file.length()), getRandomString(), folder, dateTime});
            String response = parser.makeHttpRequest(UPLOAD_SHARED_FILE);
            System.out.println("Update Cloud: " + response);

            // A non-JSON reply, such as JsonParser's "Exception" text, throws here and is only
            // logged.
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("status")) {
                // Only the first element of "files" is stored.
                updateDatabase(jsonObject.getJSONArray("files").getJSONObject(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Creates the table if it is absent and inserts a row only when no row has the server's id, so
     * registering the same id twice leaves one row. A missing JSON field throws, which
     * doInBackground's second catch logs.
     */
    private void updateDatabase(JSONObject object) throws Exception {
        SQLiteDatabase database = context.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        database.execSQL(" CREATE TABLE IF NOT EXISTS file(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fileId INTEGER,originalFilename VARCHAR(255),extension VARCHAR(255),fileSize INTEGER," +
                "localFilePath VARCHAR,uploadedDate VARCHAR(255),folderId INTEGER,unique_hash VARCHAR,folderName VARCHAR);");
        Cursor cursor = database.rawQuery("SELECT * FROM file WHERE fileId=?", new String[]{String.valueOf(object.getInt("id"))});
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO file(fileId,originalFilename,extension,fileSize,localFilePath,uploadedDate,folderId,unique_hash,folderName)" +
                            " VALUES(?,?,?,?,?,?,?,?,?)",
                    new Object[]{object.getInt("id"),
                            object.getString("originalFilename"),
                            object.getString("extension"),
                            object.getInt("fileSize"),
                            object.getString("localFilePath"),
                            object.getString("uploadedDate"),
                            object.getInt("folderId"),
                            object.getString("unique_hash"),
                            object.getString("folderName")});
        }
        cursor.close();
    }

    /**
     * Gives three characters drawn from 36 symbols (46,656 combinations), sent as "short_url";
     * nextFloat stays below 1, so the index is at most 35.
     */
    private String getRandomString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 3) {
            salt.append(SALTCHARS.charAt((int) (rnd.nextFloat() * SALTCHARS.length())));
        }
        return salt.toString();
    }
}
