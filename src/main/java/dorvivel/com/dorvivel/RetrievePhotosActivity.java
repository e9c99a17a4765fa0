/*
 * Restores the user's backed-up photos from an S3-compatible bucket into
 * DCIM/DorvivelRestoredPhotos on external storage. onCreate reads the endpoint, keys and bucket
 * from shared preferences and counts the objects under the user's photos prefix on the main
 * thread. It then runs an AsyncTask. onPreExecute shows a progress dialog sized from that count,
 * and doInBackground downloads the objects one at a time with TransferUtility, waiting for each to
 * end. onPostExecute reports the downloaded kilobytes to the backend, passes every file in the
 * restore folder to SingleMediaListener and opens RetrieveMainActivity.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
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
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.acra.ACRA;

public class RetrievePhotosActivity extends Activity {

    /**
     * Connection settings copied from shared preferences in onCreate, under the s3_ keys that
     * S3ClientCredentials stores.
     */
    String endpoint;
    String key;
    String secret;
    String bucketName;
    SharedPreferences settings;
    BasicAWSCredentials credentials;
    AmazonS3Client s3;
    TransferUtility transferUtility;
    TransferObserver observer;
    String username = null;
    String password = null;
    /**
     * Count of objects directly under the photos prefix, taken in onCreate before the task starts;
     * onPreExecute sets the progress bar maximum to one less than this.
     */
    int size = 0;
    String objectKey = null;
    /**
     * Objects visited in doInBackground, including the first one that is never downloaded; it is
     * also the value published as progress.
     */
    int counter = 0;
    int progress = 0;
    String objectName = null;
    TextView progressBarText;
    ProgressBar horizontal;
    ImageView dialogBar;
    Button cancel;
    TextView message;
    Button okay;
    Dialog dialog;
    /**
     * Written from the transfer listener callback and read by the waiting loop at the end of
     * doInBackground, so it is volatile for visibility across threads; only the text "STATE
     * COMPLETE" ends that loop.
     */
    volatile String transferState = "";
    /**
     * Set when any download ends FAILED and never reset, so a single failure makes onPostExecute
     * attach the connection error extra.
     */
    boolean transferFailed = false;
    /**
     * Name of the last TransferState reported by any listener; it is shown in the message while
     * the bar is indeterminate.
     */
    String status = "";
    NotificationManager mNotifyManager;
    String serviceId = "";
    /**
     * Receives service_id and the kilobyte total after all downloads finish.
     */
    public static String UPDATE_DOWNLOAD_SIZE = "https://backend.example/update_download_size.php";
    /**
     * Per-object progress in percent; it is only logged and is reset to 0 after each object.
     */
    float percentage = 0;
    /**
     * Sum of object sizes in kilobytes, each truncated separately: 3000 bytes adds 2 and 900 bytes
     * adds 0.
     */
    long downloadedSize = 0;


    @Override
    public void onBackPressed() {

        // Back is swallowed while this activity runs, so the toast is the only effect.
        mytoast("Please wait until this Operation is finished");

    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_photos);

        settings            = getSharedPreferences("myPrefs",MODE_PRIVATE);
        endpoint            = settings.getString("s3_endpoint","");
        key                 = settings.getString("s3_api_key","");
        secret              = settings.getString("s3_secret_key","");
        bucketName          = settings.getString("s3_bucket","");
        username            = settings.getString("username","");
        password            = settings.getString("password","");
        serviceId           = settings.getString("service_id","");

        ClientConfiguration config = new ClientConfiguration();
        config.setProtocol(Protocol.HTTPS);
        // Path-style access puts the bucket name in the URL path instead of the host name, and the
        // endpoint from preferences replaces the default host.
        s3= new AmazonS3Client(new BasicAWSCredentials(key, secret), config);
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3.setEndpoint(endpoint);

        // the photos are counted on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // With delimiter "/" only objects directly under the prefix are listed; keys in deeper
        // folders come back as common prefixes and are not counted in size.
        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(photosFolder());

        ListObjectsV2Result result;

        // Pages are followed by continuation token until a result is not truncated, so size covers
        // every page and not only the first.
        do {
            result = s3.listObjectsV2(req);
            for (S3ObjectSummary objs : result.getObjectSummaries()) {
                System.out.println("Object Key: " + objs.getKey());
                size++;
            }
            System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
            req.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The previous default handler is kept and called after all notifications are cancelled,
        // so crashes still reach it.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                mNotifyManager.cancelAll();
                oldHandler.uncaughtException(thread, ex);
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(handler);


        // onPreExecute and onProgressUpdate touch the dialog on the UI thread; doInBackground only
        // publishes integers for them.
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                dialog = new Dialog(RetrievePhotosActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.setContentView(R.layout.layout_first_level_dialog);

                // The dialog cannot be dismissed by the user; only onPostExecute closes it.
                dialog.setCancelable(false);
                TextView title = dialog.findViewById(R.id.first_dialog_title);
                title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                title.setText(getResources().getString(R.string.please_wait));

                message = dialog.findViewById(R.id.first_dialog_message);
                message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                message.setText(getResources().getString(R.string.downloading_photos_second_label));

                progressBarText = dialog.findViewById(R.id.first_dialog_progress_bar_text);
                progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                horizontal = dialog.findViewById(R.id.first_dialog_horizontal_progress);
                horizontal.setVisibility(View.VISIBLE);
                // Example: with 5 listed objects the bar runs from 0 to 4.
                horizontal.setMax(size - 1);

                dialogBar = dialog.findViewById(R.id.first_dialog_progress_bar);
                dialogBar.setVisibility(View.INVISIBLE);

                cancel = dialog.findViewById(R.id.first_dialog_cancel);
                cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                cancel.setVisibility(View.INVISIBLE);
                cancel.setEnabled(false);

                okay = dialog.findViewById(R.id.first_dialog_okay);
                okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Although labelled cancel, this button does not stop anything and only shows the
                // toast.
                okay.setText(getResources().getString(R.string.cancel));
                okay.setOnClickListener(view -> mytoast("Please wait until this Operation is finished"));

                dialog.show();

                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // -1 is the signal from the end of doInBackground: the bar becomes indeterminate
                // and the message shows the last transfer state. Any other value is the object
                // counter shown against size - 1.
                if (values[0] != -1) {
                    horizontal.setProgress(values[0]);
                    progressBarText.setText(String.format(getResources().getString(R.string.delimiter_with_percent), String.valueOf(values[0]), String.valueOf(size - 1)));
                } else {
                    horizontal.setIndeterminate(true);
                    message.setText(String.format(getResources().getString(R.string.downloading_photos_info), status));
                    progressBarText.setText(getResources().getString(R.string.updating_gallery_label));
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // The folder is created with its parents when absent; the mkdirs result is only
                // logged.
                File path = new File(Environment.getExternalStorageDirectory(), "/DCIM/DorvivelRestoredPhotos");

                if(!path.exists()) {
                    if (path.mkdirs()) {
                        System.out.println(path.getAbsolutePath() + " Created");
                    }
                }

                ClientConfiguration config = new ClientConfiguration();
                config.setProtocol(Protocol.HTTPS);
                // A second client with the same settings is built, and the listing is walked again
                // page by page with the same prefix and delimiter.
                s3= new AmazonS3Client(new BasicAWSCredentials(key, secret), config);
                s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                s3.setEndpoint(endpoint);

                ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(photosFolder());

                ListObjectsV2Result result;

                do {

                    result = s3.listObjectsV2(req);

                    for (S3ObjectSummary objs : result.getObjectSummaries()) {

                        objectKey = objs.getKey();

                        // A new TransferUtility is created for every listed object, including the
                        // skipped first one.
                        transferUtility = new TransferUtility(s3, RetrievePhotosActivity.this);

                        // The first listed object, at counter 0, is never downloaded but is still
                        // counted and published below.
                        if(counter != 0) {

                            objectName = objectKey;
                            int i = 0;

                            // The local name is the third "/" segment of the key:
                            // "E/PHOTOS/img.jpg" gives "img.jpg". A key with fewer than three
                            // segments keeps its full key as the name.
                            for(String val: objectName.split("/")) {

                                if(i == 2) {

                                    objectName = val;

                                }
                                i++;
                            }

                            // The object is written to the restore folder under objectName, and
                            // the observer is kept in a field that the final wait loop reads.
                            observer = transferUtility.download(bucketName, objectKey,new File(path, objectName));

                            observer.setTransferListener(new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {

                                    status = state.toString();
                                    // Refreshing before reading the state makes the COMPLETED
                                    // check use the latest recorded state instead of the
                                    // observer's cached one.
                                    observer.refresh();

                                    if (TransferState.COMPLETED.equals(observer.getState())) {
                                        System.out.println("STATE COMPLETE: " + id);
                                        transferState = "STATE COMPLETE";
                                    }
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    // not implemented
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                                    // Float division, so a bytesTotal of 0 gives NaN or infinity
                                    // instead of throwing.
                                    percentage = (float) bytesCurrent / bytesTotal * 100;
                                    ACRA.log.d("percentage", "*/*" + percentage);
                                }
                            });

                            // This background thread does not move to the next object until the
                            // current one reaches a terminal state, so downloads run strictly one
                            // after another.
                            while(!(TransferState.COMPLETED.equals(observer.getState()) || TransferState.FAILED.equals(observer.getState()))) {
                                // busy-wait until the transfer has completed or failed
                                observer.refresh();
                            }
                            if (TransferState.FAILED.equals(observer.getState())) {
                                transferFailed = true;
                            }

                            System.out.println("SUCCESS: " + percentage);
                            // Size is taken from the listing summary, not from the file written,
                            // and is added whether the transfer completed or failed.
                            downloadedSize += (objs.getSize() / 1024);
                            percentage = 0;

                        }

                        counter++;
                        // Shown as counter / (size - 1) by onProgressUpdate.
                        publishProgress(counter);
                    }

                    System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                    // The continuation token from this page drives the next listObjectsV2 call,
                    // and the loop stops at the first page that is not truncated.
                    req.setContinuationToken(result.getNextContinuationToken());

                } while (result.isTruncated());

                // no download ran when the folder held fewer than two objects; a failed last
                // transfer is not waited for
                while (counter > 1 && !transferState.equals("STATE COMPLETE") && !TransferState.FAILED.equals(observer.getState()))
                    publishProgress(-1);

                return null;
            }

            // Runs on the UI thread only after doInBackground has returned, so every download has
            // ended.
            @Override
            protected void onPostExecute(Void result) {

                //------------------ UPDATE DOWNLOAD SIZE ------------------------------
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... parameters) {
                        // Sends service_id and the kilobyte total on its own background task; the
                        // reply is only logged, and the activity does not wait for it before
                        // finishing.
                        JsonParser jsonParser = new JsonParser();
                        jsonParser.request(new String[] {

                                "service_id", "data_download"

                        }, new String[] {

                                serviceId, String.valueOf(downloadedSize)

                        });
                        String output = jsonParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);
                        System.out.println("Update Download Size: " + output);
                        return null;
                    }
                }.execute();
                //----------------------------------------------------------------------

                System.out.println("***DOWNLOADED***"+ downloadedSize);

                File myDir = new File(Environment.getExternalStorageDirectory(), "/DCIM/DorvivelRestoredPhotos");

                // Every file now in the restore folder goes to scanFile, including files left
                // there by earlier restores.
                for(String fileName : myDir.list())
                    scanFile(Environment.getExternalStorageDirectory() + "/DCIM/DorvivelRestoredPhotos/" + fileName);

                horizontal.setVisibility(View.INVISIBLE);
                cancel.setVisibility(View.VISIBLE);
                cancel.setEnabled(true);
                okay.setText(getResources().getString(R.string.yes));

                dialog.dismiss();

                // RetrieveMainActivity receives "Photos" as the action, the photos icon and, after
                // any failed transfer, the connection error message.
                Intent action = new Intent(RetrievePhotosActivity.this, RetrieveMainActivity.class);
                action.putExtra("action", "Photos");
                action.putExtra("icon", R.drawable.new_photos_icon);
                if (transferFailed) {
                    action.putExtra("error", getResources().getString(R.string.exception_connection_message));
                }
                // finish only schedules the close, so startActivity still runs from this activity.
                finish();
                startActivity(action);
            }

        }.execute();
    }


    /**
     * The folder UploadPhotosActivity fills: E/PHOTOS/, E being the username encoded under
     * cloud_user_id + username.
     */
    private String photosFolder() {
        AesEncryption aesEncryption = new AesEncryption("AES");
        String aesKey = settings.getString("cloud_user_id", "") + username;
        try {
            return aesEncryption.encodeAesString(aesKey, username) + "/" + aesEncryption.PHOTOS + "/";
        } catch (UnsupportedEncodingException e) {
            // An UnsupportedEncodingException is wrapped in an unchecked exception, which would
            // end onCreate or doInBackground, the two callers.
            throw new RuntimeException(e);
        }
    }

    /**
     * The file is handed to SingleMediaListener with a callback that does nothing, so nothing here
     * reacts when it completes.
     */
    private void scanFile(final String path) {
        new SingleMediaListener(this , new File(path) , new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Shows message in the custom toast_layout at the bottom centre; if no inflater is returned,
     * nothing is shown.
     */
    @SuppressLint("InflateParams")
    void mytoast(String message) {

        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null) {
            View layout = inflater.inflate(R.layout.toast_layout, null);
            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // This later call replaces the LENGTH_LONG set above, so the toast is short.
            toast.setDuration(Toast.LENGTH_SHORT);
            TextView toastText = layout.findViewById(R.id.toast_text);
            toastText.setText(message);
            toast.show();
        }
    }

    /**
     * Draws a blue arc with a black shadow on a bitmap the size of dialogBar. dialogBar must
     * already be laid out, because a zero width or height makes Bitmap.createBitmap throw.
     */
    public Bitmap RotatingArrow() {

        Bitmap bitmap = Bitmap.createBitmap(dialogBar.getWidth(), dialogBar.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(18);

        paint.setColor(Color.parseColor("#0C7EC0"));

        paint.setShadowLayer(7, 0, 0, Color.BLACK);

        // The 24-pixel inset keeps the 18-pixel stroke and its shadow inside the bitmap edges.
        final RectF oval = new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24);

        // The arc starts at 270 degrees, the top of the oval, and sweeps 135 degrees clockwise.
        canvas.drawArc (oval, 270, 135, false, paint);

        return bitmap;
    }

}
