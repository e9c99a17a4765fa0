/*
 * Runs the main storage screen. It lists a local mirror folder named "cloud" under the app's data
 * directory in a grid, pulls the server's folder and file lists into that mirror, and pushes new
 * content to an S3 bucket before registering it with the server: picked files, gallery photos,
 * videos, recorded audio, files fetched from a URL and a profile photo. A local SQLite database
 * named "files" keeps one row per known server file id in table file, and folder names in
 * cloud_folders. A sync skips ids that already have a row, and uploads add rows from the server's
 * reply. The photo, video and URL uploads pass their data to onUpdatingFileTable through the
 * fields filePath, fileType and sharedType, so those fields must be set before it runs. Network
 * work runs in AsyncTask subclasses; several upload tasks end by finishing and restarting this
 * activity so the grid is redrawn from disk.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WifiReceiver's listener so the connectivity receiver registered in onCreate can call
 * networkAvailable and networkUnavailable. Those two callbacks toggle a status banner and switch
 * every view in the root layout between enabled and disabled. The lint suppression covers the many
 * anonymous AsyncTask classes below, each of which holds a reference to this activity while it
 * runs.
 */
@SuppressLint("StaticFieldLeak")
public class CloudActivity extends AppCompatActivity implements WifiReceiver.NetworkStateReceiverListener {

    /**
     * Audio file created by the record dialog on each press. Proceed uploads it, and FileUploader
     * deletes it afterwards when its type is "audio"; close deletes it directly.
     */
    File recordedFile;
    TextView recordMessage;
    /**
     * Id of the current upload notification, drawn from 0 to 99. It is also saved in settings
     * under "notification_number", and the tasks' onPostExecute reads it back from there to cancel
     * the notification.
     */
    int notificationNumber;
    NotificationCompat.Builder builder;
    FrameLayout networkFrame;
    Typewriter networkLabel;
    WifiReceiver networkStateReceiver;
    Button post;
    TextInputEditText review;
    TextInputEditText title;
    AppCompatRatingBar ratingBar;
    Dialog dialog;
    /**
     * Review dialog state: the rating, title and body sent to the review endpoint. When the server
     * already holds a review, these are overwritten from its reply. json keeps that raw reply for
     * onPostExecute.
     */
    int ratingAmmount = 0;
    String reviewTitle = "";
    String reviewStr = "";
    String json = "";
    /**
     * Screen size in pixels, filled by getDisplaySizes and handed to each FolderAdapter.
     */
    int width, height;
    ImageView mainProfileImage;
    ImageView snackbarIcon;
    TextView snackbarText;
    FrameLayout snackbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    RelativeLayout relativeLayout;
    ImageButton navMenuButton;
    ImageButton search;
    EditText searchField;
    AVLoadingIndicatorView searchIndicator;
    ImageView navProfile;
    TextView navUsername;
    ProgressBar navProgressBar;
    SwipeRefreshLayout gridLayout;
    GridView gridView;
    ProgressBar progressBar;
    TextView filesInfoField;
    /**
     * Account values loaded from settings in onCreate. cloudUserId joined with username is also
     * the key string handed to AesEncryption for every upload.
     */
    String cloudUserId = "";
    String serviceId = "";
    String simCardName = "";
    /**
     * Image paths gathered from the gallery picker in onActivityResult. It is replaced by a new
     * list before a picker opens, and storageUploadPhotos reads it.
     */
    ArrayList<String> picturesSelected;
    /**
     * Shared upload scratch fields. The photo, video and URL paths set filePath, fileType and
     * sharedType, then call onUpdatingFileTable, which reads all three. compressedPath carries the
     * re-encoded profile photo from onPreExecute to its upload step, and profilePicturePath is the
     * avatar shown on screen.
     */
    String sharedType = "", filePath = "", compressedPath = "", fileType = "", profilePicturePath = "";
    /**
     * path is the filesystem folder shown in the grid and fileName is its display label. tempPath
     * holds a copy made from a content stream when the picker gives no file path.
     */
    String password = "", path = "", fileName = "", sharedName = "", tempPath = "";
    /**
     * localFileFolder is the S3 key prefix built in onCreate from the encoded user string plus
     * AesEncryption.CLOUD. type holds the MIME type of the last picked file.
     */
    String type = "", localFileFolder = "", clientId = "";
    /**
     * Used space read from settings; assignHeader truncates it to an int for the drawer's usage
     * bar.
     */
    float totalSize = 0;
    long cameraSize = 0;
    String username = "", firstName = "", lastName = "";
    /**
     * Store page link that the drawer's share item sends as plain text.
     */
    String APP_URL = "https://play.google.com/store/apps/details?id=dorvivel.com.dorvivel";
    /**
     * Server endpoints, one per action, posted to through JsonParser or HttpParseFile: saving a
     * review, naming a SIM card, registering an uploaded file, listing files deleted elsewhere,
     * and replacing the avatar.
     */
    String REVIEW_APP = "https://cloud.storage-host.example/review.php";
    String NAME_SIM_CARD = "https://cloud.storage-host.example/set_sim_card_name.php";
    String UPLOAD_SHARED_FILE = "https://cloud.storage-host.example/app_files/upload_shared_files.php";
    String GET_DELETED_FILES = "https://cloud.storage-host.example/app_files/get_deleted_files.php";
    String UPLOAD_PROFILE_PHOTO = "https://cloud.storage-host.example/upload_profile_photo.php";
    /**
     * Name of the settings file that holds the account, S3 and usage values read in onCreate.
     * PICTURE_STRING below names a separate file that stores only the avatar path.
     */
    static String PREFS_NAME = "myPrefs";
    TextView usernameLabel;
    FloatingActionButton cameraButton, scanDocument, floatingActionButton, createTextFile;
    FloatingActionMenu floatingActionMenu;
    LinearLayout uploadLayout;
    TextView uploadLabel;
    static final String PICTURE_STRING = "profile";
    SharedPreferences preferences;
    /**
     * Upload progress value read by the notification builder; the photo and video tasks reset it
     * to 0 when they finish.
     */
    float percentage = 0;
    URL url;
    boolean profileIsChanged = false;
    /**
     * Set by FileUploader when S3 reports an error or the connection drops. It lives on the
     * activity, and FileUploader restarts the activity at the end of every run, so the next upload
     * starts with a fresh false.
     */
    boolean errorOccured = false;
    NotificationManager manager;
    /**
     * S3 connection values read from settings in onCreate and passed to every S3Uploader,
     * S3Downloader and FolderAdapter.
     */
    String endpoint = "";
    String key = "";
    String secret = "";
    String bucketName = "";
    String unit_package_space = "";
    /**
     * Filled by DeleteFile's background step and read in its onPostExecute. It stays null when no
     * reply has parsed yet, and then every deletion is skipped.
     */
    JSONArray deletedJsonArray;
    SharedPreferences settings;

    /**
     * Request codes that onActivityResult matches to choose the handling for the returned data.
     */
    static int VIDEO_UPLOAD_REQUEST = 77;
    static int STORAGE_UPLOAD_REQUEST = 4;
    static int ANYTHING_UPLOAD_REQUEST = 44;
    static int CHANGE_PROFILE_REQUEST = 59;

    /**
     * Runs a pending task left in files/tasks.txt as one "action->argument" entry. For
     * "changeProfilePicture->/some/dir/me.jpg", the action is "changeProfilePicture" and the
     * argument is the image path. That path is shown in both avatars, stored as profilePicturePath
     * and uploaded.
     */
    @Override
    public void onResume() {
        try {
            // The task file sits in the app's private files directory and is read whole on every
            // resume. Its lines are joined without separators, so only the text before the first
            // "->" and between the first and second "->" is used.
            File file = new File("data/data/" + getPackageName() + "/files/tasks.txt");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // An empty file, or one with an unknown action, is left in place. The known action
                // deletes the file before its work starts, so the task runs once even if loading
                // or the upload fails.
                if (!sb.toString().equals("")) {
                    String results = sb.toString();
                    String action = results.split("->")[0];
                    switch (action) {
                        case "changeProfilePicture":
                            if (file.delete()) {
                                System.out.println(file.getAbsolutePath() + " deleted");
                            }

                            File actionFile = new File(results.split("->")[1]);
                            try {
                                // MemoryPolicy.NO_CACHE makes Picasso read the new image from disk
                                // instead of reusing a cached bitmap of an older avatar.
                                Picasso.with(CloudActivity.this).load(actionFile).transform(new CircleTransform())
                                        .fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(mainProfileImage);
                                Picasso.with(CloudActivity.this).load(actionFile).transform(new CircleTransform())
                                        .fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(navProfile);

                                profilePicturePath = results.split("->")[1];
                                profileIsChanged = true;

                                // uploadProfilePhoto ends by finishing this activity and opening
                                // Login, so this screen's state is not kept past that call.
                                uploadProfilePhoto(results.split("->")[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void networkAvailable() {
        networkLabel.setText("");
        networkFrame.setBackgroundColor(ContextCompat.getColor(CloudActivity.this, R.color.text_green));
        networkLabel.setCharacterDelay(100);
        networkLabel.animateText(getResources().getString(R.string.online_label));

        CountDownTimer timer = new CountDownTimer(1000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The fade only lowers alpha and leaves visibility alone; networkUnavailable sets
                // the frame back to VISIBLE and fades it in from 0.
                ObjectAnimator animator = ObjectAnimator.ofFloat(networkFrame, "alpha",
                        1f, 0f);
                animator.setDuration(500);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

                changeViewsState(findViewById(R.id.activity_cloud_relative_layout), true);
            }
        };
        timer.start();
    }

    @Override
    public void networkUnavailable() {
        networkFrame.setVisibility(View.VISIBLE);
        networkLabel.setText("");
        networkFrame.setBackgroundColor(ContextCompat.getColor(CloudActivity.this, R.color.Red));
        ObjectAnimator animator = ObjectAnimator.ofFloat(networkFrame, "alpha",
                0f, 1f);
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // The listener is attached right after start(). It still receives the end, because the 500
        // ms animation finishes later on the main thread.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                networkLabel.setCharacterDelay(100);
                networkLabel.animateText(getResources().getString(R.string.no_network_access_label));

                changeViewsState(findViewById(R.id.activity_cloud_relative_layout), false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Walks the view tree depth first and gives every descendant, and then v itself, the same
     * enabled state. A plain View skips the loop and is set alone.
     */
    private void changeViewsState(View v, boolean enabled) {
        /* CHANGE ENABLED STATE OF ALL THE CHILDREN */
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                changeViewsState(viewGroup.getChildAt(i), enabled);
            }
        }

        /* CHANGE THE ENABLED STATE OF THE PARENT */
        v.setEnabled(enabled);
    }

    /**
     * Stores the default display's width and height in pixels for the grid adapters.
     */
    private void getDisplaySizes() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sticky immersive full screen: the system bars stay hidden and come back only briefly
        // after a swipe from the edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cloud);

        // The receiver is registered for connectivity changes here and unregistered in onDestroy.
        // Its callbacks touch networkFrame and networkLabel, which are bound in the lines next to
        // the registration.
        networkStateReceiver = new WifiReceiver();
        networkStateReceiver.addListener(this);
        networkFrame = findViewById(R.id.activity_cloud_network_listener_frame);
        networkFrame.setVisibility(View.INVISIBLE);
        networkLabel = findViewById(R.id.activity_cloud_network_listener_label);
        networkLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        getWindow().setNavigationBarColor(Color.WHITE);

        // Creates table file if it is missing, so searchFile, getFilename and the sync can query
        // it.
        createFileTable();

        getDisplaySizes();

        // Two preference files are used. "profile" holds only the avatar path, and PREFS_NAME
        // holds the account, usage and S3 values read below. Missing keys fall back to empty
        // strings or 0.
        preferences = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        profilePicturePath = preferences.getString("picture", "");

        unit_package_space = settings.getString("package_space", "");
        totalSize = settings.getFloat("nav_total_size", 0);
        username = settings.getString("username", "");
        password = settings.getString("password", "");
        cloudUserId = settings.getString("cloud_user_id", "");
        firstName = settings.getString("first_name", "");
        lastName = settings.getString("last_name", "");
        serviceId = settings.getString("service_id", "");
        cameraSize = settings.getLong("camera_size", 0);
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        clientId = settings.getString("client_id", "");

        // Derives this account's S3 key prefix from cloudUserId plus username. If encoding fails,
        // localFileFolder stays empty.
        try {
            AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + username);
            localFileFolder = aesEncryption.encodeAesString(cloudUserId + username, username) + "/" + aesEncryption.CLOUD;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        assignHeader();

        snackbar = findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        snackbarIcon = findViewById(R.id.main_snackbar_icon);
        snackbar.bringToFront();

        // A permit-all thread policy lets disk and network calls run on the main thread without
        // StrictMode penalties. searchCloudFile, DeleteFile.onPostExecute and uploadProfilePhoto's
        // onPreExecute all do file work there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Root of the local mirror. It is created here so that listing the root folder further
        // down gets an array rather than null.
        File file = new File("data/data/" + getPackageName() + "/cloud");
        if (!file.exists()) {
            if (file.mkdirs()) {
                System.out.println(file.getAbsolutePath() + " folder created");
            }
        }

        gridLayout = findViewById(R.id.activity_cloud_swipe_refresh_layout);
        gridView = findViewById(R.id.activity_cloud_grid_view);
        relativeLayout = findViewById(R.id.activity_cloud_grid_relative_layout);
        progressBar = findViewById(R.id.activity_cloud_progress_bar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.INVISIBLE);

        floatingActionMenu = findViewById(R.id.activity_cloud_floating_action_menu);

        // Resets picturesSelected and opens a chooser for any openable file. The result comes back
        // to onActivityResult under ANYTHING_UPLOAD_REQUEST and goes to FileUploader.
        floatingActionButton = findViewById(R.id.activity_cloud_storage_floating_button_upload);
        floatingActionButton.setOnClickListener(view -> {

            floatingActionMenu.close(true);

            picturesSelected = new ArrayList<>();

            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getIntent.setType("*/*");

            Intent chooserIntent = Intent.createChooser(getIntent, "Select file from...");
            startActivityForResult(chooserIntent, ANYTHING_UPLOAD_REQUEST);
        });

        // Opens the text file editor with the account ids and an empty "shared" extra.
        createTextFile = findViewById(R.id.activity_cloud_storage_floating_button_text_file);
        createTextFile.setOnClickListener(view -> {
            floatingActionMenu.close(true);

            Intent intent = new Intent(CloudActivity.this, TextFile.class);
            intent.putExtra("user_id", cloudUserId);
            intent.putExtra("username", username);
            intent.putExtra("shared", "");
            startActivity(intent);
        });

        // The two camera buttons differ only in the action extra they hand to CameraActivity. When
        // camera permission is missing, the tap only requests it with code 2 and launches nothing.
        scanDocument = findViewById(R.id.activity_cloud_storage_floating_button_scan_document);
        scanDocument.setOnClickListener(view -> {
            floatingActionMenu.close(true);

            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CAMERA;
            if (!CloudActivity.hasPermissions(CloudActivity.this, permissions)) {
                ActivityCompat.requestPermissions(CloudActivity.this, permissions, 2);
            } else {
                Intent cameraIntent = new Intent(CloudActivity.this, CameraActivity.class);
                cameraIntent.putExtra("username", username);
                cameraIntent.putExtra("user_id", cloudUserId);
                cameraIntent.putExtra("action", 90);
                startActivity(cameraIntent);
            }
        });

        cameraButton = findViewById(R.id.activity_cloud_storage_floating_button_camera);
        cameraButton.setOnClickListener(view -> {
            floatingActionMenu.close(true);

            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CAMERA;
            if (!CloudActivity.hasPermissions(CloudActivity.this, permissions)) {
                ActivityCompat.requestPermissions(CloudActivity.this, permissions, 2);
            } else {
                Intent cameraIntent = new Intent(CloudActivity.this, CameraActivity.class);
                cameraIntent.putExtra("username", username);
                cameraIntent.putExtra("user_id", cloudUserId);
                cameraIntent.putExtra("action", 91);
                startActivity(cameraIntent);
            }
        });

        // Video recording also needs camera permission. If it is missing, the tap only requests it
        // and RecordVideoActivity does not open.
        FloatingActionButton videoButton = findViewById(R.id.activity_cloud_storage_floating_button_video);
        videoButton.setOnClickListener(view -> {
            floatingActionMenu.close(true);

            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CAMERA;
            if (!CloudActivity.hasPermissions(CloudActivity.this, permissions)) {
                ActivityCompat.requestPermissions(CloudActivity.this, permissions, 2);
            } else {
                Intent intent = new Intent(CloudActivity.this, RecordVideoActivity.class);
                intent.putExtra("user_id", cloudUserId);
                intent.putExtra("username", username);
                startActivity(intent);
            }
        });

        // Audio goes through checkAudioPermission, which opens the record dialog only when
        // RECORD_AUDIO is already granted.
        FloatingActionButton audioButton = findViewById(R.id.activity_cloud_storage_floating_button_audio);
        audioButton.setOnClickListener(v -> {
            floatingActionMenu.close(true);

            checkAudioPermission();
        });

        // A tap on the grid area closes an open action menu. A long press offers an upload or a
        // new sub folder under the current path.
        relativeLayout.setOnClickListener(view -> floatingActionMenu.close(true));

        relativeLayout.setOnLongClickListener(view -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudActivity.this);
            builder1.setCancelable(true);
            String[] options = {
                    "Upload File",
                    "Add Sub Folder"
            };
            builder1.setItems(options,
                    (dialog12, which) -> {
                        switch (which) {
                            case 0:
                                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                getIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                getIntent.setType("*/*");

                                Intent chooserIntent = Intent.createChooser(getIntent, "Select file from...");
                                startActivityForResult(chooserIntent, ANYTHING_UPLOAD_REQUEST);
                                break;
                            case 1:
                                // Passes the display label fileName as the parent name for the
                                // server, and path as the local directory to create the folder in.
                                addStorageFolder(fileName, path);
                                break;
                        }
                    });
            builder1.show();
            return true;
        });

        // Pull to refresh runs a full sync with the server.
        gridLayout.setOnRefreshListener(this::runOnGridView);

        // Defaults to the root mirror. An "object" extra opens a sub folder instead; it is a JSON
        // with "path" and "name" in the shape built by searchCloudFile and showGridView. A JSON
        // error leaves unchanged whichever of the two was not yet read.
        path = "data/data/" + getPackageName() + "/cloud";

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("object")) {
            String results = bundle.getString("object", "");

            try {
                JSONObject jsonObject = new JSONObject(results);
                path = jsonObject.getString("path");
                fileName = jsonObject.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            path = "data/data/" + getPackageName() + "/cloud";
            fileName = getResources().getString(R.string.root_folder);
        }

        // The floating action menu is offered only in the root folder.
        showOrHideFloatingActionMenu(path);

        File folder = new File(path);
        String[] lists = folder.list();

        // A folder with entries is drawn from disk without a sync. An empty root shows the refresh
        // spinner and starts one. An empty sub folder draws nothing.
        if (lists.length > 0) {
            showGridView();
        } else {
            if (lists.length == 0 && path.endsWith("cloud")) {
                gridLayout.setRefreshing(true);
                runOnGridView();
            }
        }

        // A sub folder puts its own name into the upload frame's label.
        if (!path.endsWith("cloud")) {
            uploadLabel.setText(String.format(getResources().getString(R.string.upload_with_value_label), fileName));
        }

    }

    /**
     * Shows and enables the floating menu only when path ends with "cloud", which is how the root
     * mirror is recognised; every sub folder hides it.
     */
    private void showOrHideFloatingActionMenu(String path) {
        /* CHECK IF WE SHOW THE FLOATING ACTION BUTTON  */
        if (path.endsWith("cloud")) {
            floatingActionMenu.setEnabled(true);
            floatingActionMenu.setVisibility(View.VISIBLE);
        } else {
            floatingActionMenu.setEnabled(false);
            floatingActionMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the hold-to-record dialog. Pressing the button starts recording into a new file under
     * files/, and releasing it stops the recording and shows the file name. Proceed uploads the
     * file to the documents folder through FileUploader, and close deletes it.
     */
    private void showRecordDialog() {
        Dialog dialog = new Dialog(CloudActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setContentView(R.layout.record_audio_dialog);

        ImageButton recordButton = dialog.findViewById(R.id.record_audio_dialog_record);
        recordButton.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                            1f, 0.5f,
                            1f, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(400);
                    scaleAnimation.setFillAfter(true);
                    view.startAnimation(scaleAnimation);

                    // Each press gets a file named from the current time to the second, so two
                    // presses within the same second share one name.
                    String timeStamp = DateFormat.format("MM-dd-yyyy-h-mm-ss", System.currentTimeMillis()).toString();
                    recordedFile = new File("data/data/" + getPackageName() + "/files/" + timeStamp + ".mp3");
                    try {
                        if (recordedFile.createNewFile()) {
                            System.out.println(recordedFile.getAbsolutePath() + " created");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A new recorder is made for each press. The calls go source, output format,
                    // encoder, output file, then prepare and start, the order MediaRecorder
                    // expects.
                    mediaRecorder = new MediaRecorder();

                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    mediaRecorder.setOutputFile(recordedFile.getAbsolutePath());

                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();

                        // startTime anchors the elapsed-time label. The runnable, posted with no
                        // delay, updates the label and reposts itself every 500 ms.
                        startTime = System.currentTimeMillis();

                        timerHandler.postDelayed(timerRunnable, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                    // Release plays the press animation in reverse and shrinks the button back to
                    // full size. The recorder is released and cleared even when stop threw.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                            0.5f, 1f,
                            0.5f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(400);
                    scaleAnimation.setFillAfter(true);
                    view.startAnimation(scaleAnimation);

                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        // A recorder that never started, or got no data yet, refuses to stop.
                        e.printStackTrace();
                    }
                    mediaRecorder.release();
                    mediaRecorder = null;

                    // Stops the label updates; the last elapsed time stays as the hint while the
                    // file name is set as the text.
                    timerHandler.removeCallbacks(timerRunnable);

                    recordMessage.setText(recordedFile.getName());
                    break;
            }
            // Returning false leaves the touch unconsumed, so the button's own pressed state and
            // click handling still run.
            return false;
        });
        recordMessage = dialog.findViewById(R.id.record_audio_dialog_time);
        recordMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Button proceedButton = dialog.findViewById(R.id.record_audio_dialog_proceed);
        proceedButton.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Proceed stops here when no recording was made or the file is gone.
            if (recordedFile == null || !recordedFile.exists()) {
                return;
            }

            String filePath = recordedFile.getAbsolutePath();
            String fileName = recordedFile.getName();
            // The folder argument is "/" plus Static.DOCUMENTS, so FileUploader copies the
            // recording into that sub folder of the mirror and registers that folder's name.
            String fileType = "/" + Static.DOCUMENTS;
            new FileUploader(recordedFile.getName(), "audio").execute(filePath, fileName, fileType);
        });

        // Close discards the recording file, if there is one.
        Button closeButton = dialog.findViewById(R.id.record_audio_dialog_close);
        closeButton.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (recordedFile != null && recordedFile.exists()) {
                if (recordedFile.delete()) {
                    System.out.println(recordedFile.getAbsolutePath() + " deleted");
                }
            }
        });

        dialog.show();
    }

    /**
     * Requests RECORD_AUDIO with code 1 when it is missing, and otherwise opens the record dialog.
     * Below Android M neither branch runs, so no dialog opens.
     */
    private void checkAudioPermission() {
        String permission = Manifest.permission.RECORD_AUDIO;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{permission};
            if (!hasPermissions(CloudActivity.this, permissions)) {
                ActivityCompat.requestPermissions(CloudActivity.this, permissions, 1);
            } else {
                showRecordDialog();
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below Android M, or for a null
     * context or array, it returns true without checking.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a directory's entries with sub folders first and files after, each group in
     * listFiles order. Entries that are neither a file nor a directory are dropped. The caller
     * must pass a directory, since listFiles returns null for anything else.
     */
    private File[] sortFiles(File file) {
        List<File> folders = new ArrayList<>();
        List<File> filesList = new ArrayList<>();

        for (File datum : file.listFiles()) {
            if (datum.isDirectory()) {
                folders.add(datum);
            } else if (datum.isFile()) {
                filesList.add(datum);
            }
        }

        List<File> merge = new ArrayList<>();
        merge.addAll(folders);
        merge.addAll(filesList);

        return merge.toArray(new File[merge.size()]);
    }

    /**
     * Draws the current folder from disk only. Each entry becomes a JSON item with its name,
     * absolute path, type "folder" or "file", and extension, and the header line shows the count
     * and total size of the direct files. runOnGridView's onPostExecute repeats these same steps
     * after a sync.
     */
    public void showGridView() {
        gridView.setVisibility(View.VISIBLE);

        File f = new File(path);

        if (f.isDirectory()) {
            File[] files = sortFiles(f);
            boolean showInfo = files.length > 0;
            JSONArray jsonArray = new JSONArray();
            long totalFileSize = 0;
            int fileCount = 0;

            for (File file : files) {
                try {
                    JSONObject jsonObject;
                    String fileExtension = "";

                    System.out.println("Path: " + file.getAbsolutePath());

                    if (file.isDirectory()) {
                        fileExtension = "";
                    } else if (file.isFile()) {
                        // The extension is the text after the last dot. "report.final.pdf" gives
                        // "pdf", ".nomedia" gives "nomedia", and a name without a dot gives "".
                        if (file.getName().contains(".")) {
                            fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                            fileExtension = fileExtension.substring(1);
                        }

                        // Only files count toward the header. A sub folder's contents are not
                        // added, so the size does not include nested files.
                        fileCount++;
                        totalFileSize = totalFileSize + file.length();
                    }

                    jsonObject = new JSONObject();
                    jsonObject.put("name", file.getName());
                    jsonObject.put("path", file.getAbsolutePath());

                    if (file.isDirectory()) {
                        jsonObject.put("type", "folder");
                    } else {
                        if (file.isFile()) {
                            jsonObject.put("type", "file");
                        }
                    }

                    jsonObject.put("extension", fileExtension);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Divides by 1024 while the value stays above 1024, up to GB. For example, 3,145,728
            // bytes becomes 3072 and then 3.00, shown as "3.00 MB". Exactly 1024 bytes stays
            // "1024.00 Bytes", because the tests are strict.
            if (showInfo) {
                String fileSize = " Bytes";
                float fileSizeInFloat = totalFileSize;

                if (fileSizeInFloat > 1024) {
                    fileSizeInFloat = fileSizeInFloat / 1024;
                    fileSize = " KB";
                }

                if (fileSizeInFloat > 1024) {
                    fileSizeInFloat = fileSizeInFloat / 1024;
                    fileSize = " MB";
                }

                if (fileSizeInFloat > 1024) {
                    fileSizeInFloat = fileSizeInFloat / 1024;
                    fileSize = " GB";
                }

                String sizeString = String.format(Locale.ENGLISH, "%.2f", fileSizeInFloat);

                filesInfoField.setEnabled(true);
                filesInfoField.setVisibility(View.VISIBLE);
                filesInfoField.setText(String.format(getResources().getString(R.string.files_info_label), this.fileName,
                        String.valueOf(fileCount), sizeString, fileSize));
            } else {
                filesInfoField.setEnabled(false);
                filesInfoField.setVisibility(View.INVISIBLE);
            }

            // The current folder in the same JSON shape as the items, handed to the adapter
            // through setReloadingObject.
            JSONObject obj = null;
            try {
                File file = new File(path);
                obj = new JSONObject();
                obj.put("name", file.getName());
                obj.put("path", path);
                obj.put("type", "folder");
                obj.put("extension", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A new adapter each time, given the screen size, the account and S3 settings, and the
            // item list.
            FolderAdapter adapter = new FolderAdapter(CloudActivity.this);
            adapter.setResponsiveValues(width, height);
            adapter.setUser(cloudUserId, username, endpoint, key, secret, bucketName);
            adapter.setJsonArray(jsonArray);
            adapter.setReloadingObject(obj);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Full sync. In the background it creates local folders from the server's folder list and
     * downloads each server file whose id has no row in table file. It then redraws the grid and
     * names the folders that received files. A DeleteFile task is started right after to remove
     * files the server reports as deleted.
     */
    public void runOnGridView() {
        new AsyncTask<Void, Integer, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                Toast.makeText(CloudActivity.this, getResources().getString(R.string.syncing_cloud_label), Toast.LENGTH_SHORT).show();
                // A max of 0 marks the bar as not yet sized; the first progress update sets the
                // max to the file count.
                progressBar.setMax(0);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                // values holds (total, done). The max is set once, from the first update, and the
                // progress follows each later one.
                if (progressBar.getMax() == 0) {
                    progressBar.setMax(values[0]);
                }

                progressBar.setProgress(values[1]);
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> folderArrayList = new ArrayList<>();

                CompareFiles compareFiles = new CompareFiles(cloudUserId);
                String s3Files = compareFiles.compareS3Files();
                System.out.println(s3Files);

                try {
                    JsonParser parser = new JsonParser();
                    parser.request(new String[]{"userId"},
                            new String[]{cloudUserId});

                    // The reply is a "/"-separated list of folder entries. An entry like
                    // "'Work~Notes'" loses its quotes and has "~" turned into "/", which gives the
                    // local folder cloud/Work/Notes.
                    String results = parser.makeHttpRequest("https://cloud.storage-host.example/app_files/return_all_folders.php");
                    String[] folderNames = results.split("/");

                    JSONArray jsonArray = new JSONArray();

                    for (String aFolderName : folderNames) {
                        // A bare newline, such as the text after the last "/", is skipped.
                        if (!aFolderName.equals("\n")) {
                            JSONObject obj = new JSONObject();
                            obj.put("folder", aFolderName);

                            jsonArray.put(obj);

                            String relativePath = aFolderName.replaceAll("'", "").replaceAll("~", "/");

                            File folder = new File("data/data/" + getPackageName() + "/cloud/" + relativePath);
                            // Canonical paths keep a name that contains ".." from creating folders
                            // outside the mirror; such entries are neither recorded nor created.
                            // An empty relative path is the root itself and gets no folder row.
                            if (isInsideCloudFolder(folder)) {
                                if (!relativePath.equals("")) {
                                    updateFolderDatabase(relativePath);
                                }

                                if (!folder.exists()) {
                                    if (folder.mkdirs()) {
                                        System.out.println(folder.getAbsolutePath() + " folder created");
                                    }
                                }
                            }
                        }
                    }

                    System.out.println("Folders: " + jsonArray.toString());

                    JsonParser files = new JsonParser();
                    files.request(new String[]{"userId"},
                            new String[]{cloudUserId});

                    String response = files.makeHttpRequest("https://cloud.storage-host.example/app_files/get_root_files.php");
                    System.out.println("Get Files: " + response);

                    JSONObject rootObject = new JSONObject(response);
                    JSONArray filesArray = rootObject.getJSONArray("files");

                    // The first update carries the total, which onProgressUpdate uses as the bar's
                    // max.
                    publishProgress(filesArray.length(), 0);

                    int index = 0;

                    for (int i = 0; i < filesArray.length(); i++) {
                        JSONObject object = filesArray.getJSONObject(i);

                        // A file id that already has a row in table file counts as present and
                        // only advances the progress.
                        if (!searchFile(object.getString("id"))) {
                            File file;
                            String folderName;

                            // The folder name is collected for the closing snackbar. A file with
                            // folderId 0 belongs to the root and is reported under the root label.
                            if (object.getInt("folderId") != 0) {
                                folderName = object.getString("folderName");
                                folderArrayList.add(folderName);
                            } else {
                                folderName = getResources().getString(R.string.root_folder);
                                folderArrayList.add(folderName);
                            }

                            if (object.getInt("folderId") != 0) {
                                // Searches the mirror for the local directory named like the
                                // server folder and takes the first hit as the target directory.
                                FileSearch fileSearch = new FileSearch("data/data/" + getPackageName() + "/cloud",
                                        object.getString("folderName"));
                                String fileName = object.getString("originalFilename");
                                String filePath = fileSearch.getResult().get(0);
                                file = new File(filePath + "/" + fileName);

                                S3Downloader downloader = new S3Downloader(endpoint, key, secret, bucketName);
                                downloader.setRegion("us-east-1");

                                System.out.println("KEY: " + object.getString("localFilePath"));

                                // The record's localFilePath is the S3 object key to download.
                                String objectKey = object.getString("localFilePath");
                                if (isInsideCloudFolder(file)) {
                                    try {
                                        downloader.downloadFile(objectKey, file);

                                        ++index;
                                        publishProgress(filesArray.length(), index);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Not downloaded: no row, so the next sync tries it again
                                        continue;
                                    }
                                }
                            } else {
                                // A root file goes straight into the mirror root under its
                                // original name.
                                String filePath = "data/data/" + getPackageName() + "/cloud/" + object.getString("originalFilename");
                                file = new File(filePath);

                                S3Downloader downloader = new S3Downloader(endpoint, key, secret, bucketName);
                                downloader.setRegion("us-east-1");

                                System.out.println("KEY: " + object.getString("localFilePath"));

                                String objectKey = object.getString("localFilePath");
                                if (isInsideCloudFolder(file)) {
                                    try {
                                        downloader.downloadFile(objectKey, file);

                                        ++index;
                                        publishProgress(filesArray.length(), index);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Not downloaded: no row, so the next sync tries it again
                                        continue;
                                    }
                                }
                            }

                            // The id is recorded only after the download step, so a file that
                            // failed to download is tried again by the next sync.
                            updateDatabase(object);
                        } else {
                            ++index;
                            publishProgress(filesArray.length(), index);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return folderArrayList;
            }

            @Override
            protected void onPostExecute(ArrayList<String> folders) {

                // Redraws the grid exactly as showGridView does, then reports which folders
                // received new files.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                gridLayout.setRefreshing(false);
                gridView.setVisibility(View.VISIBLE);

                File f = new File(path);

                if (f.isDirectory()) {
                    File[] files = sortFiles(f);
                    boolean showInfo = files.length > 0;
                    JSONArray jsonArray = new JSONArray();
                    long totalFileSize = 0;
                    int fileCount = 0;

                    for (File file : files) {
                        try {
                            JSONObject jsonObject;
                            String fileExtension = "";

                            System.out.println("Path: " + file.getAbsolutePath());

                            if (file.isDirectory()) {
                                fileExtension = "";
                            } else if (file.isFile()) {
                                if (file.getName().contains(".")) {
                                    fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                                    fileExtension = fileExtension.substring(1);
                                }

                                fileCount++;
                                totalFileSize = totalFileSize + file.length();
                            }

                            jsonObject = new JSONObject();
                            jsonObject.put("name", file.getName());
                            jsonObject.put("path", file.getAbsolutePath());

                            if (file.isDirectory()) {
                                jsonObject.put("type", "folder");
                            } else {
                                if (file.isFile()) {
                                    jsonObject.put("type", "file");
                                }
                            }

                            jsonObject.put("extension", fileExtension);
                            jsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (showInfo) {
                        String fileSize = " Bytes";
                        float fileSizeInFloat = totalFileSize;

                        if (fileSizeInFloat > 1024) {
                            fileSizeInFloat = fileSizeInFloat / 1024;
                            fileSize = " KB";
                        }

                        if (fileSizeInFloat > 1024) {
                            fileSizeInFloat = fileSizeInFloat / 1024;
                            fileSize = " MB";
                        }

                        if (fileSizeInFloat > 1024) {
                            fileSizeInFloat = fileSizeInFloat / 1024;
                            fileSize = " GB";
                        }

                        String sizeString = String.format(Locale.ENGLISH, "%.2f", fileSizeInFloat);

                        filesInfoField.setEnabled(true);
                        filesInfoField.setVisibility(View.VISIBLE);
                        filesInfoField.setText(String.format(getResources().getString(R.string.files_info_label), fileName,
                                String.valueOf(fileCount), sizeString, fileSize));
                    } else {
                        filesInfoField.setEnabled(false);
                        filesInfoField.setVisibility(View.INVISIBLE);
                    }

                    JSONObject obj = null;
                    try {
                        File file = new File(path);
                        obj = new JSONObject();
                        obj.put("name", file.getName());
                        obj.put("path", path);
                        obj.put("type", "folder");
                        obj.put("extension", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    FolderAdapter adapter = new FolderAdapter(CloudActivity.this);
                    adapter.setResponsiveValues(width, height);
                    adapter.setUser(cloudUserId, username, endpoint, key, secret, bucketName);
                    adapter.setJsonArray(jsonArray);
                    adapter.setReloadingObject(obj);
                    gridView.setAdapter(adapter);

                    /* CLEAR THE ARRAY LIST FROM DUPLICATE ELEMENTS */
                    Set<String> arraySet = new HashSet<>();
                    arraySet.addAll(folders);
                    folders.clear();
                    folders.addAll(arraySet);

                    if (folders.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        String folderNamesAdded;
                        if (folders.size() < 1) {
                            folderNamesAdded = getResources().getString(R.string.root_folder_label);
                        } else {
                            // Joins the names with commas and trims the trailing one. ["Root
                            // Folder", "Work"] gives "Root Folder,Work", in whichever order the
                            // set yields them.
                            for (String s : folders) {
                                stringBuilder.append(s);
                                stringBuilder.append(",");
                            }

                            folderNamesAdded = stringBuilder.toString();
                            if (folderNamesAdded.endsWith(",")) {
                                folderNamesAdded = folderNamesAdded.substring(0, folderNamesAdded.length() - 1);
                            }
                        }

                        // Indefinite length: the snackbar stays until its close action is tapped.
                        Snackbar snackbar = Snackbar.make(gridLayout, String.format(getResources().getString(R.string.folders_updated_label),
                                folderNamesAdded), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setActionTextColor(ContextCompat.getColor(CloudActivity.this, R.color.white));
                        snackbar.setAction(getResources().getString(R.string.closer_drawer_action), view -> snackbar.dismiss());
                        snackbar.show();
                    }
                }

                super.onPostExecute(folders);
            }

        }.execute();

        // execute() queues the task on AsyncTask's serial executor, so the deleted-files request
        // starts only after the sync's background work ends.
        new DeleteFile().execute(cloudUserId);
    }

    /**
     * True only when the file's canonical path is the mirror root or lies under it. Appending the
     * separator keeps a sibling such as "cloudX" from matching. Canonical resolution folds ".."
     * and symlinks first, and an IOException counts as outside.
     */
    private boolean isInsideCloudFolder(File file) {
        try {
            String base = new File("data/data/" + getPackageName() + "/cloud").getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a cloud_folders row with only folderName set when no row has that exact name; the other
     * columns stay null. Creating the table here lets the method run before anything else has made
     * it.
     */
    private void updateFolderDatabase(String folderName) {
        try {
            SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            database.execSQL(" CREATE TABLE IF NOT EXISTS cloud_folders(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "folderId INTEGER," +
                    "parentId INTEGER," +
                    "parentName VARCHAR," +
                    "folderName VARCHAR);");

            Cursor cursor = database.rawQuery("SELECT * FROM cloud_folders WHERE folderName=?", new String[]{folderName});
            if (cursor.getCount() == 0) {
                database.execSQL("INSERT INTO cloud_folders(folderName) " +
                        "VALUES(?)", new Object[]{folderName});
                cursor.close();
            }
            if (cursor.getCount() > 0) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when table file has a row for this server id. The id must parse as an int; otherwise
     * the NumberFormatException reaches the caller.
     */
    private boolean searchFile(String id) {
        boolean fileExists = false;

        SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        Cursor cursor = database.rawQuery("SELECT * FROM file WHERE fileId=" + Integer.parseInt(id),
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                fileExists = true;
            }

            cursor.close();
        }

        return fileExists;
    }

    /**
     * Deletes every row with this server id; errors are printed and ignored.
     */
    private void deleteDatabaseFile(String id) {
        try {
            SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            database.execSQL("DELETE FROM file WHERE fileId=" + Integer.parseInt(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the original file name stored for this server id. If several rows match it returns
     * the last one, and if none match it returns "".
     */
    private String getFilename(String id) {
        String filename = "";

        SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        Cursor cursor = database.rawQuery("SELECT originalFilename FROM file WHERE fileId=" + Integer.parseInt(id),
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    filename = cursor.getString(cursor.getColumnIndex("originalFilename"));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return filename;
    }

    /**
     * Schema for downloaded and uploaded files, one row per server fileId. The column names match
     * the keys of the server's file JSON, so updateDatabase copies them one to one.
     */
    public void createFileTable() {
        try {
            SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            database.execSQL(" CREATE TABLE IF NOT EXISTS file(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "fileId INTEGER," +
                    "originalFilename VARCHAR(255)," +
                    "extension VARCHAR(255)," +
                    "fileSize INTEGER," +
                    "localFilePath VARCHAR," +
                    "uploadedDate VARCHAR(255)," +
                    "folderId INTEGER," +
                    "unique_hash VARCHAR," +
                    "folderName VARCHAR);");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a row from a server file object unless its id already has one. A missing key throws
     * a JSONException, which is caught, and nothing is stored. Repeating CREATE TABLE IF NOT
     * EXISTS keeps the method working even when createFileTable has not run.
     */
    public void updateDatabase(JSONObject object) {
        try {
            SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            database.execSQL(" CREATE TABLE IF NOT EXISTS file(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "fileId INTEGER," +
                    "originalFilename VARCHAR(255)," +
                    "extension VARCHAR(255)," +
                    "fileSize INTEGER," +
                    "localFilePath VARCHAR," +
                    "uploadedDate VARCHAR(255)," +
                    "folderId INTEGER," +
                    "unique_hash VARCHAR," +
                    "folderName VARCHAR);");

            Cursor cursor = database.rawQuery("SELECT * FROM file WHERE fileId=" + object.getInt("id"),
                    null);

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

            if (cursor.getCount() > 0) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the drawer, header, search, upload frame and files-info views and wires their actions.
     * onCreate calls it before the grid code, because showGridView and runOnGridView write to
     * filesInfoField and onCreate writes to uploadLabel.
     */
    @SuppressLint("HardwareIds")
    public void assignHeader() {
        drawerLayout = findViewById(R.id.activity_cloud_navigation_drawer);
        navigationView = findViewById(R.id.activity_cloud_navigation_view);
        // Returning false at the end tells NavigationView not to mark the tapped item as selected.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_storage_homepage:
                    // Home finishes this screen and starts a fresh one without extras, which opens
                    // the root folder.
                    Intent homePageIntent = new Intent(CloudActivity.this, CloudActivity.class);
                    CloudActivity.this.finish();
                    startActivity(homePageIntent);
                    break;
                case R.id.menu_storage_upload:
                    drawerLayout.closeDrawer(navigationView);

                    picturesSelected = new ArrayList<>();

                    // Gallery picker with multiple selection. Its results arrive under
                    // STORAGE_UPLOAD_REQUEST and go to storageUploadPhotos.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("image/*");
                    pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                    startActivityForResult(pickIntent, STORAGE_UPLOAD_REQUEST);
                    break;
                case R.id.menu_storage_upload_video:
                    drawerLayout.closeDrawer(navigationView);

                    picturesSelected = new ArrayList<>();

                    Intent videoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    videoIntent.setType("video/*");
                    startActivityForResult(videoIntent, VIDEO_UPLOAD_REQUEST);
                    break;
                case R.id.menu_storage_add_folder:
                    drawerLayout.closeDrawer(navigationView);

                    addStorageFolder(fileName, path);
                    break;
                case R.id.menu_disk_usage:
                    drawerLayout.closeDrawer(navigationView);

                    Intent spaceIntent = new Intent(CloudActivity.this, Account.class);
                    spaceIntent.putExtra("camera_size", cameraSize);
                    startActivity(spaceIntent);
                    break;
                case R.id.menu_settings:
                    drawerLayout.closeDrawer(navigationView);

                    Intent settingsIntent = new Intent(CloudActivity.this, SettingsActivity.class);
                    settingsIntent.putExtra("camera_size", cameraSize);
                    startActivity(settingsIntent);
                    break;
                case R.id.menu_exit:
                    drawerLayout.closeDrawer(navigationView);
                    finish();
                    break;
                case R.id.menu_review:
                    showReviewDialog();
                    break;
                case R.id.menu_share:
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, APP_URL);
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_dorvivel_label)));
                    break;
                case R.id.menu_name_sim_card:
                    drawerLayout.closeDrawer(navigationView);

                    showInputTypeDialog("cancelable");
                    break;
                case R.id.menu_report_problem:
                    TicketActivity ticketActivity = new TicketActivity(CloudActivity.this, clientId);
                    ticketActivity.showTicketDialog();
                    break;
                case R.id.menu_promo_video:
                    startActivity(new Intent(CloudActivity.this, VideoActivity.class));
                    break;
                case R.id.menu_upgrade_plan:
                    drawerLayout.closeDrawer(navigationView);

                    // Without READ_PHONE_STATE the listener returns at once and no expiration
                    // dialog appears. Otherwise the dialog gets the SIM serial, or null when there
                    // is no telephony service.
                    String simCard = null;
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        if (ActivityCompat.checkSelfPermission(CloudActivity.this, Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            return true;
                        }

                        simCard = tm.getSimSerialNumber();
                    }

                    ExpirationDialogActivity expirationDialogActivity = new ExpirationDialogActivity(CloudActivity.this, simCard, cloudUserId);
                    expirationDialogActivity.showExpirationDialog(true);

                    break;
                case R.id.menu_find_device:
                    UserDetails userDetails = new UserDetails(CloudActivity.this);
                    // cloudUserId must hold an integer here, or parseInt throws inside the
                    // listener.
                    boolean isPaid = userDetails.isPaidAccount("cloudUserId", Integer.parseInt(cloudUserId), "paidAccount");
                    if (isPaid) {
                        drawerLayout.closeDrawer(navigationView);

                        Intent findDeviceIntent = new Intent(CloudActivity.this, LocationActivity.class);
                        findDeviceIntent.putExtra("cloud_user_id", cloudUserId);
                        findDeviceIntent.putExtra("picture", profilePicturePath);
                        startActivity(findDeviceIntent);
                    } else {
                        Snackbar.make(gridLayout, getResources().getString(R.string.available_on_purchase_label), Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.menu_change_profile_picture:
                    drawerLayout.closeDrawer(navigationView);

                    // The picker is started without a request code. onResume handles a task whose
                    // action is "changeProfilePicture", the same word passed here as "result".
                    Intent intent = new Intent(CloudActivity.this, FilePickerActivity.class);
                    intent.putExtra("type", "images");
                    intent.putExtra("action", "selectOne");
                    intent.putExtra("result", "changeProfilePicture");
                    startActivity(intent);
                    break;
            }
            return false;
        });

        navMenuButton = findViewById(R.id.activity_cloud_compat_menu_button);
        navMenuButton.setOnClickListener(view -> drawerLayout.openDrawer(navigationView));

        View headerView = navigationView.getHeaderView(0);
        RelativeLayout navLayout = headerView.findViewById(R.id.activity_main_navigation_relative_layout);
        navProfile = navLayout.findViewById(R.id.activity_main_navigation_drawer_profile);
        navUsername = navLayout.findViewById(R.id.activity_main_navigation_drawer_username_text_view);
        // The drawer shows the first and last name with the username on a second line; the main
        // label shows only the names.
        navUsername.setText(String.format(getResources().getString(R.string.space_username), firstName, lastName + "\n" + username));

        navProfile.setOnClickListener(view -> {
            if (!profilePicturePath.equals("")) {
                Intent imageIntent = new Intent(CloudActivity.this, ImageActivity.class);
                imageIntent.putExtra("profile_picture_path", profilePicturePath);
                startActivity(imageIntent);
                overridePendingTransition(0, 0);
            }
        });

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

        usernameLabel = findViewById(R.id.activity_cloud_username_label);
        usernameLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        usernameLabel.setText(String.format(getResources().getString(R.string.space_username), firstName, lastName));

        mainProfileImage = findViewById(R.id.activity_cloud_profile_main);

        navProgressBar = navLayout.findViewById(R.id.activity_main_navigation_progress_bar);

        // package_space is the usage bar's max and must be an integer string. Used space is
        // truncated, so 2.7 shows as 2.
        if (!unit_package_space.equals("")) {
            navProgressBar.setMax(Integer.parseInt(unit_package_space));
            navProgressBar.setProgress((int) totalSize);
        }

        // The avatar loads only when the stored file still exists. The main image becomes
        // clickable only in that case, unlike the drawer image, whose listener is set above.
        if (!profilePicturePath.equals("")) {
            try {
                File photoFile = new File(profilePicturePath);
                if (photoFile.exists()) {
                    Picasso.with(CloudActivity.this).load(photoFile).transform(new CircleTransform())
                            .fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(mainProfileImage);
                    Picasso.with(CloudActivity.this).load(photoFile).transform(new CircleTransform())
                            .fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(navProfile);

                    mainProfileImage.setOnClickListener(view -> {
                        if (!profilePicturePath.equals("")) {
                            Intent imageIntent = new Intent(CloudActivity.this, ImageActivity.class);
                            imageIntent.putExtra("profile_picture_path", profilePicturePath);
                            startActivity(imageIntent);
                            overridePendingTransition(0, 0);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        uploadLayout = findViewById(R.id.activity_cloud_upload_frame);
        // Upload frame: pick a local file through the system chooser, or type a URL that
        // UrlService downloads and uploads. An empty URL starts nothing.
        uploadLayout.setOnClickListener(view -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudActivity.this);
            builder1.setCancelable(true);
            String[] options = {
                    getResources().getString(R.string.select_local_file_label),
                    getResources().getString(R.string.upload_from_url_label)
            };
            builder1.setItems(options,
                    (dialog12, which) -> {
                        switch (which) {
                            case 0:
                                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                getIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                getIntent.setType("*/*");

                                Intent chooserIntent = Intent.createChooser(getIntent, "Select file from...");
                                startActivityForResult(chooserIntent, ANYTHING_UPLOAD_REQUEST);
                                break;
                            case 1:
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(CloudActivity.this);
                                builder2.setCancelable(true);
                                builder2.setIcon(R.drawable.url_icon);
                                builder2.setTitle(getResources().getString(R.string.enter_url_label));

                                EditText editText = new EditText(CloudActivity.this);
                                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                editText.setHint(getResources().getString(R.string.url_upload_title));

                                builder2.setView(editText);
                                builder2.setNegativeButton(getResources().getString(R.string.cancel), (dialog1, which1) -> dialog1.dismiss());

                                builder2.setPositiveButton(getResources().getString(R.string.upload_label), (dialog13, which12) -> {
                                    if (!editText.getText().toString().equals("")) {
                                        dialog13.dismiss();
                                        new UrlService(editText.getText().toString()).execute(editText.getText().toString());
                                    }
                                });

                                builder2.show();
                                break;
                        }
                    });
            builder1.show();
        });
        uploadLabel = findViewById(R.id.activity_cloud_upload_label);

        searchField = findViewById(R.id.activity_cloud_search_field);
        searchField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        search = findViewById(R.id.activity_cloud_search_button);
        // A search runs only when the field holds text.
        search.setOnClickListener(view -> {
            if (!searchField.getText().toString().equals("")) {
                searchCloudFile(searchField.getText().toString());
            }
        });

        searchIndicator = findViewById(R.id.activity_cloud_search_indicator);
        searchIndicator.hide();

        // Hidden until a grid draw finds entries. Tapping it offers the same upload and sub folder
        // choices as a long press on the grid.
        filesInfoField = findViewById(R.id.activity_cloud_files_info);
        filesInfoField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        filesInfoField.setEnabled(false);
        filesInfoField.setVisibility(View.INVISIBLE);
        filesInfoField.setOnClickListener(view -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(CloudActivity.this);
            builder1.setCancelable(true);
            String[] options = {
                    "Upload File",
                    "Add Sub Folder"
            };
            builder1.setItems(options,
                    (dialog12, which) -> {
                        switch (which) {
                            case 0:
                                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                getIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                getIntent.setType("*/*");

                                Intent chooserIntent = Intent.createChooser(getIntent, "Select file from...");
                                startActivityForResult(chooserIntent, ANYTHING_UPLOAD_REQUEST);
                                break;
                            case 1:
                                addStorageFolder(fileName, path);
                                break;
                        }
                    });
            builder1.show();
        });
    }

    /**
     * Searches the mirror for the keyword on the main thread. Each result is a JSON string with
     * filename, type and filepath. Several results open a list to pick from, one result opens
     * directly, and none shows a snackbar. A folder opens a new CloudActivity and a file opens
     * FileActivity, each given the JSON item shape that showGridView builds.
     */
    private void searchCloudFile(String keyword) {
        searchIndicator.show();

        try {
            SearchFileKeyword searchFileKeyword = new SearchFileKeyword(CloudActivity.this, "data/data/"
                    + getPackageName() + "/cloud", keyword);

            if (searchFileKeyword.getResult().size() > 0) {
                if (searchFileKeyword.getResult().size() > 1) {
                    String[] filenames = new String[searchFileKeyword.getResult().size()];
                    String[] filePaths = new String[searchFileKeyword.getResult().size()];
                    for (int i = 0; i < searchFileKeyword.getResult().size(); i++) {
                        try {
                            JSONObject obj = new JSONObject(searchFileKeyword.getResult().get(i));
                            // Each list label joins filename and type as given. A result that
                            // fails to parse leaves null at its place in both arrays.
                            filenames[i] = obj.getString("filename") + obj.getString("type");
                            filePaths[i] = obj.getString("filepath");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(CloudActivity.this);
                    builder.setCancelable(true);
                    builder.setItems(filenames,
                            (dialog, which) -> {
                                try {
                                    JSONObject jsonObject;
                                    Intent intent;
                                    String fileExtension = "";
                                    Class activityClass = null;

                                    File file = new File(filePaths[which]);

                                    if (file.isDirectory()) {
                                        fileExtension = "";
                                    } else {
                                        if (file.isFile()) {
                                            if (file.getName().contains(".")) {
                                                fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                                                fileExtension = fileExtension.substring(1);
                                            }
                                        }
                                    }

                                    jsonObject = new JSONObject();
                                    jsonObject.put("name", file.getName());
                                    jsonObject.put("path", file.getAbsolutePath());

                                    if (file.isDirectory()) {
                                        jsonObject.put("type", "folder");
                                        activityClass = CloudActivity.class;
                                    } else if (file.isFile()) {
                                        jsonObject.put("type", "file");
                                        activityClass = FileActivity.class;
                                    }

                                    jsonObject.put("extension", fileExtension);

                                    intent = new Intent(CloudActivity.this, activityClass);
                                    intent.putExtra("object", jsonObject.toString());
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                    builder.show();
                } else {
                    try {
                        JSONObject obj = new JSONObject(searchFileKeyword.getResult().get(0));

                        JSONObject jsonObject;
                        Intent intent;
                        String fileExtension = "";
                        Class activityClass = null;

                        File file = new File(obj.getString("filepath"));

                        if (file.isDirectory()) {
                            fileExtension = "";
                        } else {
                            if (file.isFile()) {
                                if (file.getName().contains(".")) {
                                    fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                                    fileExtension = fileExtension.substring(1);
                                }
                            }
                        }

                        jsonObject = new JSONObject();
                        jsonObject.put("name", file.getName());
                        jsonObject.put("path", file.getAbsolutePath());

                        if (file.isDirectory()) {
                            jsonObject.put("type", "folder");
                            activityClass = CloudActivity.class;
                        } else if (file.isFile()) {
                            jsonObject.put("type", "file");
                            activityClass = FileActivity.class;
                        }

                        jsonObject.put("extension", fileExtension);

                        intent = new Intent(CloudActivity.this, activityClass);
                        intent.putExtra("object", jsonObject.toString());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Snackbar.make(gridLayout, getResources().getString(R.string.none_search_results_label), Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field is cleared and the indicator hidden whatever the outcome.
        searchField.setText("");
        searchIndicator.hide();
    }

    /**
     * Dialog that names the current SIM card on the server. The type "cancelable" enables the
     * cancel button and back dismissal. Any other value turns both off, so only okay closes the
     * dialog.
     */
    public void showInputTypeDialog(String type) {
        Dialog dialog = new Dialog(CloudActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setContentView(R.layout.sim_card_name_dialog);

        Button okay;
        Button cancel;
        ImageButton info;
        EditText edit;

        info = dialog.findViewById(R.id.sim_card_name_info_button);
        // The info button reveals the help text once, scaling it up from zero height over 400 ms,
        // and then disables itself.
        info.setOnClickListener(view -> {
            view.setEnabled(false);

            TextView textView = dialog.findViewById(R.id.sim_card_name_info);
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            textView.setVisibility(View.VISIBLE);

            ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "scaleY",
                    0f, 1f);
            animator.setDuration(400);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        });

        edit = dialog.findViewById(R.id.sim_card_dialog_name);
        edit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        okay = dialog.findViewById(R.id.sim_card_dialog_okay);
        okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is read in onPreExecute on the main thread, before the background step
                // posts the service id, SIM serial and name, each URL-encoded. The dialog closes
                // right away without waiting for the reply.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        simCardName = edit.getText().toString();
                    }

                    @SuppressLint("HardwareIds")
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            String serviceId = settings.getString("service_id", null);

                            String iccid = null;
                            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            // Without READ_PHONE_STATE the request is skipped without a message.
                            if (ActivityCompat.checkSelfPermission(CloudActivity.this, Manifest.permission.READ_PHONE_STATE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                return null;
                            }

                            if (tm != null) {
                                iccid = tm.getSimSerialNumber();
                            }

                            JsonParser parser = new JsonParser();
                            parser.request(new String[]{"service_id", "iccid", "card_name"},
                                    new String[]{URLEncoder.encode(serviceId, "UTF-8"), URLEncoder.encode(iccid, "UTF-8"),
                                            URLEncoder.encode(simCardName, "UTF-8")});

                            String results = parser.makeHttpRequest(NAME_SIM_CARD);
                            System.out.println("Set Sim Card Name: " + results);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                    }
                }.execute();

                edit.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        cancel = dialog.findViewById(R.id.sim_card_dialog_cancel);
        cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (type.equals("cancelable")) {
            dialog.setCancelable(true);
            cancel.setEnabled(true);
        } else {
            dialog.setCancelable(false);
            cancel.setEnabled(false);
        }
        cancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * True when cloud_folders has a row with this name. The match ignores the parent, so a name
     * already used under any folder counts as taken.
     */
    private boolean folderExists(String folderName) {
        SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        Cursor cursor = database.rawQuery("SELECT folderName FROM cloud_folders WHERE folderName=?", new String[]{folderName});
        boolean hasFolder = cursor.getCount() > 0;
        cursor.close();

        return hasFolder;
    }

    /**
     * Posts a new folder's owner, name and parent name to the server and toasts the message field
     * of the JSON reply. Any failure yields "" and no toast.
     */
    private class CloudFolder extends AsyncTask<String, Void, String> {
        private String ADD_STORAGE_FOLDER = "https://cloud.storage-host.example/add_storage_folder.php";

        @Override
        protected String doInBackground(String... strings) {
            try {
                JsonParser parser = new JsonParser();
                parser.request(new String[]{"username", "folderName", "parentFolder"},
                        new String[]{strings[0], strings[1], strings[2]});

                String response = parser.makeHttpRequest(ADD_STORAGE_FOLDER);
                System.out.println("Add Storage Folder: " + response);

                JSONObject obj = new JSONObject(response);
                return obj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);

            if (!message.equals("")) {
                Toast.makeText(CloudActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dialog that asks for a folder name, asks the server to create it under parentFolder, and
     * makes the matching directory under path. Only when the local directory is newly made is it
     * recorded in cloud_folders and the activity restarted. The restart opens the root, because
     * the new intent carries no extras.
     */
    public void addStorageFolder(String parentFolder, String path) {
        Dialog dialog = new Dialog(CloudActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setContentView(R.layout.layout_first_level_dialog);

        TextView title = dialog.findViewById(R.id.first_dialog_title);
        Button okay;
        Button cancel;
        EditText edit;
        TextView message;
        ProgressBar bar;

        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        title.setText(getResources().getString(R.string.add_folder_name_info));

        edit = dialog.findViewById(R.id.first_dialog_edit);
        edit.setVisibility(View.VISIBLE);
        edit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        bar = dialog.findViewById(R.id.first_dialog_horizontal_progress);
        bar.setVisibility(View.INVISIBLE);

        message = dialog.findViewById(R.id.first_dialog_message);
        message.setVisibility(View.INVISIBLE);
        message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        message.setText(getResources().getString(R.string.sim_card_name));

        okay = dialog.findViewById(R.id.first_dialog_okay);
        okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        okay.setOnClickListener(view -> {
            dialog.dismiss();

            String folderName = edit.getText().toString();

            // A name already in cloud_folders is rejected with a snackbar before any request is
            // sent.
            if (!folderExists(folderName)) {
                CloudFolder folder = new CloudFolder();
                folder.execute(username, folderName, parentFolder);

                dialog.dismiss();

                File file = new File(path, folderName);
                if (!file.exists()) {
                    if (file.mkdirs()) {
                        updateFolderDatabase(folderName);

                        System.out.println(file.getAbsolutePath() + " folder created");

                        Intent refreshIntent = new Intent(CloudActivity.this, CloudActivity.class);
                        finish();
                        startActivity(refreshIntent);
                    }
                }
            } else {
                Snackbar.make(gridLayout, getResources().getString(R.string.folder_already_exists_label),
                        Snackbar.LENGTH_SHORT).show();
            }
        });

        cancel = dialog.findViewById(R.id.first_dialog_cancel);
        cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        dialog.setCancelable(true);
        cancel.setEnabled(true);

        cancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Opens the review dialog and, in parallel, posts the current fields. When the server answers
     * with status "select", the earlier review is shown read-only and posting is disabled.
     * onPostExecute runs on the main thread only after this method returns, so the dialog views
     * are bound by then.
     */
    public void showReviewDialog() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JsonParser parser = new JsonParser();
                    parser.request(new String[]{"user_id", "title", "review", "rating"},
                            new String[]{cloudUserId, URLEncoder.encode(reviewTitle, "UTF-8"),
                                    URLEncoder.encode(reviewStr, "UTF-8"), String.valueOf(ratingAmmount)});

                    json = parser.makeHttpRequest(REVIEW_APP);
                    System.out.println("Review App: " + json);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // An empty or non-JSON reply throws into the catch and leaves the dialog
                    // editable.
                    JSONObject obj = new JSONObject(json);
                    if (obj.getString("status").equals("select")) {
                        // The title and review come back URL-encoded and the rating as a string; a
                        // rating of "4" sets four stars.
                        reviewTitle = URLDecoder.decode(obj.getString("title"), "UTF-8");
                        reviewStr = URLDecoder.decode(obj.getString("review"), "UTF-8");
                        ratingAmmount = Integer.parseInt(obj.getString("rating"));
                        ratingBar.setRating(ratingAmmount);

                        ratingBar.setEnabled(false);

                        title.setText(reviewTitle);
                        title.setEnabled(false);

                        review.setText(reviewStr);
                        review.setEnabled(false);

                        post.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                super.onPostExecute(aVoid);
            }
        }.execute();

        Dialog dialog = new Dialog(CloudActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setContentView(R.layout.review_dialog_layout);

        ratingBar = dialog.findViewById(R.id.review_dialog_rating_bar);
        // Stores the star value truncated to an int, so 3.5 becomes 3.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> ratingAmmount = (int) rating);

        title = dialog.findViewById(R.id.review_dialog_title);
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Post stays disabled until both title and review hold text; each watcher also
                // checks the other field.
                if (charSequence.toString().equals("") || review.getText().toString().equals("")) {
                    post.setEnabled(false);
                } else {
                    post.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        review = dialog.findViewById(R.id.review_dialog_review);
        review.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        review.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                System.out.println("Char Sequence: " + charSequence);

                if (charSequence.toString().equals("") || title.getText().toString().equals("")) {
                    post.setEnabled(false);
                } else {
                    post.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        post = dialog.findViewById(R.id.review_dialog_post);
        post.setEnabled(false);
        post.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reviewTitle = title.getText().toString();
                reviewStr = review.getText().toString();

                // Empty text or a zero rating blocks the post. A zero rating also pulses the stars
                // up to 1.2 times their size and back, 400 ms each way.
                if (reviewTitle.equals("") || reviewStr.equals("") || ratingAmmount == 0) {
                    if (ratingAmmount == 0) {
                        ScaleAnimation animation = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F);
                        animation.setDuration(400);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(1);

                        ratingBar.startAnimation(animation);
                    }
                } else {
                    // The button is disabled before the request, so a second tap does not start
                    // another post. The dialog closes when the reply arrives.
                    view.setEnabled(false);

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                JsonParser parser = new JsonParser();
                                parser.request(new String[]{"user_id", "title", "review", "rating"},
                                        new String[]{cloudUserId, URLEncoder.encode(reviewTitle, "UTF-8"),
                                                URLEncoder.encode(reviewStr, "UTF-8"), String.valueOf(ratingAmmount)});

                                json = parser.makeHttpRequest(REVIEW_APP);
                                System.out.println("Review App: " + json);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            dialog.dismiss();
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                }
            }
        });

        dialog.show();
    }

    /**
     * Copies source into destination in 1 KB chunks, replacing any earlier content.
     * try-with-resources closes both streams even when a read or write throws.
     */
    public static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Waits for the upload's end, as S3Uploader only queues it; true once it is stored.
     */
    public boolean uploadSharedToS3(String filePath, String sharedPath) {
        try {
            String object;
            AesEncryption aesEncryption = new AesEncryption("AES");

            System.out.println("Filename: " + sharedPath);

            File targetFile = new File(filePath);
            // The object name is the file name encrypted with cloudUserId plus username and then
            // URL-encoded, so the key is sharedPath, "/", and that string. Any exception returns
            // false.
            object = aesEncryption.encrypt(cloudUserId + username, targetFile.getName());

            object = URLEncoder.encode(object, "UTF-8");

            File file = new File(filePath);
            S3Uploader uploader = new S3Uploader(CloudActivity.this, endpoint, key, secret, bucketName);
            uploader.setRegion("us-east-1");
            uploader.uploadFile(sharedPath + "/" + object, file);
            return uploader.awaitEnd();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uploads each picked image to S3 under localFileFolder and registers it through
     * onUpdatingFileTable, with one notification showing meanwhile. A single image gets a
     * big-picture notification of itself. When the loop ends, the task cancels the notification
     * and restarts the activity.
     */
    public void storageUploadPhotos(int size) {
        notificationNumber = new Random().nextInt(100);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // On Android O and later a notification channel must exist before notify is
                // called.
                String channelId = getResources().getString(R.string.storage_upload_photos_channel);
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId,
                            NotificationManager.IMPORTANCE_HIGH);
                    if (manager != null) {
                        manager.createNotificationChannel(notificationChannel);
                    }
                }

                builder = new NotificationCompat.Builder(CloudActivity.this, "Camera");
                if (size == 1) {
                    // An inSampleSize of 2 decodes the preview at half width and half height, a
                    // quarter of the pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    builder.setContentTitle(getResources().getString(R.string.gallery_label)).setContentText(getResources().getString(R.string.uploading_label));
                    builder.setLargeIcon(BitmapFactory.decodeFile(picturesSelected.get(0)));
                    builder.setProgress(0, 0, true);
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(BitmapFactory.decodeFile(picturesSelected.get(0), options)));

                    Thread thread = new Thread(() -> {
                        for (int i = 0; i <= 10; i++) {
                            builder.setProgress(100, (int) percentage, false);
                            builder.setContentTitle(getResources().getString(R.string.gallery_label)).setContentText(getResources().getString(R.string.uploading_label));

                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        builder.setProgress(0, 0, false);
                        manager.cancel(notificationNumber);
                    });
                } else {
                    builder.setContentTitle(getResources().getString(R.string.gallery_label)).setContentText(getResources().getString(R.string.uploading_photos_label));
                    builder.setProgress(0, 0, true);
                }
                builder.setSmallIcon(R.drawable.dorvivel_logo_m);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);

                manager.notify(notificationNumber, builder.build());

                builder.setOngoing(true);

                // The id is saved so that onPostExecute cancels the notification through settings.
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("notification_number", notificationNumber);
                editor.apply();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                File file;

                for (int i = 0; i < picturesSelected.size(); i++) {
                    // filePath, fileType and sharedType are set before each upload, because
                    // onUpdatingFileTable reads them from the fields. "IMG_1.jpg" gives the
                    // fileType "jpg".
                    filePath = picturesSelected.get(i);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    file = new File(filePath);

                    fileType = file.getName().contains(".")
                            ? file.getName().substring(file.getName().lastIndexOf(".") + 1) : "";

                    sharedType = "Gallery";

                    // A photo that is not stored is not registered.
                    if (!uploadSharedToS3(filePath, localFileFolder)) {
                        continue;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    onUpdatingFileTable(username, localFileFolder, file.getName());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Cancels whichever id settings holds now, then restarts the activity so the grid
                // shows the new Gallery files.
                manager.cancel(settings.getInt("notification_number", 0));
                percentage = 0;

                Toast.makeText(CloudActivity.this, String.format(getResources().getString(R.string.folders_updated_label),
                        "Gallery"), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(CloudActivity.this, CloudActivity.class);
                finish();
                startActivity(intent);

                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Asks the server for files deleted elsewhere, then, on the main thread, removes each one's
     * local copy and its row.
     */
    class DeleteFile extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            JsonParser parser = new JsonParser();
            parser.request(new String[]{"userId"}, new String[]{strings[0]});
            try {
                // The reply must be JSON with a deleted_files array; a parse failure leaves
                // deletedJsonArray as it was.
                JSONObject jsonObject = new JSONObject(parser.makeHttpRequest(GET_DELETED_FILES));
                deletedJsonArray = jsonObject.getJSONArray("deleted_files");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (deletedJsonArray != null) {
                System.out.println("Deleted Files: " + deletedJsonArray.toString());

                try {
                    FileSearch fileSearch;
                    File file;

                    for (int i = 0; i < deletedJsonArray.length(); i++) {
                        JSONObject obj = deletedJsonArray.getJSONObject(i);
                        // The local name comes from table file by server id; the mirror is then
                        // searched for that name and the first hit is deleted. The row is removed
                        // only when the file delete succeeds. An exception ends the loop for all
                        // remaining entries.
                        fileSearch = new FileSearch("data/data/" + getPackageName() + "/cloud",
                                getFilename(obj.getString("fileId")));

                        file = new File(fileSearch.getResult().get(0));
                        if (file.exists()) {
                            if (file.delete()) {
                                System.out.println(file.getAbsolutePath() + " deleted");

                                deleteDatabaseFile(obj.getString("fileId"));
                            }
                        }
                    }

                    // Any entry in the list restarts the activity, even if nothing was deleted
                    // locally.
                    if (deletedJsonArray.length() > 0) {
                        Intent intent = new Intent(CloudActivity.this, CloudActivity.class);
                        finish();
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Registers an uploaded file with the server. On a true status it inserts the returned record
     * into table file and copies the source into cloud/<sharedType>/filename. folder is the S3 key
     * prefix, not a local folder. The extension, size and local source come from the fields
     * fileType and filePath, so callers set those first.
     */
    public void onUpdatingFileTable(String username, String folder, String filename) {
        try {
            AesEncryption aesEncryption = new AesEncryption("AES");

            String obj;
            obj = aesEncryption.encrypt(cloudUserId + username, filename);

            String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();

            JsonParser parser = new JsonParser();
            parser.request(new String[]{"username", "filename", "folder", "object", "extension", "size",
                            "short_url", "shared_type", "date_time"},
                    new String[]{username, URLEncoder.encode(filename, "UTF-8"),
                            folder, URLEncoder.encode(obj, "UTF-8"), fileType, String.valueOf(new File(filePath).length()),
                            getRandomString(), sharedType, dateTime});
            // The reply carries a status and a files array whose first element is the stored
            // record.
            String response = parser.makeHttpRequest(UPLOAD_SHARED_FILE);
            System.out.println("Upload Shared File: " + response);

            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("status")) {
                JSONArray fileArray = jsonObject.getJSONArray("files");
                JSONObject object = fileArray.getJSONObject(0);

                SQLiteDatabase database = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM file WHERE fileId=" + object.getInt("id"),
                        null);
                // Inserts only when the id is new, the same check updateDatabase makes.
                if (cursor.getCount() == 0) {
                    /* INPUT THE VALUES INTO THE TABLE */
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

                // The local copy goes into the folder named by sharedType. When that folder does
                // not exist, opening the output fails with an IOException, which is printed here.
                File file = new File("data/data/" + getPackageName() + "/cloud/" + sharedType + "/" + filename);
                try {
                    copy(new File(filePath), file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three random characters from A-Z and 0-9, sent as the file's short_url. nextFloat in [0,1)
     * times 36 gives an index from 0 to 35.
     */
    protected String getRandomString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 3) {
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering; the source bitmap is left as
     * it is.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Copies the chosen image to files/profile_photo.<ext>, decodes it at half size and turns it
     * upright from its EXIF orientation. It then re-saves the image as JPEG at quality 50 in
     * place, stores its path under "picture" and uploads it as the avatar before opening Login.
     * The file work runs in onPreExecute on the main thread, and compressedPath must be set there
     * before doInBackground reads it.
     */
    public void uploadProfilePhoto(String filePath) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                File file = new File(filePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                snackbarIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                snackbarText.setText(getResources().getString(R.string.saving_profile_image_label));
                snackbar.setVisibility(View.VISIBLE);

                // Slides the banner down from one banner height above the top into view.
                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y",
                        -snackbar.getHeight(), 0f);
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

                File folder = new File("data/data/" + getPackageName() + "/files");

                if (!folder.exists()) {
                    if (folder.mkdirs()) {
                        System.out.println(folder + " Folder Created");
                    }
                }

                // The extension is the text after the last dot, so "me.png" gives "png". A name
                // without a dot gives the whole name, because lastIndexOf returns -1 and the
                // substring starts at 0.
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);

                File picFile = new File(folder, "profile_photo." + extension);
                // An older copy with the same extension is removed first.
                if (picFile.exists()) {
                    if (picFile.delete()) {
                        System.out.println(picFile.getAbsolutePath() + " deleted");
                    }
                }

                try {
                    copy(file, picFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileOutputStream out = null;

                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();

                    bmOptions.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(picFile.toString(), bmOptions);
                    ExifInterface exif = new ExifInterface(picFile.toString());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Only the three pure rotations are corrected; mirrored, normal or undefined
                    // orientations keep the decoded pixels as they are.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;
                    }

                    // Writing to picFile overwrites the copy made above with the rotated,
                    // compressed image.
                    out = new FileOutputStream(picFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

                    SharedPreferences pref = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("picture", picFile.getAbsolutePath()); // Storing string
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                compressedPath = picFile.getAbsolutePath();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    HttpParseFile parseFile = new HttpParseFile();
                    parseFile.request(new String[]{"username"}, new String[]{username});
                    // The file goes up in the form field "avatar" under the name
                    // username_avatar.jpg.
                    parseFile.requestFile(new String[]{"avatar"}, new String[]{username + "_avatar.jpg"},
                            new String[]{compressedPath});
                    String updateAvatar = parseFile.makeHttpRequest(UPLOAD_PROFILE_PHOTO);
                    System.out.println("Upload Profile Photo: " + updateAvatar);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Login receives cloud_user_id and this activity finishes, whether or not the
                // upload succeeded.
                Intent intent = new Intent(CloudActivity.this, Login.class);
                intent.putExtra("cloud_user_id", cloudUserId);
                CloudActivity.this.finish();
                startActivity(intent);

                profileIsChanged = false;

                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Uploads one video to S3 under localFileFolder and registers it as a Gallery file, with a
     * notification that shows its name. Afterwards it cancels the notification and restarts the
     * activity, even when the upload failed.
     */
    public void uploadVideo(String videoPath, String videoName) {
        notificationNumber = new Random().nextInt(100);
        new AsyncTask<Void, Internet, Void>() {

            @Override
            protected void onPreExecute() {
                String channelId = getResources().getString(R.string.storage_upload_videos_channel);
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId,
                            NotificationManager.IMPORTANCE_HIGH);
                    if (manager != null) {
                        manager.createNotificationChannel(notificationChannel);
                    }
                }

                builder = new NotificationCompat.Builder(CloudActivity.this, "Video");
                builder.setContentTitle(getResources().getString(R.string.video_label));
                builder.setProgress(0, 0, true);
                builder.setSmallIcon(R.drawable.dorvivel_logo_m);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getResources()
                        .getString(R.string.notification_upload_video_label), videoName)));

                manager.notify(notificationNumber, builder.build());

                builder.setOngoing(true);

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("notification_number", notificationNumber);
                editor.apply();

                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Same field handoff as the photo upload; "clip.mp4" gives the fileType "mp4".
                filePath = videoPath;

                fileType = new File(filePath).getName().contains(".")
                        ? filePath.substring(filePath.lastIndexOf(".") + 1) : "";

                sharedType = "Gallery";

                percentage = 0;

                // A video that is not stored is not registered.
                if (!uploadSharedToS3(videoPath, localFileFolder)) {
                    return null;
                }

                /* SHOW FILE TO USER */
                percentage = 0;

                onUpdatingFileTable(username, localFileFolder, videoName);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                manager.cancel(settings.getInt("notification_number", 0));
                Toast.makeText(CloudActivity.this, String.format(getResources().getString(R.string.folders_updated_label),
                        "Gallery"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CloudActivity.this, CloudActivity.class);
                finish();
                startActivity(intent);

                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Dispatches picker results by request code: images go to storageUploadPhotos, a profile image
     * to the avatar and uploadProfilePhoto, a video to uploadVideo, and any other file to
     * FileUploader. Any exception shows a generic error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == STORAGE_UPLOAD_REQUEST && resultCode == RESULT_OK && data != null) {
                // A multi-select returns clip data, and a single pick returns one uri. Each uri is
                // resolved to a filesystem path through the MediaStore DATA column, and a uri
                // without a row is skipped.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);
                            picturesSelected.add(picturePath);
                            cursor.close();
                        }
                    }
                } else {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = null;

                    Uri uri = data.getData();
                    if (uri != null) {
                        cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        picturesSelected.add(picturePath);
                        cursor.close();
                    }
                }

                // Runs even when no path resolved. storageUploadPhotos then uploads nothing but
                // still restarts the activity.
                storageUploadPhotos(picturesSelected.size());

                System.out.println("Pictures Selected: " + picturesSelected);
            } else if (requestCode == CHANGE_PROFILE_REQUEST && resultCode == RESULT_OK && data != null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;

                Uri uri = data.getData();
                if (uri != null) {
                    cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                }

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    profilePicturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                }

                File file = new File(profilePicturePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Sample size by file size: under 500 KB decodes at half size and larger files at
                // a quarter. A 300 KB file gives 2 and a 2048 KB file gives 4.
                if (file.length() / 1024 < 500) {
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 4;
                }

                Bitmap picture = BitmapFactory.decodeFile(profilePicturePath, options);

                // getCircleBitmap masks each copy to the circle shown in both avatars.
                mainProfileImage.setImageBitmap(getCircleBitmap(picture));
                navProfile.setImageBitmap(getCircleBitmap(picture));

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("picture", profilePicturePath);
                editor.apply();

                profileIsChanged = true;

                uploadProfilePhoto(profilePicturePath);
            } else if (requestCode == VIDEO_UPLOAD_REQUEST && resultCode == RESULT_OK && data != null) {
                String videoPath = "";
                String[] projection = {MediaStore.Video.Media.DATA};
                Cursor cursor = null;
                Uri selectedVideo = data.getData();
                if (selectedVideo != null) {
                    cursor = getContentResolver().query(selectedVideo, projection, null, null, null);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    int column_index = cursor.getColumnIndex(projection[0]);
                    videoPath = cursor.getString(column_index);
                    cursor.close();
                }

                // The video's file name is used in the notification and as the registered file
                // name.
                File videoFile = new File(videoPath);
                final String videoName = videoFile.getName();

                uploadVideo(videoPath, videoName);
            } else if (requestCode == ANYTHING_UPLOAD_REQUEST && resultCode == RESULT_OK && data != null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;

                Uri uri = data.getData();
                if (uri != null) {
                    cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                }

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);

                    try {
                        File file = new File(filePath);
                        sharedName = file.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    cursor.close();

                    type = getContentResolver().getType(uri);
                }

                // When the DATA column gives no path, the display name is read and the content
                // stream is copied in 1 KB chunks into a Temp folder on external storage. filePath
                // switches to that copy only when the stream opened.
                if (filePath == null && uri != null) {
                    cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        sharedName = cursor.getString(0);
                        cursor.close();

                        try {
                            InputStream inputStream = getContentResolver().openInputStream(uri);
                            int read;
                            byte[] bytes = new byte[1024];
                            File externalCacheDir = new File(Environment.getExternalStorageDirectory(), "Temp");
                            if (!externalCacheDir.exists()) {
                                if (externalCacheDir.mkdirs()) {
                                    System.out.println(externalCacheDir.getAbsolutePath() + " folder created");
                                }
                            }
                            tempPath = externalCacheDir.getAbsolutePath() + "/" + sharedName;
                            OutputStream outputStream = new FileOutputStream(tempPath);
                            if (inputStream != null) {
                                while ((read = inputStream.read(bytes)) != -1) {
                                    outputStream.write(bytes, 0, read);
                                }
                                filePath = tempPath;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The sub folder path relative to the mirror is the text after "cloud" in path, so
                // ".../cloud/Work/Notes" gives "/Work/Notes". The literal labels "Root Folder" and
                // "cloud" mean the root and give "".
                if (filePath != null) {
                    String folderPath = "";
                    File file = new File(filePath);

                    switch (fileName) {
                        case "Root Folder":
                        case "cloud":
                            folderPath = "";
                            break;
                        default:
                            try {
                                folderPath = path.split("cloud")[1];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                    FileUploader uploader = new FileUploader(file.getName(), "files");
                    uploader.execute(filePath, file.getName(), folderPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CloudActivity.this, getResources().getString(R.string.something_went_wrong_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies a file into the local mirror and uploads it to S3 under the user's encrypted prefix,
     * with a dialog showing the uploader's percentage. It then registers the file with the server
     * and table file. It is run with the source path, the file name and the folder path relative
     * to the mirror, and it returns that folder path for the toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class FileUploader extends AsyncTask<String, Float, String> {
        String fileName;
        Dialog dialog;
        TextView dialogTitle, percentField;
        ProgressBar progressBar;
        String type = "";

        FileUploader(String fileName, String type) {
            this.fileName = fileName;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new Dialog(CloudActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setContentView(R.layout.progress_dialog_layout);
            dialog.setCancelable(false);

            dialogTitle = dialog.findViewById(R.id.progress_dialog_title);
            dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dialogTitle.setText(String.format(getResources().getString(R.string.photo_is_uploading_label), fileName));

            progressBar = dialog.findViewById(R.id.progress_dialog_progress);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            percentField = dialog.findViewById(R.id.progress_dialog_percent);
            percentField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);

            // -1 is the failure signal from doInBackground: the dialog closes and an S3 error
            // toast appears. Any other value is a percentage, so 42.6 shows as "43%".
            if (values[0] == -1) {
                dialog.dismiss();

                Toast.makeText(CloudActivity.this, getResources().getString(R.string.s3_error_label),
                        Toast.LENGTH_LONG).show();
            } else {
                progressBar.setProgress(values[0].intValue());
                percentField.setText(String.format(getResources().getString(R.string.percent_value),
                        String.format(Locale.ENGLISH, "%.0f%%", values[0])));
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // The local copy goes to cloud, plus the folder path, plus "/", plus the name, for
            // example cloud/Work/Notes/a.pdf. A failed copy is printed and the upload still goes
            // ahead.
            File selectedFile = new File(strings[0]);
            File cloudFile = new File("data/data/" + getPackageName() + "/cloud"
                    + strings[2] + "/" + strings[1]);
            try {
                copy(selectedFile, cloudFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String filename = strings[1];
            String extension = filename.contains(".") ? filename.substring(filename.lastIndexOf(".") + 1) : "";

            try {
                // The key is this user's encoded prefix, the CLOUD segment, and the encrypted,
                // URL-encoded file name, the same shape uploadSharedToS3 builds with
                // localFileFolder.
                AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + username);
                String object = aesEncryption.encrypt(cloudUserId + username, strings[1]);
                object = URLEncoder.encode(object, "UTF-8");

                String encodedPath = aesEncryption.encodeAesString(cloudUserId + username, username)
                        + "/" + aesEncryption.CLOUD;

                S3Uploader uploader = new S3Uploader(CloudActivity.this, endpoint, key, secret, bucketName);
                uploader.setRegion("us-east-1");
                uploader.uploadFile(encodedPath + "/" + object, selectedFile);

                // Polls once a second while the connection holds, and getState true ends the loop.
                // An uploader error deletes the local copy, publishes -1 and sets errorOccured. A
                // lost connection publishes -1 and sets errorOccured without deleting the copy.
                while (true) {
                    if (new Internet(CloudActivity.this).isAvailable()) {
                        if (uploader.getState()) {
                            break;
                        }
                        if (uploader.errorOccured()) {
                            errorOccured = uploader.errorOccured();
                            if (cloudFile.exists()) {
                                if (cloudFile.delete()) {
                                    System.out.println(cloudFile.getAbsolutePath() + " deleted");
                                }
                            }
                            publishProgress(-1f);
                            break;
                        } else {
                            publishProgress(uploader.getPercentage());

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        publishProgress(-1f);
                        errorOccured = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Registration derives the key again and sends the encrypted name as object; the
                // server's record is then stored through updateDatabase.
                if (!errorOccured) {
                    AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + username);
                    String object = aesEncryption.encrypt(cloudUserId + username, strings[1]);
                    object = URLEncoder.encode(object, "UTF-8");

                    String sharedPath = aesEncryption.encodeAesString(cloudUserId + username, username)
                            + "/" + aesEncryption.CLOUD;

                    String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
                    // The server gets only the last segment of the folder path as shared_type:
                    // "/Work/Notes" becomes "Notes", and the root stays "".
                    String folderName = strings[2];
                    if (folderName.contains("/")) {
                        String[] folderSplit = folderName.split("/");
                        folderName = folderSplit[folderSplit.length - 1];
                    }

                    JsonParser parser = new JsonParser();
                    parser.request(new String[]{"username", "filename", "folder", "object", "extension", "size",
                                    "short_url", "shared_type", "date_time"},
                            new String[]{username, URLEncoder.encode(strings[1], "UTF-8"),
                                    sharedPath, object, extension, String.valueOf(selectedFile.length()),
                                    getRandomString(), folderName, dateTime});
                    String response = parser.makeHttpRequest(UPLOAD_SHARED_FILE);
                    System.out.println("Update Cloud: " + response);

                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("status")) {
                        JSONArray fileArray = jsonObject.getJSONArray("files");
                        JSONObject fileObject = fileArray.getJSONObject(0);

                        updateDatabase(fileObject);

                        System.out.println("Update Cloud: " + response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return strings[2];
        }

        @Override
        protected void onPostExecute(String folder) {
            // The toast names the folder, or the root label when the folder is "", and a failed
            // upload shows no toast. Every run ends by restarting the activity.
            if (dialog.isShowing() && dialog != null) {
                dialog.dismiss();
            }

            if (!errorOccured) {
                if (folder.equals("")) {
                    folder = getResources().getString(R.string.root_folder_label);
                }

                Toast.makeText(CloudActivity.this, String.format(getResources().getString(R.string.folders_updated_label), folder),
                        Toast.LENGTH_SHORT).show();
            }


            // A recorded clip is removed once it has been handed off, whatever the result.
            if (type.equals("audio")) {
                if (recordedFile.exists()) {
                    if (recordedFile.delete()) {
                        System.out.println(recordedFile.getAbsolutePath() + " deleted");
                    }
                }
            }

            Intent intent = new Intent(CloudActivity.this, CloudActivity.class);
            finish();
            startActivity(intent);

            super.onPostExecute(folder);
        }
    }

    /**
     * Downloads a file from a typed URL into Download on external storage, uploads it to S3 and
     * registers it through onUpdatingFileTable. It then deletes the download and shows a snackbar.
     * The dialog title uses the URL's last segment.
     */
    private class UrlService extends AsyncTask<String, Integer, File> {
        String fileName;
        Dialog dialog;
        TextView dialogTitle, percentField;
        ProgressBar progressBar;

        UrlService(String url) {
            fileName = url;
            // Keeps the text after the last "/", so a URL ending in "/photo.png" gives
            // "photo.png".
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new Dialog(CloudActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setContentView(R.layout.progress_dialog_layout);
            dialog.setCancelable(false);

            dialogTitle = dialog.findViewById(R.id.progress_dialog_title);
            dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dialogTitle.setText(String.format(getResources().getString(R.string.photo_is_uploading_label), fileName));

            progressBar = dialog.findViewById(R.id.progress_dialog_progress);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            percentField = dialog.findViewById(R.id.progress_dialog_percent);
            percentField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // -1 shows a wrong-URL snackbar but leaves the dialog open; any other value moves the
            // bar.
            if (values[0] != -1) {
                progressBar.setProgress(values[0]);

                percentField.setText(String.format(getResources().getString(R.string.percent_value),
                        String.valueOf(values[0])));
            } else {
                Snackbar.make(gridLayout, getResources().getString(R.string.wrong_url_label), Snackbar.LENGTH_SHORT).show();
            }
        }

        @Override
        protected File doInBackground(String... strings) {
            HttpURLConnection connection;
            File download;
            FileOutputStream fileOutputStream = null;

            try {
                publishProgress(10);

                String filename = strings[0].substring(strings[0].lastIndexOf("/") + 1);
                download = new File(Environment.getExternalStorageDirectory(), "Download/" + filename);

                // fileType and sharedType are set on the activity for onUpdatingFileTable.
                // sharedType also picks the folder label shown at the end.
                fileType = download.getName().contains(".")
                        ? download.getName().substring(download.getName().lastIndexOf(".") + 1) : "";

                sharedType = getFolderByExtension(fileType);

                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);

                InputStream input = connection.getInputStream();

                fileOutputStream = new FileOutputStream(download);

                // Only a still picture is decoded and saved again; a video or a gif is copied as it comes.
                switch (fileType.matches("jpg|jpeg|png|JPG") ? sharedType : "Documents") {
                    case "Documents":
                        byte buffer[] = new byte[1024];
                        int length;
                        while ((length = input.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        break;
                    // A still picture is decoded and written back as JPEG at quality 100, whatever
                    // its original format.
                    case "Gallery":
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        break;
                    // Reached only when getFolderByExtension gives an image a folder that matches
                    // neither case label. -1 shows the wrong-URL snackbar, and the empty download
                    // still goes on to the upload.
                    default:
                        publishProgress(-1);
                        break;
                }

                publishProgress(50);

                // filePath must point at the download before onUpdatingFileTable runs, because
                // that method takes the size from there and copies the file.
                filePath = download.getAbsolutePath();

                publishProgress(25);

                // A failed upload is not registered, and its download stays.
                if (!uploadSharedToS3(download.getAbsolutePath(), localFileFolder)) {
                    return null;
                }

                publishProgress(75);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                /* SHOW FILE TO THE USER */

                onUpdatingFileTable(username, localFileFolder, filename);

                publishProgress(100);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return download;
            } catch (IOException e) {
                publishProgress(-1);
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(File download) {
            super.onPostExecute(download);

            // After a successful run the download is deleted, and the snackbar naming the folder
            // shows only when that delete works.
            if (dialog.isShowing() && dialog != null) {
                dialog.dismiss();
            }

            if (download != null) {
                if (download.exists()) {
                    if (download.delete()) {
                        Snackbar.make(gridLayout, String.format(getResources().getString(R.string.folders_updated_label),
                                sharedType), Snackbar.LENGTH_SHORT).show();

                        System.out.println(download.getAbsolutePath() + " deleted");
                    }
                }
            }
        }

        /**
         * Maps an extension to a top folder label. The listed picture and video types go to
         * Static.GALLERY, and everything else to Static.DOCUMENTS. Matching is case sensitive, so
         * "PNG" counts as a document while "JPG" is listed.
         */
        private String getFolderByExtension(String extension) {
            String folder;

            switch (extension) {
                case "jpg":
                case "jpeg":
                case "png":
                case "JPG":
                case "3gp":
                case "mp4":
                case "mkv":
                case "gif":
                    folder = Static.GALLERY;
                    break;
                default:
                    folder = Static.DOCUMENTS;
                    break;
                case "doc":
                case "docx":
                case "xls":
                case "xlsx":
                case "mp3":
                case "txt":
                case "json":
                case "pdf":
                    folder = Static.DOCUMENTS;
                    break;
            }

            return folder;
        }
    }

    /**
     * Slides the banner in from above with the given icon and text, then slides it back out after
     * two seconds.
     */
    public void showSnackbar(int icon, String res) {
        snackbarIcon.setImageResource(icon);
        snackbarText.setText(res);

        snackbar.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y",
                -snackbar.getHeight(), 0f);
        animator.setDuration(400);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        CountDownTimer timer = new CountDownTimer(2000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y",
                        0f, -snackbar.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        };
        timer.start();
    }

    /**
     * Draws a white oval that fills the bitmap, then draws the source with SRC_IN, so only pixels
     * inside the oval remain. A square source gives a circle, a wider one gives an ellipse, and
     * the corners stay transparent.
     */
    public Bitmap getCircleBitmap(Bitmap sourceBitmap) {
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);

        return output;
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly, without closing the drawer or the menu first.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the receiver registration made in onCreate.
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
        }
    }

    /* AUDIO RECORDER */

    MediaRecorder mediaRecorder;

    /**
     * Builds the elapsed-time label for recording: 125,000 ms gives 125 seconds, shown as "2:05".
     * The runnable reposts itself every 500 ms until the touch release removes it.
     */
    long startTime = 0;
    /**
     * The Handler is created with the activity on the main thread, so the runnable updates
     * recordMessage on that thread.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            recordMessage.setHint(getResources().getString(R.string.recording_audio_label)
                    + String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));

            timerHandler.postDelayed(this, 500);
        }
    };
}
