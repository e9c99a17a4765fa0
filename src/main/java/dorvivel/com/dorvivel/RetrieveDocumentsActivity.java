/*
 * Restores the user's backed-up documents from an S3-compatible bucket into a "Dorvivel Documents"
 * folder on external storage, then opens RetrieveMainActivity. onCreate reads the endpoint, keys,
 * bucket and account details from shared preferences. It counts the objects under the documents
 * prefix, or only the non-empty versions when versioning is on, to size the progress bar, and it
 * installs crash handlers. An AsyncTask then shows a non-cancelable dialog, downloads each
 * document in the background while publishing progress, and on completion reports the total
 * kilobytes to a server before moving on. A separate polling thread refreshes the dialog message
 * every second from the shared remoteFilePath field until onPostExecute interrupts it.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveDocumentsActivity extends Activity {

    BasicAWSCredentials credentials;
    AmazonS3Client s3;
    /**
     * Shown by the polling thread as the name being downloaded; it keeps this initial text until
     * the background task assigns the first object name.
     */
    String remoteFilePath = "backup/documents";
    int numberOfDocuments = 0;
    int uploadedNumber = 0;
    String bucketName;
    TransferUtility transferUtility;
    TransferObserver observer;
    ImageView dialogBar;
    Dialog dialog;
    Button okay;
    Button cancel;
    String username = "";
    String password = "";
    String serviceId = "";
    public static String UPDATE_DOWNLOAD_SIZE = "https://cloud.example/update_download_size.php";
    /**
     * Number of items counted in onCreate; it bounds the horizontal progress bar and the "x/y"
     * progress text.
     */
    int size = 0;
    Thread thread;
    /**
     * Read once from preferences; it picks the listing path both when counting in onCreate and
     * when downloading in doInBackground.
     */
    boolean versioningEnabled = false;
    ProgressBar horizontal;
    TextView message;
    NotificationManager mNotifyManager;
    float percentage = 0;
    String objectKey = null;
    /**
     * Entries seen by the non-versioned download loop, carried across listing pages, so 0
     * identifies only the very first entry of the first page.
     */
    int counter = 0;
    int progress = 0;
    TextView progressBarText;
    /**
     * Running total in kilobytes; each object's size is divided by 1024 with integer division
     * before it is added, and the sum is sent to UPDATE_DOWNLOAD_SIZE at the end.
     */
    long downloadedSize = 0;

    String endpoint;
    String key;
    String secret;
    SharedPreferences settings;

    @Override
    public void onBackPressed() {
        mytoast("Please wait until this Operation is finished");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_documents);

        settings = getSharedPreferences("myPrefs", MODE_PRIVATE);

        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        username = settings.getString("username", "");
        password = settings.getString("password", "");
        serviceId = settings.getString("service_id", "");
        versioningEnabled = settings.getBoolean("versioning_state", false);

        ClientConfiguration config=new ClientConfiguration();
        config.setProtocol(Protocol.HTTPS);
        credentials = new BasicAWSCredentials(this.key,this.secret);
        s3 = new AmazonS3Client(credentials, config);
        // Path-style access puts the bucket name in the request path instead of the host name,
        // which lets the client work with the custom endpoint set on the next line.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3.setEndpoint(endpoint);

        // the documents are counted on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // With delimiter "/" only the direct children of the documents folder are listed, not
        // deeper keys.
        if(!versioningEnabled) {
            ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(documentsFolder());
            ListObjectsV2Result result;

            do {
                result = s3.listObjectsV2(req);

                for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                    System.out.println("Document Object Summary: " + objectSummary.getKey());
                    size++;
                }
                System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                // Each page returns a continuation token; feeding it back fetches the next page
                // until isTruncated is false.
                req.setContinuationToken(result.getNextContinuationToken());
            } while(result.isTruncated());
        }
        else {
            ListVersionsRequest req = new ListVersionsRequest().withBucketName(bucketName).withDelimiter("/").withPrefix(documentsFolder());
            VersionListing result;

            do {
                result = s3.listVersions(req);

                for (S3VersionSummary summary : result.getVersionSummaries()) {
                    // Only versions with content are counted, matching the size filter applied
                    // later in the versioned download loop.
                    if(summary.getSize() > 0) {
                        System.out.println("Document Object Summary: " + summary.getKey());
                        size++;
                    }
                }

                // Version listings page by the key and version-id pair rather than by a token, so
                // both markers must be advanced together.
                req.setKeyMarker(result.getNextKeyMarker());
                req.setVersionIdMarker(result.getNextVersionIdMarker());
            } while(result.isTruncated());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // Installed first so that the wrapper below can pick it up as the handler to delegate to.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerRetrieve(this));

        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Chain to the handler installed just above.
        final Thread.UncaughtExceptionHandler defUncaughtExptnHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Every uncaught exception first clears this app's notifications and is then passed on to
        // ExceptionHandlerRetrieve.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Cancel notifications.
                mNotifyManager.cancelAll();
                defUncaughtExptnHandler.uncaughtException(thread, ex);
            }
        });

        // onPreExecute, onProgressUpdate and onPostExecute run on the UI thread, and
        // doInBackground runs on a worker thread.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                dialog = new Dialog(RetrieveDocumentsActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if(dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialog.setContentView(R.layout.layout_first_level_dialog);
                // Together with onBackPressed, this keeps the dialog on screen until onPostExecute
                // dismisses it.
                dialog.setCancelable(false);

                TextView title = dialog.findViewById(R.id.first_dialog_title);
                title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                title.setText(getResources().getString(R.string.please_wait));

                message = dialog.findViewById(R.id.first_dialog_message);
                message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                message.setText("...");

                progressBarText = dialog.findViewById(R.id.first_dialog_progress_bar_text);
                progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                horizontal = dialog.findViewById(R.id.first_dialog_horizontal_progress);
                horizontal.setVisibility(View.VISIBLE);
                // One less than the counted items, for example 5 counted objects give a maximum of
                // 4.
                horizontal.setMax(size - 1);

                dialogBar = dialog.findViewById(R.id.first_dialog_progress_bar);
                dialogBar.setVisibility(View.INVISIBLE);

                cancel = dialog.findViewById(R.id.first_dialog_cancel);
                cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                cancel.setVisibility(View.INVISIBLE);
                cancel.setEnabled(false);

                okay = dialog.findViewById(R.id.first_dialog_okay);
                okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                okay.setText(getResources().getString(R.string.cancel));
                // Although labelled cancel, this button does not stop the download; it only shows
                // a toast.
                okay.setOnClickListener(view -> mytoast("Please wait until this Operation is finished"));

                dialog.show();

            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                horizontal.setProgress(progress[0]);
                // Shows the published count over size - 1, for example "3/4" when size is 5.
                progressBarText.setText(String.valueOf(progress[0] + "/" + String.valueOf(size - 1)));
                super.onProgressUpdate(progress);

            }

            @Override
            protected Void doInBackground(Void... args) {
                File folder = new File(Environment.getExternalStorageDirectory(), "/Dorvivel Documents");
                // mkdirs is attempted only when the folder is missing, and the message prints only
                // if it was actually created.
                if (!folder.exists() && folder.mkdirs()) {
                    System.out.println(folder.getAbsolutePath() + " Folder Created");
                }

                ClientConfiguration clientConf = new ClientConfiguration();
                clientConf.setProtocol(Protocol.HTTPS);
                // A fresh client is built here on the worker thread and replaces the field set in
                // onCreate, with the same settings.
                credentials = new BasicAWSCredentials(key,secret);
                s3 = new AmazonS3Client(credentials, clientConf);
                s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true)
                        .build());
                s3.setEndpoint(endpoint);

                if(versioningEnabled) {
                    // Per-key version counter that feeds the "versionN" tag; it restarts at 1
                    // whenever the key changes.
                    int numberOfObjects = 1;
                    String oldKey = "";
                    JSONArray arr = new JSONArray();
                    ArrayList<String> versions = new ArrayList<>();
                    ListVersionsRequest req = new ListVersionsRequest().withBucketName(bucketName).withDelimiter("/").withPrefix(documentsFolder());
                    VersionListing result = null;
                    int i = 0;

                    do {
                        result = s3.listVersions(req);

                        for (S3VersionSummary summary : result.getVersionSummaries()) {
                            versions.add(" - " + summary.getKey() + " (size = " + summary.getSize() + ")" + "(versionID = " + summary.getVersionId());

                            if (summary.getSize() > 0) {
                                // Example: a 1500-byte version adds 1 KB, and a 500-byte version
                                // adds 0.
                                downloadedSize = downloadedSize + (summary.getSize() / 1024);

                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("key", summary.getKey());
                                    obj.put("size", summary.getSize());
                                    obj.put("version", summary.getVersionId());
                                    // Successive versions of the same key are numbered version1, version2, ...
                                    if(!oldKey.equals(summary.getKey())) {
                                        numberOfObjects = 1;
                                    }
                                    else numberOfObjects += 1;

                                    // S3 returns all versions of a key together, so a key with
                                    // three versions gets version1, version2 and version3, and the
                                    // next key starts again at version1.
                                    obj.put("tag", "version" + String.valueOf(numberOfObjects));

                                    arr.put(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                oldKey = summary.getKey();

                            }
                        }
                        req.setKeyMarker(result.getNextKeyMarker());
                        req.setVersionIdMarker(result.getNextVersionIdMarker());
                    } while(result.isTruncated());

                    System.out.println("List Objects: " + arr.toString() );

                    // All version entries are collected before any download begins, so the loop
                    // works from the JSON array rather than from the listing pages.
                    for(int u = 0; u < arr.length(); u++) {
                        try {
                            JSONObject obj = arr.getJSONObject(u);
                            String segments[];
                            String objectName = obj.getString("key");
                            segments = objectName.split("/");
                            // This loop leaves the last path segment, for example "E/DOCUMENTS/n"
                            // gives "n".
                            for(String word : segments)
                                objectName = word;

                            remoteFilePath = objectName;

                            // The tag prefix keeps the versions of one document apart on disk, for
                            // example "version2_" followed by the decoded name.
                            File file = new File(folder, obj.getString("tag") + "_" + documentName(objectName));

                            GetObjectRequest request = new GetObjectRequest(bucketName, obj.getString("key"));
                            // Setting the version id fetches that exact version rather than the
                            // current one.
                            request.setVersionId(obj.getString("version"));
                            System.out.println("Saving -> " + obj.getString("tag") + "_" + objectName + " with versionId: " + obj.getString("version"));
                            s3.getObject(request, file);

                            i++;
                            // The published value is the number of files saved so far.
                            publishProgress(i);
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(documentsFolder());
                    ListObjectsV2Result result;
                    do {
                        result = s3.listObjectsV2(req);

                        for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                            percentage = 0;
                            downloadedSize = downloadedSize + (objectSummary.getSize() / 1024);
                            objectKey = objectSummary.getKey();
                            transferUtility = new TransferUtility(s3, RetrieveDocumentsActivity.this);

                            // The first listed entry is skipped
                            if(counter != 0) {
                                String segments[];
                                String objectName = objectKey;
                                segments = objectName.split("/");
                                // Example: "E/DOCUMENTS/n" splits into three segments and yields
                                // "n", while a two-segment key such as "E/DOCUMENTS/" leaves
                                // objectName as the whole key, because split drops the trailing
                                // empty string.
                                int segmentIndex = 0;
                                // Use the third path segment; otherwise keep the whole key
                                for(String word : segments) {
                                    if(segmentIndex == 2)
                                        objectName = word;
                                    segmentIndex++;
                                }

                                remoteFilePath = objectName;

                                GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
                                // The file is written straight into the local folder under its
                                // decoded name, overwriting any existing file with that name.
                                s3.getObject(request, new File(folder, documentName(objectName)));
                            }
                            counter++;
                            // Progress is published for the skipped first entry too, so the
                            // published values run from 1 up to the listed count.
                            publishProgress(counter);
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // The size report runs on its own background task because onPostExecute is on the
                // UI thread; it is started without waiting for it, so the screen change below does
                // not depend on the reply.
                new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... arg0) {
                            JsonParser jParser = new JsonParser();

                            // Report the downloaded size to the server

                            jParser.request(new String[]{"service_id", "data_download"}, new String[]{
                                    serviceId, String.valueOf(downloadedSize)
                            });

                            String json = jParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);

                            System.out.println("Update Download Size: " + json);

                            return null;
                        }
                }.execute();

                horizontal.setVisibility(View.INVISIBLE);
                cancel.setVisibility(View.VISIBLE);
                cancel.setEnabled(true);
                okay.setText(getResources().getString(R.string.yes));
                dialog.dismiss();
                // The thread field is assigned later in onCreate, but onPostExecute is posted to
                // the UI thread and can only run after onCreate returns, so the field is set by
                // then.
                thread.interrupt();
                Intent intent = new Intent(RetrieveDocumentsActivity.this, RetrieveMainActivity.class);
                intent.putExtra("action", "Documents");
                intent.putExtra("icon", R.drawable.new_documents_icon);
                // The activity finishes first, and the launched screen gets the "Documents" action
                // and its icon as extras.
                finish();
                startActivity(intent);
            }

        }.execute();

        // This thread only drives the UI: every second it posts an update of the dialog text with
        // the current remoteFilePath.
        thread = new Thread() {

            @Override
            public void run() {
                try {
                    // An interrupt either clears this loop condition or makes the sleep throw, and
                    // both paths end the thread.
                    while (!thread.isInterrupted()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(numberOfDocuments != 0) {
                                    // The counter text is shown only when numberOfDocuments is
                                    // non-zero.
                                    progressBarText.setText(uploadedNumber + "/" + numberOfDocuments);
                                }
                                message.setText(remoteFilePath + " is Downloading");
                            }
                        });
                        // The one-second sleep sets the refresh rate of the dialog message.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * The folder AesUploadDocumentsActivity fills: E/DOCUMENTS/, E being the username encoded
     * under cloud_user_id + username.
     */
    private String documentsFolder() {
        AesEncryption aesEncryption = new AesEncryption("AES");
        String aesKey = settings.getString("cloud_user_id", "") + username;
        try {
            return aesEncryption.encodeAesString(aesKey, username) + "/" + aesEncryption.DOCUMENTS + "/";
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so a failure here stops
            // onCreate or the download task instead of returning a partial path.
            throw new RuntimeException(e);
        }
    }

    /**
     * A document's own name: AesUploadDocumentsActivity stores it encoded under the same key. A
     * name it cannot decode is kept as it is.
     */
    private String documentName(String objectName) {
        try {
            String name = new AesEncryption("AES").decodeAesString(settings.getString("cloud_user_id", "") + username, objectName);
            // An empty decode result counts as a failure, and the stored name is used unchanged.
            return name.isEmpty() ? objectName : name;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a message in the custom toast_layout view; if no inflater is available, nothing is
     * shown.
     */
    @SuppressLint("InflateParams")
    public void mytoast(String message) {
        Context context = this.getApplicationContext();

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            // Inflate a custom view using layout inflater
            View view = inflater.inflate(R.layout.toast_layout,null);

            // Build a toast around the custom view
            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // This later call replaces the LENGTH_LONG set above, so the toast shows for the short
            // duration.
            toast.setDuration(Toast.LENGTH_SHORT);

            TextView toast_text= view.findViewById(R.id.toast_text);
            toast_text.setText(message);
            toast.show();
        }
    }

}
