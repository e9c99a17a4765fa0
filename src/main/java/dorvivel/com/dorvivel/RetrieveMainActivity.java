/*
 * Lets the user pick one backed-up data category and restore it from an S3-compatible bucket,
 * after showing how much data each category holds. onCreate builds the fullscreen UI from
 * preferences, registers a network listener and starts retrieveDataSize. That task lists the
 * objects under the user's per-category prefixes and converts the byte totals to MB in shared
 * fields. It then fills the size labels, and only at that point installs the checkbox listeners
 * that keep one box checked and track restoreArray, restoreElements and total_retrieve. A retrieve
 * click starts the matching download task, which opens that category's restore activity and
 * finishes this one; messages first go through the default-SMS prompt and continue in
 * onActivityResult. The drawer and the slide-down menu add a profile picture flow, which ends in
 * uploadProfilePhoto, and a SIM card naming dialog.
 */
package dorvivel.com.dorvivel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CALL_LOG;
import static android.Manifest.permission.WRITE_CONTACTS;

/**
 * Registered as a WifiReceiver listener in onCreate, this instance gets networkAvailable and
 * networkUnavailable calls until onDestroy unregisters the receiver. The inner AsyncTask classes
 * read and write this activity's fields directly, from both the background and the UI thread.
 */
@SuppressLint({"StaticFieldLeak","ClickableViewAccessibility"})
public class RetrieveMainActivity extends AppCompatActivity implements WifiReceiver.NetworkStateReceiverListener {
    // Endpoint for the multipart avatar upload in uploadProfilePhoto; its response is only
    // printed.
    String UPLOAD_PROFILE_PHOTO = "https://cloud.backup-host.example/upload_profile_photo.php";
    // Endpoint that the SIM name dialog posts service_id, SIM serial and the typed card name to;
    // its response is only printed.
    String SET_SIM_CARD_NAME = "https://cloud.backup-host.example/set_sim_card_name.php";
    private WifiReceiver networkStateReceiver;
    // Request code that onActivityResult checks before treating the returned data as a picked
    // image.
    public static final int CHANGE_PROFILE_REQUEST = 59;
    // Name of the SharedPreferences file whose "picture" key holds the profile image path;
    // onCreate reads it, while uploadProfilePhoto and onActivityResult write it.
    public static String PICTURE_STRING = "profile";

    SharedPreferences settings;
    // Main preferences file. It holds the S3 endpoint, keys and bucket, the account username and
    // password, the user's name, package_space and data_state, and it receives the sizes this
    // screen writes back.
    public static final String PREFS_NAME = "myPrefs";
    Button retrieve_all_button;
    ImageButton retrieve_contacts_button;
    ImageButton retrieve_messages_button;
    ImageButton retrieve_calendars_button;
    ImageButton retrieve_photos_button;
    ImageButton retrieve_docs_button;
    ImageButton retrieve_call_logs_button;
    ImageButton navMenuButton;

    CheckBox photos_checkbox;
    CheckBox documents_checkbox;
    CheckBox call_log_checkbox;
    CheckBox contacts_checkbox;
    CheckBox messages_checkbox;
    CheckBox calendars_checkbox;
    CheckBox whatsapp_checkbox;

    // Running MB sum of the checked categories: each checkbox listener adds its category's MB on
    // check and subtracts it on uncheck. Example: checking contacts at 1.50 MB gives 1.50;
    // checking photos at 3.00 MB then unchecks contacts (0.00) and adds photos, leaving 3.00.
    double total_retrieve = 0;
    double kilo_total_client_data_size=0;
    double mega_total_client_data_size=0;
    double giga_total_client_data_size=0;

    double mega_size_contacts=0;
    double giga_size_contacts=0;
    double mega_size_messages=0;
    double giga_size_messages=0;
    double mega_size_calendars=0;
    double giga_size_calendars=0;
    double mega_size_log_calls=0;
    double giga_size_log_calls=0;
    double mega_size_photos=0;
    double giga_size_photos=0;
    double mega_size_applications=0;
    double giga_size_applications=0;
    double mega_size_documents=0;
    double giga_size_documents=0;
    double mega_size_total_retrieve=0;
    double giga_size_total_retrieve=0;
    String user = null;
    String pwd = null;
    // Names of checked categories such as "Contacts" or "Call Logs". Listeners add a name on check
    // and remove it on uncheck, and the retrieve handlers remove the category being started. The
    // download tasks pass what is left as the restore_array extra.
    ArrayList<String> restoreArray;
    ProgressBar navProgressBar;
    // Per-category totals. While countS3Files lists the bucket they are byte sums; once it
    // converts them they are megabytes (bytes / 1024 / 1024), and every reader after the scan sees
    // MB.
    float sizeCalendars = 0;
    float sizeCallLogs = 0;
    float sizeContacts = 0;
    float sizeDocuments = 0;
    float sizeMessages = 0;
    float sizePhotos = 0;
    float sizeWhatsApp = 0;


    // The same totals in kilobytes (bytes / 1024), taken before the MB conversion overwrites the
    // size fields.
    float rCalendars = 0;
    float rCallLogs = 0;
    float rContacts = 0;
    float rDocuments = 0;
    float rMessages = 0;
    float rPhotos = 0;
    float rWhatsApp = 0;
    // Sum of the seven MB totals. It is shown as the total data size and saved as total_size.
    float totalSize = 0;


    // 0 while the drop-down menu sits hidden above the screen, 1 while it is slid in. The menu
    // button toggles it, and a touch-down on the activity closes the menu.
    int menuId=0;
    RelativeLayout linearLayout;
    FloatingActionButton fabRetrieve;
    TextView capacity;
    TextView about_us;
    TextView exit;
    TextView message;
    Dialog newDialog;
    Button okay;
    TextView settings_button;
    ImageView dialogBar;
    // Filled from the launching intent's extras. They name the category just handled and the icon
    // for the snackbar shown 500 ms after creation.
    String action="0";
    int icon=0;
    TextView retrieve_title;
    ImageButton whatsapp;
    // about_us only animates while this is 0.
    int roll=0;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    MenuItem uploadItem;
    MenuItem uploadVideo;
    MenuItem addFolderItem;
    MenuItem homePage;
    FrameLayout toolbar;
    Typeface pacifico;
    ImageView logo;
    // Client built in each countS3Files call from the endpoint, key and secret below, which
    // onCreate reads from preferences.
    AmazonS3Client s3;
    String endpoint;
    String key;
    String secret;
    String bucketName;
    Typewriter loading;
    FrameLayout snackbar;
    AVLoadingIndicatorView indicatorView;
    TextView snackbarText;
    ImageView snackbarIcon;
    // Read from preferences and forwarded as the camera_size extra to Account and
    // SettingsActivity.
    long cameraSize = 0;
    // Count of checked categories, kept alongside restoreArray by the checkbox listeners. The
    // download tasks attach restore_array only when this exceeds 1.
    int restoreElements = 0;
    // String from preferences that Integer.parseInt turns into the drawer progress bar's maximum,
    // so it must hold a whole number.
    String unit_package_space = "";
    FrameLayout menu;
    ImageButton menuButton;
    // Text of the SIM name field, copied on the UI thread in onPreExecute so doInBackground never
    // touches the EditText.
    String simCardName = "";
    TextView navUsername;
    ImageView navProfile;
    // Current profile image path. It comes from preferences, from a picked image in
    // onActivityResult, or from tasks.txt in onResume.
    String picturePath = "";
    String firstName = "";
    String lastName = "";
    // Path of the rotated JPEG copy that uploadProfilePhoto's onPreExecute writes and its
    // doInBackground sends.
    String compressedPath = "";
    // Stored nav_total_size. It is truncated to an int as the drawer progress value, measured
    // against the package_space maximum.
    float navTotalSize = 0;

    @Override
    public void networkAvailable() {
        // Only logs. It enables none of the buttons that networkUnavailable turns off.
        Log.d("internet connection:", "true");

    }

    @Override
    public void networkUnavailable() {
        Log.d("internet connection:", "false");
        // The receiver is registered in onCreate after these buttons are looked up, so the fields
        // are set by the time this callback can run. The contacts, messages, calendars, photos and
        // call-log buttons are turned off here.
        retrieve_contacts_button.setEnabled(false);
        retrieve_messages_button.setEnabled(false);
        retrieve_calendars_button.setEnabled(false);
        retrieve_photos_button.setEnabled(false);
        retrieve_call_logs_button.setEnabled(false);
        mytoast(getResources().getString(R.string.no_internet_connection));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches that no child view consumed. A touch-down slides an open menu
        // back above the screen and marks it hidden; returning false leaves the event unconsumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (menuId==1){
                    ObjectAnimator animation = ObjectAnimator.ofFloat(menu, "y", 0,-menu.getHeight());
                    animation.setDuration(400);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                    menuId=0;}
                break;
            default:
                break;
        }
        return false;
    }
    // Slides the top snackbar down from one height above its place, then slides it back up after 5
    // s. Afterwards the view stays VISIBLE, only moved off-screen. drawable must be a resource id,
    // and message replaces whatever text the snackbar held before.
    public void showSnackbar(int drawable,String message){
        snackbarIcon.setImageResource(drawable);
        snackbarText.setText(message);
        snackbar.setVisibility(View.VISIBLE);
        ObjectAnimator animation = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(),0);
        animation.setDuration(400);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        // Only onFinish does work; onTick is empty, so the 1 ms tick interval has no effect on
        // what is shown.
        new CountDownTimer(5000, 1) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                ObjectAnimator animation = ObjectAnimator.ofFloat(snackbar, "y", 0,-snackbar.getHeight());
                animation.setDuration(400);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
            }
        }.start();
    }
    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps that from skipping super.onDestroy.
        try {
            if(networkStateReceiver != null)
                unregisterReceiver(networkStateReceiver);
        } catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
    // Returns false at the first listed permission that is not granted, and true when every one is
    // granted. Below API 23, or with a null context or a null array, it returns true without
    // checking anything.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView or Android throws. The fullscreen
        // and immersive flags hide the status and navigation bars from the first frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        setContentView(R.layout.retrieve_main);

        // From API 21 both system bars get the dark primary colour instead of a translucent status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        fabRetrieve = findViewById(R.id.activity_retrieve_floating_button_retrieve);
        fabRetrieve.setRippleColor(ContextCompat.getColor(this,R.color.colorPrimary));

        contacts_checkbox = findViewById(R.id.checkbox_contacts);
        messages_checkbox = findViewById(R.id.checkbox_messages);
        calendars_checkbox = findViewById(R.id.checkbox_calendars);
        photos_checkbox = findViewById(R.id.checkbox_photos);
        whatsapp_checkbox = findViewById(R.id.checkbox_whatsapp);
        documents_checkbox = findViewById(R.id.checkbox_documents);
        call_log_checkbox = findViewById(R.id.checkbox_call_logs);

        retrieve_contacts_button = findViewById(R.id.retrieve_contacts_button);
        retrieve_messages_button = findViewById(R.id.retrieve_messages_button);
        retrieve_calendars_button = findViewById(R.id.retrieve_calendars_button);
        retrieve_photos_button = findViewById(R.id.retrieve_photos_button);
        retrieve_call_logs_button = findViewById(R.id.retrieve_call_logs_button);
        retrieve_docs_button = findViewById(R.id.retrieve_docs_button);
        retrieve_all_button =  findViewById(R.id.retrieve_btn);
        restoreArray = new ArrayList<>();
        toolbar = findViewById(R.id.retrieve_basic_title);
        snackbar = findViewById(R.id.main_snackbar_frame);
        // Hidden until showSnackbar or a click handler reveals it. bringToFront keeps it drawn
        // above its sibling views.
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        snackbarIcon = findViewById(R.id.snackbar_icon);
        snackbar.bringToFront();
        indicatorView = findViewById(R.id.activity_retrieve_indicator_view);
        Bundle bundle = getIntent().getExtras();
        // Extras mean another screen reopened this one with a result to report: action and icon
        // name the category, with an "Restored" message built from action unless an error text
        // came along.
        if (bundle != null){
            action = bundle.getString("action","");
            icon = bundle.getInt("icon",0);
            // A restore that failed sends its message in "error", as ExceptionHandlerRetrieve does.
            final String error = bundle.getString("error");
            // Before the first layout pass getHeight() is 0, so the slide in showSnackbar would
            // start at its final place. Waiting 500 ms lets the snackbar be measured first.
            new CountDownTimer(500, 1) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    showSnackbar(icon,error != null ? error : action+" have been Restored");
                }
            }.start();
        }

        // network calls are made on the main thread further down
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll switches off every StrictMode check for this thread, so network and disk work
        // on the UI thread, such as the file copy in uploadProfilePhoto, is not flagged.
        StrictMode.setThreadPolicy(policy);


        menuButton = findViewById(R.id.main_basic_menu);
        // menu is looked up just below, but the listener reads it only when clicked, after
        // onCreate has assigned it. Setting VISIBLE first lets the first slide-in show a view that
        // may start hidden. menuId decides between sliding in from one height above and sliding
        // back up.
        menuButton.setOnClickListener(view -> {
            menu.setVisibility(View.VISIBLE);
            ObjectAnimator animation;
            if (menuId==0){
                animation = ObjectAnimator.ofFloat(menu, "y", -menu.getHeight(),0);
                animation.setDuration(400);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                menuId=1;
            }else if (menuId==1){
                animation = ObjectAnimator.ofFloat(menu, "y", 0,-menu.getHeight());
                animation.setDuration(400);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                menuId=0;
            }
        });
        menu = findViewById(R.id.menu);
        menu.bringToFront();


        // Credentials, bucket and stored sizes are read once here. countS3Files uses endpoint,
        // key, secret and bucketName as they stand, so settings changed elsewhere apply only to a
        // new instance of this screen.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        cameraSize = settings.getLong("camera_size", 0);
        unit_package_space = settings.getString("package_space","");
        firstName = settings.getString("first_name","");
        lastName = settings.getString("last_name","");
        navTotalSize = settings.getFloat("nav_total_size",0);

        drawerLayout = findViewById(R.id.activity_retrieve_drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        navigationView = findViewById(R.id.activity_retrieve_navigation_view);
        // Returning false keeps the tapped item from being shown as selected, and each branch
        // closes the drawer first. The profile-picture branch waits for no result here: its
        // "changeProfilePicture" result extra is the same task name that onResume looks for in
        // tasks.txt.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()){
                case R.id.menu_disk_usage:
                    drawerLayout.closeDrawer(navigationView);
                    Intent accountIntent = new Intent(this, Account.class);
                    accountIntent.putExtra("camera_size",cameraSize);
                    startActivity(accountIntent);
                    break;
                case R.id.menu_settings:
                    drawerLayout.closeDrawer(navigationView);
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    settingsIntent.putExtra("camera_size",cameraSize);
                    startActivity(settingsIntent);
                    break;
                case R.id.menu_change_profile_picture:
                    drawerLayout.closeDrawer(navigationView);
                    Intent intent = new Intent(this, FilePickerActivity.class);
                    intent.putExtra("type","images");
                    intent.putExtra("action","selectOne");
                    intent.putExtra("result","changeProfilePicture");
                    startActivity(intent);
                    break;
                case R.id.menu_name_sim_card:
                    drawerLayout.closeDrawer(navigationView);
                    // The "cancelable" type lets this dialog be dismissed with Cancel or the back
                    // key.
                    showInputTypeDialog("cancelable");
                    break;
                case R.id.menu_exit:
                    drawerLayout.closeDrawer(navigationView);
                    finish();
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
                    break;
            }
            return false;
        });
        Menu navMenu= navigationView.getMenu();

        // The listener above has no handler for the storage items of this menu resource, so they
        // are hidden here.
        uploadItem = navMenu.findItem(R.id.menu_storage_upload);
        uploadItem.setVisible(false);
        addFolderItem = navMenu.findItem(R.id.menu_storage_add_folder);
        addFolderItem.setVisible(false);
        homePage = navMenu.findItem(R.id.menu_storage_homepage);
        homePage.setVisible(false);
        uploadVideo = navMenu.findItem(R.id.menu_storage_upload_video);
        uploadVideo.setVisible(false);

        // Exit is given a back label and icon; its handler still just finishes this activity.
        MenuItem exitItem = navMenu.findItem(R.id.menu_exit);
        exitItem.setTitle(getResources().getString(R.string.back_button));
        exitItem.setIcon(R.drawable.back_button);


        drawerLayout.setDrawerElevation(2f);
        navMenuButton = findViewById(R.id.activity_retrieve_compat_menu_button);
        navMenuButton.setOnClickListener(view -> drawerLayout.openDrawer(navigationView));

        View header = navigationView.getHeaderView(0);
        RelativeLayout head = header.findViewById(R.id.activity_main_navigation_relative_layout);
        navProfile = head.findViewById(R.id.activity_main_navigation_drawer_profile);
        navUsername = head.findViewById(R.id.activity_main_navigation_drawer_username_text_view);
        SharedPreferences pictureSettings = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
        // Picasso loads the saved picture only if the file still exists. NO_CACHE makes it re-read
        // the file each time, so a replaced file at the same path shows its new content. Without a
        // file, navProfile keeps its layout image and gets no click handler.
        picturePath = pictureSettings.getString("picture",null);
        if (picturePath!=null){
            if (new File(picturePath).exists()){
                Picasso
                        .with(this)
                        .load(new File(picturePath))
                        .transform(new CircleTransform())
                        .fit()
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(navProfile);
                navProfile.setOnClickListener(v -> {
                    Intent imageIntent = new Intent(RetrieveMainActivity.this,ImageActivity.class);
                    imageIntent.putExtra("profile_picture_path",picturePath);
                    startActivity(imageIntent);
                    overridePendingTransition(0, 0);
                });
            }

        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

        navProgressBar = head.findViewById(R.id.activity_main_navigation_progress_bar);
        // Integer.parseInt throws NumberFormatException on the empty default, so package_space
        // must be stored before this screen opens. The progress value is truncated, e.g. 12.9
        // shows as 12.
        navProgressBar.setMax(Integer.parseInt(unit_package_space));
        navProgressBar.setProgress((int) navTotalSize);


        settings_button = findViewById(R.id.menu_settings);
        settings_button.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // These TextViews live in the slide-down menu frame. Settings and disk usage open their
        // screens with a bottom-in transition; exit finishes with the slide transition.
        settings_button.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.bottom_in,R.anim.top_out);

        });
        about_us = findViewById(R.id.menu_about_us);
        about_us.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // When the menu is open, this sets the info text from HTML and slides the menu away. Then
        // the snackbar slides in and back out after 2 s, a shorter hold than showSnackbar's 5 s.
        about_us.setOnClickListener(v -> {
            if (roll==0){
                if (menuId==1){
                    snackbarText.setText(fromHtml(getResources().getString(R.string.snackbar_message_info)));
                    ObjectAnimator animation = ObjectAnimator.ofFloat(menu, "y", 0,-menu.getHeight());
                    animation.setDuration(400);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                    menuId=0;}
                snackbar.setVisibility(View.VISIBLE);
                ObjectAnimator animation = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(),0);
                animation.setDuration(400);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                roll=0;
                new CountDownTimer(2000, 1) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(snackbar, "y", 0,-snackbar.getHeight());
                        animation.setDuration(400);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                    }
                }.start();
            }

        });
        capacity = findViewById(R.id.menu_disk_usage);
        capacity.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        capacity.setOnClickListener(v -> {
            Intent accountIntent = new Intent(this, Account.class);
            accountIntent.putExtra("camera_size",cameraSize);
            startActivity(accountIntent);
            overridePendingTransition(R.anim.bottom_in,R.anim.top_out);
        });
        exit = findViewById(R.id.menu_exit);
        exit.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        exit.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        user = settings.getString("username", null);
        pwd = settings.getString("password", null);
        // The second format argument packs the last name, a newline and the account username
        // together. String concatenation turns a missing username into the text "null".
        navUsername.setText(String.format(getResources().getString(R.string.space_username), firstName,lastName + "\n" + user));
        linearLayout = findViewById(R.id.retrieve_linear_layout);



        logo = findViewById(R.id.logo_retrieve);
        pacifico = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");
        retrieve_title = findViewById(R.id.retrieve_main_title);
        retrieve_title.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        retrieve_title.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);
        new CountDownTimer(3000, 1) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                ObjectAnimator animation = ObjectAnimator.ofFloat(logo, "x", 0, linearLayout.getRight()- logo.getWidth()*2);
                animation.setRepeatMode(ValueAnimator.REVERSE);
                animation.setRepeatCount(ObjectAnimator.INFINITE);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(4000);
                animation.start();
            }
        };

        // Tapping the icon only checks the box. The checkbox listener does the bookkeeping, and it
        // exists only after the size scan has finished.
        whatsapp = findViewById(R.id.whats_app_button_retrieve);
        whatsapp.setOnClickListener(view -> whatsapp_checkbox.setChecked(true));
        // Registered after the category buttons are assigned, so networkUnavailable can disable
        // them; onDestroy unregisters it.
        networkStateReceiver = new WifiReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (getIntent().getExtras() != null)
        {
            final Dialog dialog = new Dialog(RetrieveMainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow()!=null) {dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);}
            dialog.setContentView(R.layout.layout_first_level_dialog);
            TextView title = dialog.findViewById(R.id.first_dialog_title);
            title.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            title.setText(getResources().getString(R.string.warning_string));
            TextView msg = dialog.findViewById((R.id.first_dialog_message));
            msg.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            msg.setText(getResources().getString(R.string.exception_connection_message));
            Button Ok = dialog.findViewById((R.id.first_dialog_okay));
            Ok.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            Ok.setOnClickListener(v -> dialog.dismiss());
            Button cancel = dialog.findViewById((R.id.first_dialog_cancel));
            cancel.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            cancel.setOnClickListener(v -> dialog.dismiss());
        }

        ImageButton mButton = findViewById(R.id.back_button);
        mButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });
        // Sizes are loaded only when Internet reports a connection. Otherwise the checkbox
        // listeners are never installed and the snackbar shows the no-connection text instead.
        if (new Internet(RetrieveMainActivity.this).isAvailable()) {
            new retrieveDataSize().execute("Any parameters my download task needs here");
        }
        else {
            showSnackbar(R.drawable.no_internet_connection,getResources().getString(R.string.no_internet_connection));

        }
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        retrieve_all_button = findViewById(R.id.retrieve_btn);
        // retrieve_btn is hidden once sizes load, which leaves fabRetrieve as the trigger; both
        // run the same steps. With Wi-Fi off, the run goes on only if data_state is true. A
        // network id of -1 means no Wi-Fi network is joined; that only raises a toast, and the run
        // still continues.
        retrieve_all_button.setOnClickListener(view -> {
            final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (null != wifiMgr) {

                boolean mobileData = prefs.getBoolean("data_state", false);

                if (!wifiMgr.isWifiEnabled() && mobileData==false)  // WiFi adapter is OFF
                {
                    showSnackbar(R.drawable.wifi_icon,getResources().getString(R.string.wifi_turned_off_label));


                }
                else {
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    int netId = wifiInfo.getNetworkId();
                    if (netId==-1)
                    {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }
                    System.out.println(restoreArray+" "+restoreArray.size());
                    // Each checked category is removed from restoreArray before its task starts,
                    // so restore_array lists only the other categories. Once the scan has
                    // installed the listeners, checking one box unchecks the rest, so one branch
                    // runs per click.
                    if (contacts_checkbox.isChecked())
                    {
                        restoreArray.remove("Contacts");
                        new downloadContacts().execute("Any parameters my download task needs here");
                        Log.d("downloading","contacts");

                    }
                    if (messages_checkbox.isChecked())
                    {
                        // Messages are not started here. The SmsReceiver component is enabled, and
                        // the system is asked to make this app the default SMS app. The answer
                        // comes back as request code 1 in onActivityResult, which starts
                        // downloadMessages whatever the answer is.
                        getPackageManager().setComponentEnabledSetting(
                                new ComponentName(this, SmsReceiver.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                        startActivityForResult(intent, 1);
                    }
                    if (calendars_checkbox.isChecked())
                    {
                        restoreArray.remove("Calendars");
                        new downloadCalendars().execute("Any parameters my download task needs here");
                        Log.d("downloading","calendars");

                    }
                    if (call_log_checkbox.isChecked())
                    {
                        restoreArray.remove("Call Logs");
                        new downloadCallLogs().execute("Any parameters my download task needs here");
                        Log.d("downloading","call log");

                    }
                    if (photos_checkbox.isChecked())
                    {
                        restoreArray.remove("Photos");
                        new downloadPhotos().execute("Any parameters my download task needs here");
                        Log.d("downloading","photos");

                    }
                    if (documents_checkbox.isChecked())
                    {
                        restoreArray.remove("Documents");
                        new downloadDocuments().execute("Any parameters my download task needs here");
                        Log.d("downloading","document");
                    }
                    if (whatsapp_checkbox.isChecked()){
                        // The WhatsApp branch has no runtime permission step; its task tags the
                        // intent with keyalias "retrieve".
                        new downloadWhatsApp().execute("Any parameters my download task needs here");
                        Log.d("downloading","whatsapp");

                    }
                }}
        });

        // Same flow as retrieve_all_button, except that a missing Wi-Fi network is only printed to
        // standard output instead of shown as a toast.
        fabRetrieve.setOnClickListener(view -> {
            final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (null != wifiMgr) {

                boolean mobileData = prefs.getBoolean("data_state", false);

                if (!wifiMgr.isWifiEnabled() && mobileData==false)  // WiFi adapter is OFF
                {
                    showSnackbar(R.drawable.wifi_icon,getResources().getString(R.string.wifi_turned_off_label));

                }
                else { WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    int netId = wifiInfo.getNetworkId();
                    if (netId==-1)
                    {
                        System.out.println(getResources().getString(R.string.no_internet_connection));
                    }
                    System.out.println(restoreArray+" "+restoreArray.size());
                    if (contacts_checkbox.isChecked())
                    {
                        restoreArray.remove("Contacts");
                        new downloadContacts().execute("Any parameters my download task needs here");
                        Log.d("downloading","contacts");

                    }
                    if (messages_checkbox.isChecked())
                    {
                        getPackageManager().setComponentEnabledSetting(
                                new ComponentName(this, SmsReceiver.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                        startActivityForResult(intent, 1);
                    }
                    if (calendars_checkbox.isChecked())
                    {
                        restoreArray.remove("Calendars");
                        new downloadCalendars().execute("Any parameters my download task needs here");
                        Log.d("downloading","calendars");

                    }
                    if (call_log_checkbox.isChecked())
                    {
                        restoreArray.remove("Call Logs");
                        new downloadCallLogs().execute("Any parameters my download task needs here");
                        Log.d("downloading","call log");

                    }
                    if (photos_checkbox.isChecked())
                    {
                        restoreArray.remove("Photos");
                        new downloadPhotos().execute("Any parameters my download task needs here");
                        Log.d("downloading","photos");

                    }
                    if (documents_checkbox.isChecked())
                    {
                        restoreArray.remove("Documents");
                        new downloadDocuments().execute("Any parameters my download task needs here");
                        Log.d("downloading","document");
                    }
                    if (whatsapp_checkbox.isChecked()){
                        new downloadWhatsApp().execute("Any parameters my download task needs here");
                        Log.d("downloading","whatsapp");

                    }
                }}
        });

        // The category icons only check their box. Enabling is decided in onPostExecute, and the
        // counting is done by the checkbox listeners.
        ImageButton buttonContacts = findViewById(R.id.retrieve_contacts_button);
        buttonContacts.setOnClickListener(v -> contacts_checkbox.setChecked(true));

        ImageButton buttonMessages = findViewById(R.id.retrieve_messages_button);
        buttonMessages.setOnClickListener(v -> messages_checkbox.setChecked(true));

        ImageButton buttonCalendars = findViewById(R.id.retrieve_calendars_button);
        buttonCalendars.setOnClickListener(v -> calendars_checkbox.setChecked(true));

        ImageButton buttonPhotos = findViewById(R.id.retrieve_photos_button);
        buttonPhotos.setOnClickListener(v -> photos_checkbox.setChecked(true));

        ImageButton buttonDocuments = findViewById(R.id.retrieve_docs_button);
        buttonDocuments.setOnClickListener(v -> documents_checkbox.setChecked(true));

        ImageButton buttonCalllogs = findViewById(R.id.retrieve_call_logs_button);
        buttonCalllogs.setOnClickListener(v -> call_log_checkbox.setChecked(true));

        loading = findViewById(R.id.activity_retrieve_loading_label);
        // The typewriter label and the indicator keep running until the size scan's UI block hides
        // them.
        loading.setCharacterDelay(100);
        loading.animateText(getResources().getString(R.string.loading_label));
        indicatorView.show();
    }
    // Returns a new bitmap turned clockwise by angle degrees, with filtering on; source is left
    // untouched. For 90 or 270 the sides swap, e.g. 400x300 becomes 300x400.
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
    // Copies src to dst in 1 KB chunks, creating or overwriting dst. try-with-resources closes
    // both streams even when a read or write fails. read returns -1 at end of file, which ends the
    // loop.
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void uploadProfilePhoto(String path){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                File file = new File(path);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes at a quarter of each side, e.g. 4000x3000 becomes
                // 1000x750, which is enough for the snackbar icon.
                options.inSampleSize = 4;
                snackbarIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(),
                        options));
                snackbarText.setText(getResources().getString(R.string.saving_profile_image_label));
                snackbar.setVisibility(View.VISIBLE);

                ObjectAnimator animation = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(),0);
                animation.setDuration(400);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();

                File myNewFile;
                // The app's private files folder, written as a relative data/data path. mkdirs
                // runs only when the folder is missing.
                File folder = new File("data/data/" + getPackageName() + "/files");
                if (!folder.exists() && folder.mkdirs()) {
                    System.out.println(folder+" Folder Created");
                }
                // The extension is whatever follows the last dot: "IMG_1.jpeg" gives "jpeg", so
                // the copy is profile_photo.jpeg. A name with no dot gives the whole name, since
                // lastIndexOf returns -1 and substring(0) keeps everything. An older copy under
                // the same name is deleted first.
                String extension = file.getName().substring(file.getName().lastIndexOf(".")+1);
                myNewFile  = new File(folder,"profile_photo"+"."+extension);
                if (myNewFile.exists()){
                    if (myNewFile.delete()){
                        System.out.println(myNewFile.getAbsolutePath()+" deleted");
                    }
                }
                try {
                    // If the copy fails, only the trace is printed, and the steps below work on
                    // whatever file exists at myNewFile.
                    copy(file,myNewFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileOutputStream fos = null;
                try {
                    // Half size this time, e.g. 4000x3000 decodes as 2000x1500. The EXIF
                    // orientation is read from the copied file, which still holds the original
                    // bytes at this point.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(myNewFile.toString(),options);
                    ExifInterface exif = new ExifInterface(myNewFile.toString());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                        default:
                            break;
                    }

                    // The rotated bitmap overwrites the copy as JPEG at quality 50, whatever the
                    // extension says. If decoding failed, the bitmap is null and the calls throw;
                    // the catch prints the error and the picture preference is not updated.
                    fos = new FileOutputStream(myNewFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    SharedPreferences pictureSettings = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
                    SharedPreferences.Editor editor = pictureSettings.edit();
                    editor.putString("picture", myNewFile.getAbsolutePath());
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Set even when recompression failed, so the upload sends whatever file is at that
                // path.
                compressedPath = myNewFile.getAbsolutePath();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sends a multipart request with the username field and the file as "avatar",
                    // under the name <user>_avatar.jpg. Any failure is only printed, and
                    // onPostExecute runs either way.
                    HttpParseFile requestReg = new HttpParseFile();
                    requestReg.request(new String[]{"username"}, new String[]{user});
                    requestReg.requestFile(new String[]{"avatar"}, new String[]{user + "_avatar.jpg"}, new String[]{compressedPath});
                    String response = requestReg.makeHttpRequest(UPLOAD_PROFILE_PHOTO);
                    System.out.println("Upload Profile Photo: " + response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void x) {

                // The listener is added after start(), but it still receives the end because the
                // animation runs over later frames. On end, this activity finishes and Login
                // starts.
                ObjectAnimator animation = ObjectAnimator.ofFloat(snackbar, "y", 0,-snackbar.getHeight());
                animation.setDuration(400);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Intent intent = new Intent(RetrieveMainActivity.this,Login.class);
                        finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                super.onPostExecute(x);
            }
        }.execute();
    }
    // Each download task only opens its category's restore screen and finishes this one.
    // doInBackground's return value goes to an empty onPostExecute. restore_array is attached only
    // when more than one category was counted as checked.
    private class downloadContacts extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this,RetrieveContactsActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            startActivity(intent);
            finish();
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
        }
    }
    // Started only from onActivityResult for request code 1, after the default-SMS prompt; opens
    // RetrieveMessagesActivity like downloadContacts.
    private class downloadMessages extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this, RetrieveMessagesActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            startActivity(intent);
            finish();
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
        }
    }
    // Opens RetrieveCalendarActivity in the same way as downloadContacts.
    private class downloadCalendars extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this,RetrieveCalendarActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            startActivity(intent);
            finish();
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
        }
    }

    // Opens RetrievePhotosActivity in the same way as downloadContacts.
    private class downloadPhotos extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this,RetrievePhotosActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            startActivity(intent);
            finish();
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
        }
    }

    // Opens RetrieveDocumentsActivity in the same way as downloadContacts.
    private class downloadDocuments extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this,RetrieveDocumentsActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            startActivity(intent);
            finish();
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
        }
    }

    // Same as downloadContacts for RetrieveCallLogsActivity, and also sets a bottom-in transition
    // for the switch.
    private class downloadCallLogs extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this, RetrieveCallLogsActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
        }
    }

    // Same as downloadContacts for WhatsAppActivity, and also passes keyalias "retrieve".
    private class downloadWhatsApp extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... params) {
            Log.i("MyApp", "Background thread starting");
            Intent intent = new Intent(RetrieveMainActivity.this,WhatsAppActivity.class);
            if (restoreElements > 1) {
                intent.putStringArrayListExtra("restore_array", restoreArray);
            }
            intent.putExtra("keyalias","retrieve");
            startActivity(intent);
            finish();
            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
        }
    }
    // Runs the bucket scan in the background. It then, on the UI thread, fills the size labels,
    // hides the loader and retrieve_btn, and installs the checkbox listeners. onPostExecute
    // enables or disables each category by its size and adds long-press info dialogs.
    private class retrieveDataSize extends AsyncTask<String, Void, Object> {
        /**
         * Object counts per category, raised once for each listed object and shown by
         * showInfoDialog.
         */
        int contactsFiles = -1;
        int messagesFiles = -1;
        int calendarsFiles = -1;
        int photosFiles = -1;
        int documentsFiles = -1;
        int callLogsFiles = -1;
        int whatsAppFiles = 0;

        /**
         * Walks seven category prefixes in the bucket and adds up object counts and byte sizes
         * into the outer fields. If bucketName is empty, nothing is listed, every size stays 0,
         * and onPostExecute later disables every category. Any exception ends the walk early,
         * keeping whatever totals were reached so far, converted as below all the same.
         */
        private void countS3Files(){
            AesEncryption aesEncryption;
            try {
                // Also overwrites the outer settings and pwd fields, from this background thread.
                settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                pwd = settings.getString("password", null);
                String cloud_user_id = settings.getString("cloud_user_id", "");
                // Every category prefix sits under a segment derived from cloud_user_id and the
                // username through AesEncryption. With a different user or cloud_user_id, the
                // listings look under a different segment.
                aesEncryption= new AesEncryption("AES",cloud_user_id+user);
                String encodedAesPassword = aesEncryption.encodeAesString(cloud_user_id+user,user);
                if (!bucketName.equals("")){
                    // Path-style access and the stored endpoint let the client address an
                    // S3-compatible service at that host; HTTPS is set explicitly.
                    ClientConfiguration clientConfig = new ClientConfiguration();
                    clientConfig.setProtocol(Protocol.HTTPS);
                    s3 = new AmazonS3Client(new BasicAWSCredentials(key, secret),clientConfig);
                    s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                    s3.setEndpoint(endpoint);

                    // With delimiter "/", S3 returns only the keys directly under this prefix as
                    // summaries; keys in deeper folders come back as common prefixes and are not
                    // counted. Each page holds up to 1000 keys, and each page's continuation token
                    // fetches the next until isTruncated is false.
                    ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.CALENDARS+"/");
                    ListObjectsV2Result result;
                    do {
                        result = s3.listObjectsV2(req);

                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            calendarsFiles++;
                            // getSize is a long in bytes. Adding it to a float keeps whole-byte
                            // precision only up to 16,777,216; beyond that the sums round.
                            sizeCalendars = sizeCalendars+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());
                    req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.CALL_LOGS+"/");
                    do {
                        result = s3.listObjectsV2(req);
                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            callLogsFiles++;
                            sizeCallLogs = sizeCallLogs+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());
                    req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.CONTACTS+"/");
                    do {
                        result = s3.listObjectsV2(req);
                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            contactsFiles++;
                            sizeContacts = sizeContacts+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());
                    req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.DOCUMENTS+"/");
                    do {
                        result = s3.listObjectsV2(req);

                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            documentsFiles++;
                            sizeDocuments = sizeDocuments+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());
                    req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.MESSAGES+"/");
                    do {
                        result = s3.listObjectsV2(req);

                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            messagesFiles++;
                            sizeMessages = sizeMessages+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());
                    req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.PHOTOS+"/");
                    do {
                        result = s3.listObjectsV2(req);
                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            photosFiles++;
                            sizePhotos = sizePhotos+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());

                    // For WhatsApp only the DATABASES folder under the WHATSAPP prefix is
                    // measured.
                    req = new ListObjectsV2Request().withBucketName(bucketName).withDelimiter("/").withPrefix(encodedAesPassword+"/"+aesEncryption.WHATSAPP+"/"+aesEncryption.DATABASES+"/");
                    do {
                        result = s3.listObjectsV2(req);
                        for (S3ObjectSummary objectSummary :
                                result.getObjectSummaries()) {
                            whatsAppFiles++;
                            sizeWhatsApp = sizeWhatsApp+objectSummary.getSize();
                        }
                        System.out.println("Next Continuation Token : " + result.getNextContinuationToken());
                        req.setContinuationToken(result.getNextContinuationToken());
                    } while(result.isTruncated());

                }
            }catch (Exception ex ) {
                System.out.println("***Exception: "+ex.getMessage());
            }

            // Kilobytes first, taken before the lines below overwrite the fields with megabytes.
            // Example: 3,145,728 bytes gives 3072 KB here and 3.0 MB below.
            rWhatsApp = sizeWhatsApp / 1024f;
            rCalendars = sizeCalendars / 1024f;
            rCallLogs = sizeCallLogs / 1024f;
            rContacts = sizeContacts / 1024f;
            rDocuments = sizeDocuments / 1024f;
            rMessages = sizeMessages / 1024f;
            rPhotos = sizePhotos / 1024f;


            sizeCalendars = sizeCalendars / 1024f / 1024f;
            sizeCallLogs = sizeCallLogs / 1024f / 1024f;
            sizeContacts = sizeContacts / 1024f / 1024f;
            sizeDocuments = sizeDocuments / 1024f / 1024f;
            sizeMessages = sizeMessages / 1024f / 1024f;
            sizePhotos = sizePhotos / 1024f / 1024f;
            sizeWhatsApp = sizeWhatsApp / 1024f / 1024f;

            // Adds the seven MB values. Example: 1.5 + 0.25 + 3.0 with the rest at 0 gives 4.75
            // MB.
            totalSize = sizeCalendars + sizeCallLogs + sizeContacts + sizeDocuments + sizeMessages + sizePhotos + sizeWhatsApp;
        }

        @Override
        protected Object doInBackground(String... params) {
            // The scan runs first on this background thread, so the UI block below sees converted
            // MB values.
            countS3Files();
            Log.i("MyApp", "Background thread starting");
            SharedPreferences settings= getSharedPreferences("myPrefs",MODE_PRIVATE);
            Log.d("zzzzzzzz",String.valueOf(kilo_total_client_data_size));
            // These fields are cleared on every scan before its results are shown.
            mega_total_client_data_size=0;
            giga_total_client_data_size=0;

            mega_size_contacts=0;
            giga_size_contacts=0;
            mega_size_messages=0;
            giga_size_messages=0;
            mega_size_calendars=0;
            giga_size_calendars=0;
            mega_size_log_calls=0;
            giga_size_log_calls=0;
            mega_size_photos=0;
            giga_size_photos=0;
            mega_size_applications=0;
            giga_size_applications=0;
            mega_size_documents=0;
            giga_size_documents=0;
            // Posted to the main thread before doInBackground returns, so it runs ahead of
            // onPostExecute, which is posted later to the same queue.
            runOnUiThread(() -> {
                loading.setVisibility(View.INVISIBLE);
                indicatorView.hide();

                String Mcontacts = String.format(Locale.ENGLISH, "%.2f", sizeContacts);
                String Mmessages = String.format(Locale.ENGLISH, "%.2f", sizeMessages);
                String Mcalendars = String.format(Locale.ENGLISH, "%.2f", sizeCalendars);
                String Mphotos = String.format(Locale.ENGLISH, "%.2f", sizePhotos);
                String Mdocs = String.format(Locale.ENGLISH, "%.2f", sizeDocuments);
                String MlogCalls = String.format(Locale.ENGLISH, "%.2f", sizeCallLogs);
                String Mwhatsapp = String.format(Locale.ENGLISH, "%.2f", sizeWhatsApp);

                // Once sizes are shown, the plain retrieve button is removed, which leaves
                // fabRetrieve.
                findViewById(R.id.retrieve_btn).setVisibility(View.GONE);


                TextView contactsSizeText = findViewById(R.id.size_contacts);

                // A value that formats to "0.xx" MB is shown in KB instead. Examples: 0.5 MB
                // formats as "0.50" and shows "512.00 KB"; 1.25 MB shows "1.25 MB"; 0 shows "0.00
                // KB".
                if (Mcontacts.startsWith("0.")) {
                    contactsSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizeContacts * 1024));
                } else {
                    contactsSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizeContacts));
                }
                TextView messagesSizeText = findViewById(R.id.size_messages);

                if (Mmessages.startsWith("0.")) {
                    messagesSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizeMessages * 1024));
                } else {
                    messagesSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizeMessages));
                }

                TextView calendarsSizeText = findViewById(R.id.size_calendars);
                if (Mcalendars.startsWith("0.")) {
                    calendarsSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizeCalendars * 1024));
                } else {
                    calendarsSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizeCalendars));
                }


                TextView callLogsSizeText = findViewById(R.id.size_call_logs);
                if (MlogCalls.startsWith("0.")) {
                    callLogsSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizeCallLogs * 1024));
                } else {
                    callLogsSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizeCallLogs));
                }

                TextView photosSizeText = findViewById(R.id.size_photos);
                if (Mphotos.startsWith("0.")) {
                    photosSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizePhotos * 1024));
                } else {
                    photosSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizePhotos));
                }
                TextView documentsSizeText = findViewById(R.id.size_documents);
                if (Mdocs.startsWith("0.")) {
                    documentsSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizeDocuments * 1024));
                } else {
                    documentsSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizeDocuments));
                }


                TextView whatsAppSizeText = findViewById(R.id.size_whatsapp);
                if (Mwhatsapp.startsWith("0.")) {
                    whatsAppSizeText.setText(String.format(Locale.ENGLISH, "%.2f KB", sizeWhatsApp * 1024));
                } else {
                    whatsAppSizeText.setText(String.format(Locale.ENGLISH, "%.2f MB", sizeWhatsApp));
                }

                // Stores the MB total as total_size from the UI thread. The per-category sizes are
                // written separately at the end of doInBackground.
                SharedPreferences.Editor editKB = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
                editKB.putFloat("total_size", totalSize);
                editKB.apply();
                TextView totalSizeText = findViewById(R.id.size_total);
                totalSizeText.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                totalSizeText.setTextColor(Color.parseColor("#CCCCCC"));
                totalSizeText.setText(String.format(Locale.ENGLISH, "Total data size: %.2f MB", totalSize));
                TextView chosenDataText = findViewById(R.id.retrieve_chosen_data);
                chosenDataText.setTextColor(Color.parseColor("#CCCCCC"));
                // Installed only now, so boxes checked before the scan finished were never
                // counted. Checking first requires the read and write contacts permissions. Once
                // those are granted, it pulses the button and unchecks every other box, whose
                // listeners subtract their own size and count; then it adds this one.
                contacts_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (contacts_checkbox.isChecked()) {
                        String[] permissions = {READ_CONTACTS, WRITE_CONTACTS};
                        if (!hasPermissions(RetrieveMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(RetrieveMainActivity.this, permissions, 2);
                            // Unchecking from inside this listener does not call it again, so
                            // the counters and total stay as they were.
                            compoundButton.setChecked(false);
                        } else {
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                            scaleDownX.setDuration(200);
                            scaleDownX.setRepeatCount(1);
                            scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownX.setInterpolator(new LinearInterpolator());
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                            scaleDownY.setDuration(200);
                            scaleDownY.setRepeatCount(1);
                            scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownY.setInterpolator(new LinearInterpolator());
                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.playTogether(scaleDownX, scaleDownY);
                            scaleDown.start();
                            messages_checkbox.setChecked(false);
                            calendars_checkbox.setChecked(false);
                            photos_checkbox.setChecked(false);
                            documents_checkbox.setChecked(false);
                            call_log_checkbox.setChecked(false);
                            whatsapp_checkbox.setChecked(false);
                            restoreArray.add("Contacts");
                            restoreElements++;
                            // The box is already checked at this point, so this call changes
                            // nothing and fires no listener.
                            contacts_checkbox.setChecked(true);
                            total_retrieve = total_retrieve + sizeContacts;
                        }
                    } else {
                        // Runs on an uncheck, whether by the user or because another box was
                        // checked. Example: total 1.50 with contacts at 1.50 drops to 0.00.
                        restoreElements--;
                        restoreArray.remove("Contacts");
                        contacts_checkbox.setChecked(false);
                        total_retrieve = total_retrieve - sizeContacts;

                    }
                    // Rewritten after every callback, including when permission was refused and
                    // nothing changed.
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });

                // Same pattern as contacts, gated on READ_SMS and SEND_SMS.
                messages_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {

                    if (messages_checkbox.isChecked()) {
                        String[] permissions = {READ_SMS, SEND_SMS};
                        if (!hasPermissions(RetrieveMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(RetrieveMainActivity.this, permissions, 2);
                            compoundButton.setChecked(false);
                        } else {
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                            scaleDownX.setDuration(200);
                            scaleDownX.setRepeatCount(1);
                            scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownX.setInterpolator(new LinearInterpolator());
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                            scaleDownY.setDuration(200);
                            scaleDownY.setRepeatCount(1);
                            scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownY.setInterpolator(new LinearInterpolator());
                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.playTogether(scaleDownX, scaleDownY);
                            scaleDown.start();
                            contacts_checkbox.setChecked(false);
                            calendars_checkbox.setChecked(false);
                            photos_checkbox.setChecked(false);
                            documents_checkbox.setChecked(false);
                            call_log_checkbox.setChecked(false);
                            whatsapp_checkbox.setChecked(false);
                            restoreArray.add("Messages");
                            restoreElements++;
                            total_retrieve = total_retrieve + sizeMessages;
                        }
                    } else {
                        restoreElements--;
                        restoreArray.remove("Messages");
                        total_retrieve = total_retrieve - sizeMessages;

                    }
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });

                // Same pattern as contacts, gated on READ_CALENDAR and WRITE_CALENDAR.
                calendars_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {

                    if (calendars_checkbox.isChecked()) {
                        String[] permissions = {READ_CALENDAR, WRITE_CALENDAR};
                        if (!hasPermissions(RetrieveMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(RetrieveMainActivity.this, permissions, 2);
                            compoundButton.setChecked(false);
                        } else {
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                            scaleDownX.setDuration(200);
                            scaleDownX.setRepeatCount(1);
                            scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownX.setInterpolator(new LinearInterpolator());
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                            scaleDownY.setDuration(200);
                            scaleDownY.setRepeatCount(1);
                            scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownY.setInterpolator(new LinearInterpolator());
                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.playTogether(scaleDownX, scaleDownY);
                            scaleDown.start();
                            messages_checkbox.setChecked(false);
                            contacts_checkbox.setChecked(false);
                            photos_checkbox.setChecked(false);
                            documents_checkbox.setChecked(false);
                            call_log_checkbox.setChecked(false);
                            whatsapp_checkbox.setChecked(false);
                            restoreElements++;
                            restoreArray.add("Calendars");
                            total_retrieve = total_retrieve + sizeCalendars;
                        }
                    } else {
                        restoreElements--;
                        restoreArray.remove("Calendars");
                        total_retrieve = total_retrieve - sizeCalendars;

                    }
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });

                // Photos, WhatsApp and documents have no permission step and are counted as soon
                // as they are checked.
                photos_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (photos_checkbox.isChecked()) {
                        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                        scaleDownX.setDuration(200);
                        scaleDownX.setRepeatCount(1);
                        scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                        scaleDownX.setInterpolator(new LinearInterpolator());
                        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                        scaleDownY.setDuration(200);
                        scaleDownY.setRepeatCount(1);
                        scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                        scaleDownY.setInterpolator(new LinearInterpolator());
                        AnimatorSet scaleDown = new AnimatorSet();
                        scaleDown.playTogether(scaleDownX, scaleDownY);
                        scaleDown.start();
                        messages_checkbox.setChecked(false);
                        calendars_checkbox.setChecked(false);
                        contacts_checkbox.setChecked(false);
                        documents_checkbox.setChecked(false);
                        call_log_checkbox.setChecked(false);
                        whatsapp_checkbox.setChecked(false);
                        restoreArray.add("Photos");
                        restoreElements++;
                        total_retrieve = total_retrieve + sizePhotos;
                    } else {
                        restoreElements--;
                        restoreArray.remove("Photos");
                        total_retrieve = total_retrieve - sizePhotos;

                    }
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });
                whatsapp_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (whatsapp_checkbox.isChecked()) {
                        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                        scaleDownX.setDuration(200);
                        scaleDownX.setRepeatCount(1);
                        scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                        scaleDownX.setInterpolator(new LinearInterpolator());
                        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                        scaleDownY.setDuration(200);
                        scaleDownY.setRepeatCount(1);
                        scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                        scaleDownY.setInterpolator(new LinearInterpolator());
                        AnimatorSet scaleDown = new AnimatorSet();
                        scaleDown.playTogether(scaleDownX, scaleDownY);
                        scaleDown.start();
                        messages_checkbox.setChecked(false);
                        calendars_checkbox.setChecked(false);
                        photos_checkbox.setChecked(false);
                        documents_checkbox.setChecked(false);
                        call_log_checkbox.setChecked(false);
                        contacts_checkbox.setChecked(false);
                        restoreArray.add("WhatsApp");
                        restoreElements++;
                        total_retrieve = total_retrieve + sizeWhatsApp;
                    } else {
                        restoreElements--;
                        restoreArray.remove("WhatsApp");
                        total_retrieve = total_retrieve - sizeWhatsApp;

                    }
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });

                documents_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (documents_checkbox.isChecked()) {
                        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                        scaleDownX.setDuration(200);
                        scaleDownX.setRepeatCount(1);
                        scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                        scaleDownX.setInterpolator(new LinearInterpolator());
                        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                        scaleDownY.setDuration(200);
                        scaleDownY.setRepeatCount(1);
                        scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                        scaleDownY.setInterpolator(new LinearInterpolator());
                        AnimatorSet scaleDown = new AnimatorSet();
                        scaleDown.playTogether(scaleDownX, scaleDownY);
                        scaleDown.start();
                        messages_checkbox.setChecked(false);
                        calendars_checkbox.setChecked(false);
                        photos_checkbox.setChecked(false);
                        contacts_checkbox.setChecked(false);
                        call_log_checkbox.setChecked(false);
                        whatsapp_checkbox.setChecked(false);
                        restoreElements++;
                        restoreArray.add("Documents");
                        total_retrieve = total_retrieve + sizeDocuments;
                    } else {
                        restoreElements--;
                        restoreArray.remove("Documents");
                        total_retrieve = total_retrieve - sizeDocuments;

                    }
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });


                mega_size_total_retrieve = 0;
                giga_size_total_retrieve = 0;

                // Same pattern as contacts, gated on READ_CALL_LOG and WRITE_CALL_LOG.
                call_log_checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (call_log_checkbox.isChecked()) {
                        String[] permissions = {READ_CALL_LOG, WRITE_CALL_LOG};
                        if (!hasPermissions(RetrieveMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(RetrieveMainActivity.this, permissions, 2);
                            compoundButton.setChecked(false);
                        } else {
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fabRetrieve, "scaleX", 0.8f);
                            scaleDownX.setDuration(200);
                            scaleDownX.setRepeatCount(1);
                            scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownX.setInterpolator(new LinearInterpolator());
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fabRetrieve, "scaleY", 0.8f);
                            scaleDownY.setDuration(200);
                            scaleDownY.setRepeatCount(1);
                            scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
                            scaleDownY.setInterpolator(new LinearInterpolator());
                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.playTogether(scaleDownX, scaleDownY);
                            scaleDown.start();
                            messages_checkbox.setChecked(false);
                            calendars_checkbox.setChecked(false);
                            photos_checkbox.setChecked(false);
                            documents_checkbox.setChecked(false);
                            contacts_checkbox.setChecked(false);
                            whatsapp_checkbox.setChecked(false);
                            restoreElements++;
                            restoreArray.add("Call Logs");
                            total_retrieve = total_retrieve + sizeCallLogs;
                        }
                    } else {
                        restoreElements--;
                        restoreArray.remove("Call Logs");
                        total_retrieve = total_retrieve - sizeCallLogs;

                    }
                    chosenDataText.setText(String.format(Locale.ENGLISH, "Data to retrieve: %.2f MB", total_retrieve));
                });


            });


            // Saves the per-category MB sizes under the *_all_versions_size keys; WhatsApp's size
            // is not among them. apply writes asynchronously.
            SharedPreferences.Editor editor = settings.edit();

            editor.putFloat("contacts_all_versions_size",sizeContacts);
            editor.putFloat("calendars_all_versions_size",sizeCalendars);
            editor.putFloat("call_log_all_versions_size",sizeCallLogs);
            editor.putFloat("documents_all_versions_size",sizeDocuments);
            editor.putFloat("messages_all_versions_size",sizeMessages);
            editor.putFloat("photos_all_versions_size",sizePhotos);

            editor.apply();

            return "replace this with your data object";
        }

        @Override
        protected void onPostExecute(Object data) {

            // A category whose listing summed to 0 bytes, including an empty or unreachable
            // prefix, is greyed to half alpha and its box cannot be checked.
            if (sizeContacts == 0){
                retrieve_contacts_button.setEnabled(false);
                contacts_checkbox.setEnabled(false);
                retrieve_contacts_button.setAlpha(0.5f);
            }else{
                retrieve_contacts_button.setEnabled(true);
                contacts_checkbox.setEnabled(true);
                retrieve_contacts_button.setAlpha(1.0f);
            }
            if (sizeCalendars == 0){
                retrieve_calendars_button.setEnabled(false);
                calendars_checkbox.setEnabled(false);
                retrieve_calendars_button.setAlpha(0.5f);
            }else{
                retrieve_calendars_button.setEnabled(true);
                calendars_checkbox.setEnabled(true);
                retrieve_calendars_button.setAlpha(1.0f);}
            if (sizeCallLogs == 0){
                retrieve_call_logs_button.setEnabled(false);
                call_log_checkbox.setEnabled(false);
                retrieve_call_logs_button.setAlpha(0.5f);
            }else{
                retrieve_call_logs_button.setColorFilter(null);
                call_log_checkbox.setEnabled(true);
                retrieve_call_logs_button.setAlpha(1.0f);}
            if (sizeDocuments == 0){
                retrieve_docs_button.setEnabled(false);
                documents_checkbox.setEnabled(false);
                retrieve_docs_button.setAlpha(0.5f);
            }else{
                retrieve_docs_button.setEnabled(true);
                documents_checkbox.setEnabled(true);
                retrieve_docs_button.setAlpha(1.0f);
            }
            if (sizePhotos == 0){
                retrieve_photos_button.setEnabled(false);
                photos_checkbox.setEnabled(false);
                retrieve_photos_button.setAlpha(0.5f);
            }else{
                retrieve_photos_button.setEnabled(true);
                photos_checkbox.setEnabled(true);
                retrieve_photos_button.setAlpha(1.0f);
            }
            if (sizeMessages == 0){
                retrieve_messages_button.setEnabled(false);
                messages_checkbox.setEnabled(false);
                retrieve_messages_button.setAlpha(0.5f);
            }else{
                retrieve_messages_button.setEnabled(true);
                messages_checkbox.setEnabled(true);
                retrieve_messages_button.setAlpha(1.0f);
            }
            if (sizeWhatsApp == 0){
                whatsapp.setEnabled(false);
                whatsapp_checkbox.setEnabled(false);
                whatsapp.setAlpha(0.5f);
            }else{
                whatsapp.setEnabled(true);
                whatsapp_checkbox.setEnabled(true);
                whatsapp.setAlpha(1.0f);
            }

            // A long press shows the object count and the size. The first argument is the
            // 2-decimal MB string that decides between KB and MB.
            retrieve_contacts_button.setOnLongClickListener(v -> {
                showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizeContacts),sizeContacts,contactsFiles,R.drawable.new_contacts);
                return true;
            });
            retrieve_messages_button.setOnLongClickListener(v -> {
                showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizeMessages),sizeMessages, messagesFiles,R.drawable.new_messages_icon);
                return true;
            });
            retrieve_calendars_button.setOnLongClickListener(v -> {
            showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizeCalendars),sizeCalendars, calendarsFiles,R.drawable.new_calendars_icon);
            return true;
            });

            retrieve_photos_button.setOnLongClickListener(v -> {
             showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizePhotos),sizePhotos, photosFiles,R.drawable.new_photos_icon);
             return true;
            });
            retrieve_docs_button.setOnLongClickListener(v -> {
                 showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizeDocuments),sizeDocuments, documentsFiles,R.drawable.new_documents_icon);
                return true;
            });

            retrieve_call_logs_button.setOnLongClickListener(v -> {
               showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizeCallLogs),sizeCallLogs, callLogsFiles,R.drawable.new_call_logs_icon);
                return true;
            });
            whatsapp.setOnLongClickListener(v -> {
                showInfoDialog(String.format(Locale.ENGLISH,"%.2f",sizeWhatsApp),sizeWhatsApp, whatsAppFiles,R.drawable.whats_app_icon_backup);
                return true;
            });

            if (newDialog != null) {
                okay.setEnabled(true);
                newDialog.dismiss();
            }
        }
        /**
         * Builds a cancelable dialog with the category icon, the file count through the
         * retrieve_element_info format, and the size in KB or MB by the same "0." rule as the
         * labels. Example: s "0.25" with size 0.25 appends "Size: 256.00 KB".
         */
        private void showInfoDialog(String s,float size, int files, int resource){
            Dialog dialog = new Dialog(RetrieveMainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            if (dialog.getWindow()!=null) {dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);}
            dialog.setContentView(R.layout.retrieve_element_info_dialog);

            ImageView icon = dialog.findViewById(R.id.retrieve_dialog_element);
            icon.setImageResource(resource);

            TextView info = dialog.findViewById(R.id.retrieve_dialog_info);
            info.setText(String.format(getResources().getString(R.string.retrieve_element_info),files));
            if (s.startsWith("0.")) {
                info.append(String.format(Locale.ENGLISH, "\nSize: %.2f KB", size * 1024));
            } else {
                info.append(String.format(Locale.ENGLISH, "\nSize: %.2f MB", size));
            }

            Button close = dialog.findViewById(R.id.retrieve_dialog_close);


            close.setOnClickListener(v -> {
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    // Sweep gradient centred at (90, 90), the middle of RotatingArrow's 180 px bitmap. Its first
    // and last stops are the same colour, so there is no seam where the sweep wraps.
    private static Shader makeSweep() {
        return new SweepGradient(90, 90, new int[] { 0xFF3CC6AA, 0xFF1ABC9C, 0xFF3CC6AA },
                null);
    }

    // Draws onto a new 180x180 ARGB bitmap an 18 px stroke-only arc, inset 24 px from each edge,
    // with a soft black shadow. The arc starts at 270 degrees (the top) and sweeps 135 degrees
    // clockwise, three eighths of a circle.
    public Bitmap RotatingArrow() {
        final int width = 180;
        final int height = 180;
        final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(18);
        paint.setShader(makeSweep());
        paint.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
        canvas.drawArc(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), 270.f, 135.f , false, paint);
        return bm;
    }
    // Shows the SIM name dialog. The type "cancelable" enables Cancel and back dismissal; any
    // other value disables both, so only OK closes it.
    public void showInputTypeDialog(String type) {
        final Dialog dialog = new Dialog(RetrieveMainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        if (dialog.getWindow()!=null) {dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);}
        dialog.setContentView(R.layout.sim_card_name_dialog);

        ImageButton information = dialog.findViewById(R.id.sim_card_name_info_button);
        // The info button disables itself and unfolds the hint text from zero height, so it works
        // once per dialog.
        information.setOnClickListener(view -> {
            view.setEnabled(false);
            TextView textView = dialog.findViewById(R.id.sim_card_name_info);
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            textView.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofFloat(textView, "scaleY", 0,1);
            animation.setDuration(400);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        });
        EditText edit = dialog.findViewById((R.id.sim_card_dialog_name));
        edit.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        Button Ok = dialog.findViewById((R.id.sim_card_dialog_okay));
        Ok.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The task is started and the dialog closed at once. The request finishes in the
                // background, and its outcome is only printed.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        simCardName = edit.getText().toString();
                    }

                    @SuppressLint("HardwareIds")
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            String service_id = settings.getString("service_id", null);

                            // Without READ_PHONE_STATE the task returns before any request. With
                            // it, getSimSerialNumber may return null; URLEncoder.encode then
                            // throws, the catch prints it, and nothing is sent. A missing
                            // service_id ends the same way.
                            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if (ActivityCompat.checkSelfPermission(RetrieveMainActivity.this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                return null;
                            }
                            String iccid = null;
                            if (manager != null) {
                                iccid = manager.getSimSerialNumber();
                            }
                            JsonParser requestReg = new JsonParser();
                            requestReg.request(new String[]{"service_id","iccid","card_name"}, new String[]{URLEncoder.encode(service_id,"UTF-8"),URLEncoder.encode(iccid,"UTF-8"),URLEncoder.encode(simCardName,"UTF-8")});
                            String response = requestReg.makeHttpRequest(SET_SIM_CARD_NAME);
                            System.out.println("Set Sim Card Name: " + response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void x) {
                        super.onPostExecute(x);
                    }
                }.execute();
                edit.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        Button cancel = dialog.findViewById((R.id.sim_card_dialog_cancel));
        cancel.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        if(type.equals("cancelable")) {
            dialog.setCancelable(true);
            cancel.setEnabled(true);
        } else {
            dialog.setCancelable(false);
            cancel.setEnabled(false);
        }
        cancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();



    }
    // Draws a white oval covering the bitmap, then draws the bitmap with SRC_IN so only the pixels
    // inside the oval survive; a square input gives a circle, a wider one an ellipse. The input is
    // recycled, so callers must not use it afterwards, and a null input throws.
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();

        return output;
    }
    // Shows message for the long duration in the custom_toast layout. If no inflater is returned,
    // nothing is shown.
    public void mytoast(String message){
        Context context = getApplicationContext();
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.toast_layout_root));
            TextView text = layout.findViewById(R.id.toastText);
            text.setText(message);
            toast.setView(layout);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Cursor cursor=null;
        // Request code 1 is the default-SMS prompt; downloadMessages starts whether the user
        // accepted or not.
        if (requestCode == 1 ) {
            if(resultCode == RESULT_OK) {
                // Default SMS application changed
                new downloadMessages().execute("Any parameters my download task needs here");

            }
            else {
                new downloadMessages().execute("Any parameters my download task needs here");

            }

        }
        // Reads the picked image's file path from the MediaStore DATA column. With no row,
        // picturePath keeps its previous value. The image is then shown as the drawer avatar, and
        // the path is stored and uploaded.
        if (requestCode == CHANGE_PROFILE_REQUEST && resultCode == RESULT_OK
                && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            if (selectedImage!=null){
                cursor= getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            }

            if (cursor != null && cursor.getCount()>0) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            // decodeFile returns null for an unreadable path, which getCircleBitmap does not
            // accept.
            Bitmap b = BitmapFactory.decodeFile(picturePath,options);
            navProfile.setImageBitmap(getCircleBitmap(b));
            SharedPreferences pictureSettings = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
            SharedPreferences.Editor editor = pictureSettings.edit();
            editor.putString("picture", picturePath);
            editor.apply();
            uploadProfilePhoto(picturePath);
        }
    }
    // From API 24 the two-argument form is used; FROM_HTML_MODE_LEGACY gives the same result as
    // the older single-argument call.
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }
    // Back finishes the screen with the same slide transition as the exit and back buttons.
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
    }

    // Whenever the system clears the fullscreen flag, e.g. after a swipe reveals the bars, the
    // immersive flags from onCreate are set again. Calling this again replaces the previous
    // listener.
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                }
            }
        });
    }
    @Override
    public void onResume() {
        UiChangeListener();
        // tasks.txt holds a task record "name->path", and its lines are joined without separators.
        // For changeProfilePicture the file is deleted first so the task runs once; then the new
        // image is shown and uploaded. Other task names leave the file in place.
        File pictureTask = new File("data/data/" + getPackageName() + "/files/tasks.txt");
        if (pictureTask.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(pictureTask);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                if (!stringBuilder.toString().equals("")) {
                    String response = stringBuilder.toString();
                    // The record must contain "->" followed by a path, or taking index 1 of the
                    // split throws.
                    String taskCheck = response.split("->")[0];
                    switch (taskCheck) {
                        case "changeProfilePicture":
                            if (pictureTask.delete()) {
                                System.out.println(pictureTask.getAbsolutePath() + " deleted");
                            }
                            File myNewFile = new File(response.split("->")[1]);
                            try {
                                Picasso
                                        .with(this)
                                        .load(myNewFile)
                                        .transform(new CircleTransform())
                                        .fit()
                                        .centerCrop()
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(navProfile);

                                // picturePath is updated before the upload, whose onPostExecute
                                // later finishes this screen and opens Login.
                                picturePath = response.split("->")[1];
                                uploadProfilePhoto(response.split("->")[1]);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // super.onResume runs last, after any pending task has been handled.
        super.onResume();
    }

}
