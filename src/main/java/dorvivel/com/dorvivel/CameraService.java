/*
 * Uploads a batch of photo files to an S3 bucket in the background, records each uploaded file
 * with a web endpoint and in a local SQLite table, and shows progress in a notification.
 * onStartCommand loads the bucket settings and credentials from shared preferences. It starts
 * uploadService only when the stored "isFlag" is true and the intent lists at least one path.
 * uploadService runs an AsyncTask whose worker loop calls uploadCloudFromS3,
 * uploadCameraPictureToS3, updateCloudDorvivelFiles and updateDatabase in turn for each file. When
 * the batch ends, onPostExecute writes "isFlag" back as false and removes the notification.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraService extends Service {

    /**
     * Shared preference file holding the S3 settings, the password and cloud user id, the "isFlag"
     * switch and the id of the current notification.
     */
    public static String PREFS_NAME = "myPrefs";
    SharedPreferences settings;
    /**
     * Set from preferences in each onStartCommand, except username, which comes from the intent;
     * cloudUserId + username is the key string passed to every AesEncryption call, so both must be
     * set before any upload.
     */
    String endpoint, key, secret, bucketName, username = "", password = "", cloudUserId = "";
    /**
     * Endpoint that updateCloudDorvivelFiles posts each uploaded file's record to.
     */
    String UPLOAD_UPDATE_CAMERA = "https://cloud.filevault.example/app_files/upload_update_camera.php";
    BasicAWSCredentials credentials;
    NotificationManager manager;
    NotificationCompat.Builder builder;
    ArrayList<String> cameraArray, nameArray;
    Internet internet;
    /**
     * counter is the worker loop's index, kept as a field and reset to 0 at the start of each
     * batch; notificationNumber is the notification id chosen in onStartCommand.
     */
    int internetConnection = 0, counter = 0, notificationNumber = 0;
    /**
     * Mirrors the "isFlag" preference: a batch starts only while it is true, and onPostExecute
     * clears it in both the field and the preference.
     */
    boolean isFlag = false;
    AmazonS3Client s3;
    TransferUtility transferUtility;
    TransferObserver observer;
    float percentage = 0;
    AsyncTask<Void, Integer, Void> mAsyncTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // A null intent throws NullPointerException, caught below, and an intent without
            // extras skips the block; either way no upload starts.
            if (intent.getExtras() != null) {
                settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                endpoint = settings.getString("s3_endpoint", "");
                key = settings.getString("s3_api_key", "");
                secret = settings.getString("s3_secret_key", "");
                bucketName = settings.getString("s3_bucket", "");
                Random random = new Random();
                // Notification id in 0..99, also saved in preferences by onPreExecute so that
                // later cancels can find it.
                notificationNumber = random.nextInt(100);
                isFlag = settings.getBoolean("isFlag", false);
                password = settings.getString("password", "");
                cloudUserId = settings.getString("cloud_user_id", "");

                if (isFlag) {
                    cameraArray = new ArrayList<>();
                    nameArray = new ArrayList<>();
                    // Paths in "camera_array" and display names in "array_name" are read by the
                    // same index, so the name list needs at least as many entries as the path
                    // list; a missing path list throws at the size check and is caught below.
                    cameraArray = intent.getExtras().getStringArrayList("camera_array");
                    nameArray = intent.getExtras().getStringArrayList("array_name");
                    username = intent.getExtras().getString("username");
                    if (cameraArray.size() != 0) {
                        uploadService();
                    }
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // If the process is killed, the system restarts the service with the last intent, which
        // uploads the batch again only if "isFlag" is still true in preferences.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call builds and starts a new AsyncTask; the notification builder, manager and counter
     * are fields of the service, shared by every task started this way.
     */
    @SuppressLint("StaticFieldLeak")
    public void uploadService() {

        //Create Notification
        mAsyncTask = new AsyncTask<Void, Integer, Void>() {
            // This batch's lists, which a later start command does not replace while they upload
            final ArrayList<String> cameraArray = CameraService.this.cameraArray, nameArray = CameraService.this.nameArray;

            @Override
            protected void onPreExecute() {  //This code run on ui Thread
                super.onPreExecute();

                String channelId = getResources().getString(R.string.storage_upload_camera_channel);

                // Create the NotificationChannel.
                manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Configure the notification channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Notification channels exist from Android 8.0 (API 26); older versions post
                    // without one.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                    if (manager != null) {
                        manager.createNotificationChannel(notificationChannel);
                    }
                }
                builder = new NotificationCompat.Builder(CameraService.this, channelId);
                // Several files get a count text that onProgressUpdate advances; a single file
                // instead gets a big-picture preview decoded at inSampleSize 4, so a 4000×3000
                // photo is shown as 1000×750.
                if (cameraArray.size() != 1) {
                    builder.setContentTitle("Camera").setContentText("Uploading Photos " + "0 of " + cameraArray.size());
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap bmp = BitmapFactory.decodeFile(cameraArray.get(0), options);
                    builder.setContentTitle("Camera").setContentText("Uploading Photo");
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
                }
                builder.setSmallIcon(R.drawable.dorvivel_logo_m);
                // Indeterminate bar until the first progress value arrives; a one-file batch never
                // publishes one, so its bar stays indeterminate.
                builder.setProgress(0, 0, true);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setPriority(Notification.PRIORITY_MAX);
                manager.notify(notificationNumber, builder.build());
                // Set after the first notify, so the first posted notification is dismissible and
                // only those rebuilt in onProgressUpdate are ongoing.
                builder.setOngoing(true);
                SharedPreferences.Editor editor = settings.edit();
                // onProgressUpdate and onPostExecute cancel by this stored id rather than by the
                // field.
                editor.putInt("notification_number", notificationNumber);
                editor.apply();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // -1 is the value doInBackground publishes when no connection was found; any other
                // value is the count of files done.
                if (values[0] == -1) {
                    // Offline nothing is uploaded: the photos stay in DCIM/Camera, and only their
                    // copies in the cloud folder go
                    for (String path : cameraArray) {
                        File file = new File(path);
                        // The photo's copy in the app's cloud/Camera folder, matched by file name
                        // alone.
                        File cloudFile = new File("data/data/" + getPackageName() + "/cloud/" + "Camera" + "/" + file.getName());
                        if (cloudFile.exists()) {
                            if (cloudFile.delete()) {
                                System.out.println(cloudFile.getAbsolutePath() + " deleted");
                            }
                        }
                    }
                    manager.cancel(settings.getInt("notification_number", 0));
                    Toast.makeText(CameraService.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else {
                    // For example, after the second of five files this shows "Uploading Photos 2
                    // of 5" with the bar at 2 of 5.
                    builder.setContentTitle("Camera").setContentText("Uploading Photos " + values[0] + " of " + cameraArray.size());
                    builder.setProgress(cameraArray.size(), values[0], false);
                    manager.notify(notificationNumber, builder.build());
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Connectivity is checked once, before the first file, not per file.
                if (new Internet(CameraService.this).isAvailable()) {
                    Log.v("CCOOUUUNNNTTTTERRRR: ", String.valueOf(counter));
                    counter = 0;
                    int counterProgress = 0;
                    // Files are handled one at a time, in list order, on the worker thread.
                    while (counter < cameraArray.size()) {
                        if (counter < cameraArray.size()) {
                            File file = new File(cameraArray.get(counter));
                            uploadCloudFromS3(cameraArray.get(counter), nameArray.get(counter), file.length());
                            if (cameraArray.size() != 1) {
                                counterProgress++;
                                publishProgress(counterProgress);
                            }
                        }
                        counter++;
                    }
                } else {
                    internetConnection = 0;
                    publishProgress(-1);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Clearing the flag stops a redelivered intent from uploading the same batch again
                // until something sets "isFlag" true.
                isFlag = false;
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isFlag", isFlag);
                editor.apply();
                manager.cancel(settings.getInt("notification_number", 0));
                super.onPostExecute(aVoid);
            }
        };
        mAsyncTask.execute();
    }

    /**
     * Builds the per-user folder prefix from AesEncryption.encodeAesString and its CLOUD constant,
     * then uploads; if that encryption throws, the trace is printed and the upload still runs with
     * an empty prefix, giving a key that starts with "/".
     */
    public void uploadCloudFromS3(String PATH, String NAME, long fileSize) {
        System.out.println("Captured Photo Name: " + NAME);
        String folderPath = "";
        try {
            AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + username);
            folderPath = aesEncryption.encodeAesString(cloudUserId + username, username) + "/" + aesEncryption.CLOUD;
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadCameraPictureToS3(PATH, folderPath, fileSize);
    }

    /**
     * The bucket key is folderPath + "/" + the encrypted, URL-encoded file name, while the plain
     * name goes to the server record; a completed transfer leads to updateCloudDorvivelFiles, a
     * reported error deletes the local cloud copy, and any exception is only logged through ACRA.
     */
    public void uploadCameraPictureToS3(String PATH, String folderPath, long fileSize) {
        String FILE_NAME, ENCRYPTED_FILE_NAME;
        File file = new File(PATH);
        FILE_NAME = file.getName();
        try {
            AesEncryption aesEncryption = new AesEncryption("AES");
            ENCRYPTED_FILE_NAME = aesEncryption.encrypt(cloudUserId + username, FILE_NAME);
            // Percent-encodes the name as form data, so for example "a+b/c" becomes "a%2Bb%2Fc" in
            // the key.
            ENCRYPTED_FILE_NAME = URLEncoder.encode(ENCRYPTED_FILE_NAME, "UTF-8");
            S3PutObject s3PutObject = new S3PutObject(endpoint, key, secret, bucketName);
            s3PutObject.setRegion("us-east-1");
            s3PutObject.putObject(folderPath + "/" + ENCRYPTED_FILE_NAME, file, file.length());
            if (s3PutObject.isTransferred()) {
                updateCloudDorvivelFiles(folderPath, FILE_NAME, fileSize);
            } else if (s3PutObject.errorOccured()) {
                File cloudFile = new File("data/data/" + getPackageName() + "/cloud/" + "Camera" + "/" + file.getName());
                if (cloudFile.exists()) {
                    if (cloudFile.delete()) {
                        System.out.println(cloudFile + " deleted");
                    }
                }
            }
        } catch (Exception e) {
            ACRA.log.v(String.valueOf(e), String.valueOf(e));
        }
    }

    /**
     * Returns three characters drawn independently from the 36 letters and digits; nextFloat is
     * below 1, so the index stays in 0..35, giving 36^3 = 46656 possible results with no check for
     * repeats.
     */
    protected String getRandomString()
    {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 3) { // length of the random string.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    /**
     * Posts the file's record and reads the reply: STATUS stays "0" if the request throws, and any
     * other reply is parsed as JSON whose "files" array's first entry is stored by updateDatabase.
     * A plain "1" fails that parse, which is caught, and then only sets internetConnection to 1.
     */
    public void updateCloudDorvivelFiles(String FOLDERS, String FILE_NAME, long fileSize) {
        String DATE_TIME = "", ENCRYPTED_FILE_NAME, STATUS = "0";

        DATE_TIME = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
        try {
            AesEncryption aesEncryption = new AesEncryption("AES");
            ENCRYPTED_FILE_NAME = aesEncryption.encrypt(cloudUserId + username, FILE_NAME);
            ENCRYPTED_FILE_NAME = URLEncoder.encode(ENCRYPTED_FILE_NAME, "UTF-8");
            String shortFile = getRandomString();
            JsonParser sendParseObj = new JsonParser();
            // The two arrays pair by position, so field names and values must stay in the same
            // order and count, seven each.
            sendParseObj.request(new String[]{"username", "filename", "folder", "object", "filesize", "short_url", "date_time"}, new String[]{username, FILE_NAME, FOLDERS, ENCRYPTED_FILE_NAME, String.valueOf(fileSize), shortFile, DATE_TIME});
            STATUS = sendParseObj.makeHttpRequest(UPLOAD_UPDATE_CAMERA);

            System.out.println("Upload Update Camera: " + STATUS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!STATUS.equals("0")) {
            try {
                JSONObject jsonObject = new JSONObject(STATUS);
                JSONArray jsonArray = jsonObject.getJSONArray("files");
                JSONObject folderObject = jsonArray.getJSONObject(0);
                updateDatabase(folderObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.v("JSON: ", STATUS);
        if (STATUS.equals("0")) {
            internetConnection = 0;
        } else if (STATUS.equals("1")) {
            internetConnection = 1;
        }
    }

    /**
     * Creates the file table if needed and inserts the server's row only when no row has the same
     * fileId, so a repeated reply adds nothing. A missing key in the JSON throws from getInt or
     * getString; the catch prints it and no row is written.
     */
    public void updateDatabase(JSONObject object) {
        try {
            SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            database.execSQL(" CREATE TABLE IF NOT EXISTS file" +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "fileId INTEGER," +
                    "originalFilename VARCHAR(255)," +
                    "extension VARCHAR(255)," +
                    "fileSize INTEGER," +
                    "localFilePath VARCHAR," +
                    "uploadedDate VARCHAR(255)," +
                    "folderId INTEGER," +
                    "unique_hash VARCHAR," +
                    "folderName VARCHAR);");
            Cursor cursor = database.rawQuery("SELECT * FROM file WHERE fileId=" + object.getInt("id"), null);
            if (cursor.getCount() == 0) {

                String insertString = "INSERT INTO file(fileId," +
                        "originalFilename," +
                        "extension," +
                        "fileSize," +
                        "localFilePath," +
                        "uploadedDate," +
                        "folderId," +
                        "unique_hash," +
                        "folderName)" +

                        " VALUES(?,?,?,?,?,?,?,?,?)";
                database.execSQL(insertString, new Object[]{
                        object.getInt("id"),
                        object.getString("originalFilename"),
                        object.getString("extension"),
                        object.getInt("fileSize"),
                        object.getString("localFilePath"),
                        object.getString("uploadedDate"),
                        object.getInt("folderId"),
                        object.getString("unique_hash"),
                        object.getString("folderName")
                });
                cursor.close();
            }

            // The cursor is closed in whichever branch ran; the database itself is left open.
            if (cursor.getCount() > 0) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels by the field id, which the most recent onStartCommand set.
     */
    @Override
    public void onDestroy() {
        if (manager != null) {
            manager.cancel(notificationNumber);
        }
        super.onDestroy();
    }
}
