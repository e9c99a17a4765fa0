/*
 * Builds the app's main backup screen: a grid of per-category backup buttons, a navigation drawer,
 * a drop-down menu and a sliding snackbar, with the profile photo and saved last-backup dates
 * shown from shared preferences. onCreate wires every view, and the WifiReceiver callbacks later
 * enable or dim the backup buttons as connectivity changes. Each backup button checks that Wi-Fi
 * is on, or that the "data_state" preference allows mobile data, then checks its runtime
 * permissions, and only then starts its category activity and finishes this one. A new profile
 * photo arrives through onActivityResult or a tasks.txt entry read in onResume; uploadProfilePhoto
 * then compresses it, posts it and ends by opening Login. The views snackbar, snackbarText,
 * snackbarIcon, toolbar and menu, and the flag menuId, are shared by the handlers that slide them
 * in and out.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.romainpiel.shimmer.ShimmerTextView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The lint suppression covers the many setOnTouchListener lambdas below, which only animate the
 * buttons and return false so that the normal click handling still runs.
 */
@SuppressLint("ClickableViewAccessibility")
public class BackUpMainActivity extends Activity implements WifiReceiver.NetworkStateReceiverListener {

    /**
     * Request code that onActivityResult compares against; only a result delivered with this code
     * goes through the profile photo decode, store and upload path.
     */
    public static final int CHANGE_PROFILE_REQUEST = 59;
    /**
     * Name of the main preferences file, read for the user's names, package space, disk figures,
     * login name, "data_state", the per-category backup dates and "service_id".
     */
    public static final String PREFS_NAME = "myPrefs";
    /**
     * Name of a separate preferences file whose "picture" key holds the current profile image
     * path; onActivityResult stores the picked path and uploadProfilePhoto replaces it with the
     * compressed copy.
     */
    public static final String PICTURE_STRING = "profile";
    /**
     * Preferences file read only for the "dateSaved" key into dateNew.
     */
    public static final String DATES = "dates";
    TextView exit;
    TextView about_us;
    TextView backUp_title;
    TextView capacity;
    TextView settings_button;
    ImageView logo;
    RelativeLayout linearLayout;
    Bitmap bMap;
    SharedPreferences pShared;
    /**
     * Endpoint that the background step of uploadProfilePhoto posts the username and compressed
     * avatar file to.
     */
    String UPLOAD_PROFILE_PHOTO = "https://cloud.backup-service.example/upload_profile_photo.php";
    /**
     * Endpoint that the okay button of showInputTypeDialog posts the service id, SIM serial and
     * chosen card name to.
     */
    String SET_SIM_CARD_NAME = "https://cloud.backup-service.example/set_sim_card_name.php";
    ImageView image;
    ImageButton button_settings = null;
    /**
     * Path of the displayed profile image; passed to ImageActivity when the profile views are
     * clicked and replaced by onActivityResult and by the tasks.txt handling in onResume.
     */
    String picturePath = null;
    /**
     * Quarter-turn counter for the profile image long-click: 0 to 3, each long press rotates a
     * further 90 degrees and the value wraps from 3 back to 0 after the turn to 360.
     */
    int orientation = 0;
    Typeface pacifico;
    URL url;
    ShimmerTextView contactsCount;
    ShimmerTextView calendarsCount;
    ShimmerTextView messagesCount;
    ShimmerTextView photosCount;
    ShimmerTextView documentsCount;
    ShimmerTextView callLogsCount;
    ShimmerTextView whatsAppCount;
    SharedPreferences datePreferences;
    SharedPreferences settings;
    ImageButton backup_contacts_button;
    ImageButton backup_calendar_button;
    ImageButton backup_photos_button;
    ImageButton backup_call_logs_button;
    ImageButton backup_messages_button;
    ImageButton button_documents_main;
    ImageButton whatsapp;
    ImageButton menuButton;
    ImageButton infoButton;
    FrameLayout snackbar;
    FrameLayout toolbar;
    FrameLayout menu;
    ImageView snackbarIcon;
    TextView snackbarText;
    /**
     * Login name from the "username" preference; appended under the drawer name, sent as the
     * upload's "username" field and used to build the avatar file name, so "anna" becomes
     * "anna_avatar.jpg".
     */
    String user = null;
    String pwd = null;
    int progress = 0;
    int counter = -1;
    Dialog dialog;
    Dialog newDialog;
    Button cancel;
    Button okay;
    String dateNew = null;
    TextView message;
    ProgressBar horizontal;
    ImageView dialogBar;
    /**
     * Open state of the drop-down menu: 0 means hidden above the screen, 1 means slid down under
     * the toolbar; the menu button, onTouchEvent and the about_us handler all read and reset it.
     */
    int menuId = 0;
    String model_name;
    int calendars, photos, documents, contacts, messages;
    String calendarDate = "";
    String callLogDate = "";
    String contactsDate = "";
    String documentsDate = "";
    String messagesDate = "";
    String photosDate = "";
    String whatsAppDate = "";
    String action = "";
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    MenuItem addFolderItem;
    MenuItem uploadItem;
    MenuItem homePage;
    MenuItem navExit;
    MenuItem uploadVideo;
    String nameString;
    ImageButton navMenuButton;
    ImageView navProfile;
    TextView navUsername;
    String firstName = "";
    String lastName = "";
    /**
     * Card name typed in the SIM dialog; set on the UI thread in onPreExecute so doInBackground
     * can send it without touching the EditText.
     */
    String simCardName = "";
    String unit_package_space = "";
    ProgressBar navProgressBar;
    /**
     * Absolute path of the compressed profile copy, written at the end of uploadProfilePhoto's
     * onPreExecute and read by its doInBackground, so that step must finish first.
     */
    String compressedPath = "";
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    /**
     * Connectivity receiver registered in onCreate with this activity as listener and unregistered
     * in onDestroy.
     */
    private WifiReceiver networkStateReceiver;
    /**
     * Folder chosen in the documents dialog; reset to the Download folder of external storage on
     * each opening and overwritten with the tapped row's path.
     */
    String selectedFolder = "";
    /**
     * Drawable resource id from the launching intent's "icon" extra, shown by the delayed
     * snackbar; the default 0 sets no image.
     */
    int icon = 0;
    /**
     * Guard for the about_us handler; this class only ever assigns it 0, so the snackbar branch
     * runs on every tap.
     */
    int roll = 0;
    /**
     * Used storage figure from "nav_total_size", truncated to int as the drawer progress bar's
     * current value against the package space maximum.
     */
    float navTotalSize = 0f;
    /**
     * Value of the "camera_size" preference, forwarded as an extra to SettingsActivity and Account
     * from the drawer and the disk usage entry.
     */
    long cameraSize;

    @Override
    public void networkAvailable() {
        // Called by WifiReceiver when a connection is present. The buttons are looked up again
        // rather than taken from the fields, so this works even if it runs before onCreate has
        // reached the lines that assign them.
        Log.d("internet connection:", "true");
        backup_contacts_button = findViewById(R.id.backup_contacts_button);
        backup_messages_button = findViewById(R.id.backup_messages_button);
        backup_calendar_button = findViewById(R.id.backup_calendars_button);
        backup_photos_button = findViewById(R.id.backup_photos_button);
        backup_call_logs_button = findViewById(R.id.backup_call_logs_button);
        button_documents_main = findViewById(R.id.backup_docs_button);

        // Re-enables all seven upload buttons and restores full opacity, undoing the disabled
        // half-transparent state set by networkUnavailable.
        backup_contacts_button.setEnabled(true);
        backup_messages_button.setEnabled(true);
        backup_calendar_button.setEnabled(true);
        backup_photos_button.setEnabled(true);
        backup_call_logs_button.setEnabled(true);
        button_documents_main.setEnabled(true);
        whatsapp = findViewById(R.id.whats_app_button_upload);
        whatsapp.setEnabled(true);

        backup_contacts_button.setAlpha(1.0f);
        backup_messages_button.setAlpha(1.0f);
        backup_calendar_button.setAlpha(1.0f);
        backup_photos_button.setAlpha(1.0f);
        backup_call_logs_button.setAlpha(1.0f);
        button_documents_main.setAlpha(1.0f);
        whatsapp.setAlpha(1.0f);
    }

    @Override
    public void networkUnavailable() {
        // Called by WifiReceiver when connectivity is lost; each button is disabled and drawn at
        // 50% opacity so the user sees why taps do nothing, then the snackbar reports the missing
        // connection.
        Log.d("internet connection:", "false");
        backup_contacts_button = findViewById(R.id.backup_contacts_button);
        backup_messages_button = findViewById(R.id.backup_messages_button);
        backup_calendar_button = findViewById(R.id.backup_calendars_button);
        backup_photos_button = findViewById(R.id.backup_photos_button);
        backup_call_logs_button = findViewById(R.id.backup_call_logs_button);
        button_documents_main = findViewById(R.id.backup_docs_button);
        whatsapp = findViewById(R.id.whats_app_button_upload);

        backup_contacts_button.setEnabled(false);
        backup_contacts_button.setAlpha(0.5f);
        backup_messages_button.setEnabled(false);
        backup_messages_button.setAlpha(0.5f);
        backup_calendar_button.setEnabled(false);
        backup_calendar_button.setAlpha(0.5f);
        backup_photos_button.setEnabled(false);
        backup_photos_button.setAlpha(0.5f);
        backup_call_logs_button.setEnabled(false);
        backup_call_logs_button.setAlpha(0.5f);
        button_documents_main.setEnabled(false);
        button_documents_main.setAlpha(0.5f);
        whatsapp.setEnabled(false);
        whatsapp.setAlpha(0.5f);
        showSnackbar(R.drawable.no_internet_connection, getResources().getString(R.string.no_internet_connection));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only a touch-down that no child view consumed reaches the activity, so tapping an empty
        // area closes an open menu. Returning false leaves the event unconsumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (menuId == 1) {

                // Slides the menu from just under the toolbar back up by its own height, the
                // reverse of the opening animation in the menu button handler.
                ObjectAnimator animator = ObjectAnimator.ofFloat(menu, "y", toolbar.getHeight(), -menu.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                menuId = 0;
            }
        }
        return false;
    }

    /**
     * Shows a message with an icon in the snackbar frame for about five seconds. The frame is made
     * visible, slid from one height above the top to the toolbar's bottom edge in 400 ms, and a
     * countdown later slides it back.
     */
    public void showSnackbar(int icon_id, String string) {

        snackbarIcon.setImageResource(icon_id);
        snackbarText.setText(string);
        snackbar.setVisibility(View.VISIBLE);

        // The start and end positions come from getHeight, so they are only correct after layout;
        // callers from onCreate delay their call for that reason.
        ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), toolbar.getHeight());
        animator.setDuration(400);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // A 5000 ms countdown with an empty onTick serves only as a delay; the one-millisecond
        // tick interval has no effect on the result.
        CountDownTimer timer = new CountDownTimer(5000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Reverses the entrance: from the toolbar's bottom edge back to minus the snackbar
                // height, leaving the frame visible but off screen.
                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -snackbar.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        };

        timer.start();

    }

    @Override
    public void onDestroy() {

        // The receiver is unregistered before super.onDestroy; the null check and catch cover a
        // receiver that was never registered, since unregisterReceiver throws
        // IllegalArgumentException for unknown receivers.
        try {
            if (networkStateReceiver != null) {
                unregisterReceiver(networkStateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns false as soon as one listed permission is not granted. Below Android M, or with a
     * null context or array, it returns true because runtime grants do not apply or nothing is
     * checked; an empty array also gives true.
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

    private void showExceptionDialog(String errorMessage) {

        // Reuses the warning_dialog layout, whose views carry SIM-card ids, to show an error
        // message with a single OK button.
        Dialog exceptionDialog = new Dialog(this);
        exceptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (exceptionDialog.getWindow() != null) {
            // A transparent window background lets the layout's own shaped background show without
            // the default dialog frame.
            exceptionDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
        exceptionDialog.setContentView(R.layout.warning_dialog);

        ImageView image = exceptionDialog.findViewById(R.id.sim_card_dialog_icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.warning_shield_icon);

        TextView message = exceptionDialog.findViewById(R.id.sim_card_dialog_title);
        message.setText(errorMessage);

        Button okay = exceptionDialog.findViewById(R.id.sim_card_dialog_pay_order);
        okay.setText(getResources().getString(R.string.ok_label));
        okay.setOnClickListener(v -> {
            exceptionDialog.dismiss();
        });

        // Only one action is offered: the second button is disabled and hidden but keeps its
        // space, since INVISIBLE, unlike GONE, still takes part in layout.
        Button cancel = exceptionDialog.findViewById(R.id.sim_card_dialog_cancel_order);
        cancel.setEnabled(false);
        cancel.setVisibility(View.INVISIBLE);

        exceptionDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen flags plus immersive sticky system UI flags hide the status and navigation
        // bars; UiChangeListener, installed from onResume, reapplies them when the bars come back.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.layout_main_activity);

        // Status and navigation bar colors
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // Values read once at creation; later changes to these preferences are not seen until the
        // activity is created again.
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        cameraSize = settings.getLong("camera_size", 0);
        firstName=settings.getString("first_name","");
        lastName=settings.getString("last_name","");
        unit_package_space=settings.getString("package_space","");
        navTotalSize = settings.getFloat("nav_total_size", 0f);

        toolbar = findViewById(R.id.backup_main_top_frame);
        //navigation drawer

        drawerLayout=findViewById(R.id.activity_backup_drawer_layout);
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

        //navigation view

        navigationView=findViewById(R.id.activity_backup_navigation_view);
        // Drawer item handler: each entry closes the drawer first, then opens the matching screen
        // or dialog. Returning false leaves the tapped item unhighlighted.
        navigationView.setNavigationItemSelectedListener(item -> {

            switch(item.getItemId())
            {
                case R.id.menu_name_sim_card:
                {
                    drawerLayout.closeDrawer(navigationView);
                    // "cancelable" is the one value that lets showInputTypeDialog be dismissed
                    // with its cancel button or by back press.
                    showInputTypeDialog("cancelable");
                }break;

                case R.id.menu_change_profile_picture:
                {
                    drawerLayout.closeDrawer(navigationView);
                    // The "result" value "changeProfilePicture" matches the task name that
                    // onResume looks for in tasks.txt, which is how a picked image gets back to
                    // this screen.
                    Intent intent = new Intent(BackUpMainActivity.this, FilePickerActivity.class);
                    intent.putExtra("type", "images");
                    intent.putExtra("action", "selectOne");
                    intent.putExtra("result", "changeProfilePicture");
                    startActivity(intent);
                } break;

                case R.id.menu_settings: {
                    drawerLayout.closeDrawer(navigationView);
                    Intent settingsIntent = new Intent(BackUpMainActivity.this, SettingsActivity.class);
                    settingsIntent.putExtra("camera_size",cameraSize);
                    startActivity(settingsIntent);
                }
                break;
                case R.id.menu_disk_usage:
                {
                    drawerLayout.closeDrawer(navigationView);
                    Intent intent = new Intent(BackUpMainActivity.this, Account.class);
                    intent.putExtra("camera_size",cameraSize);
                    startActivity(intent);
                }
                break;

                case R.id.menu_exit: {
                    drawerLayout.closeDrawer(navigationView);
                    // Exit only finishes this activity, with the slide-out transition used by the
                    // other exit paths.
                    finish();
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
                }
                break;
            }

            return false;
        });
        Menu menu=navigationView.getMenu();

        //drawer upload item

        uploadItem = menu.findItem(R.id.menu_storage_upload);
        // These four drawer entries are hidden on this screen; the shared menu resource also
        // carries storage actions that do not apply here.
        uploadItem.setVisible(false);

        //drawer add folder item

        addFolderItem = menu.findItem(R.id.menu_storage_add_folder);
        addFolderItem.setVisible(false);

        //drawer home page menu item

        homePage = menu.findItem(R.id.menu_storage_homepage);
        homePage.setVisible(false);

        //drawer upload video item

        uploadVideo = menu.findItem(R.id.menu_storage_upload_video);
        uploadVideo.setVisible(false);

        drawerLayout.setDrawerElevation(2.0f);

        navMenuButton=findViewById(R.id.activity_backup_compat_menu_button);
        navMenuButton.setOnClickListener(v -> {

            drawerLayout.openDrawer(navigationView);
        });

        //drawer exit menu item

        navExit = menu.findItem(R.id.menu_exit);
        navExit.setIcon(R.drawable.back_button);

        //nav drawer username
        RelativeLayout navNameLayout = (RelativeLayout) navigationView.getHeaderView(0).findViewById(R
                .id.activity_main_navigation_relative_layout);
        navProfile = navNameLayout.findViewById(R.id.activity_main_navigation_drawer_profile);
        navUsername = navNameLayout.findViewById(R.id.activity_main_navigation_drawer_username_text_view);

        //navigation view profile click
        navProfile.setOnClickListener(view -> {
            Intent ProfileIntent = new Intent(BackUpMainActivity.this, ImageActivity.class);
            ProfileIntent.putExtra("profile_picture_path", picturePath);
            startActivity(ProfileIntent);
            overridePendingTransition(0, 0);
        });

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

        // Nav progress bar
        navProgressBar = navNameLayout.findViewById(R.id.activity_main_navigation_progress_bar);
        // The package space preference is parsed as a decimal integer and becomes the bar's
        // maximum, with navTotalSize as the progress; for "100" and 37.8 the bar shows 37 of 100.
        navProgressBar.setMax(Integer.parseInt(unit_package_space));
        navProgressBar.setProgress((int) navTotalSize);

        snackbar = findViewById(R.id.main_snackbar_frame);
        // Starts hidden and is brought to the front so that when slid down it draws above the
        // toolbar and buttons.
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        snackbarIcon = findViewById(R.id.snackbar_icon);
        snackbar.bringToFront();

        Bundle extras = getIntent().getExtras();
        // Two launch extras are handled: "action" is shown as snackbar text with the "icon"
        // drawable, otherwise "error" is shown in the exception dialog. If both are present only
        // "action" is used.
        if (extras != null) {

            if (extras.containsKey("action")) {

                action = extras.getString("action", "");
                icon = extras.getInt("icon", 0);

                // Waits 500 ms so the first layout pass has measured the snackbar and toolbar,
                // whose heights the slide animation reads; called straight from onCreate those
                // heights would still be zero.
                CountDownTimer timer = new CountDownTimer(500, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        BackUpMainActivity.this.showSnackbar(icon, action);
                    }
                };

                timer.start();
            } else if (extras.containsKey("error")) {

                CountDownTimer timer = new CountDownTimer(500, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        BackUpMainActivity.this.showExceptionDialog(extras.getString("error", ""));
                    }
                };

                timer.start();
            }
        }

        linearLayout = findViewById(R.id.linear_layout_back_up_main);

        menuButton = findViewById(R.id.main_basic_menu);
        // Toggles the drop-down menu by menuId. Opening makes it visible, sets the snackbar text
        // to the info message and slides the menu from above the screen to the toolbar's bottom;
        // closing runs the reverse.
        menuButton.setOnClickListener(v -> {
            this.menu.setVisibility(View.VISIBLE);
            if (menuId == 0) {
                Spanned span = fromHtml(getResources().getString(R.string.snackbar_message_info));
                snackbarText.setText(span);

                ObjectAnimator animator = ObjectAnimator.ofFloat(this.menu, "y", -this.menu.getHeight(), toolbar.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                menuId = 1;
            } else if (menuId == 1) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this.menu, "y", toolbar.getHeight(), -this.menu.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                menuId = 0;
            }
        });

        // The menu field is assigned after the click listener above is installed; that works
        // because the lambda reads this.menu only when clicked, after onCreate has completed.
        this.menu = findViewById(R.id.menu);
        this.menu.bringToFront();

        settings_button = findViewById(R.id.menu_settings);
        settings_button.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        settings_button.setOnClickListener(v -> {

            Intent intent = new Intent(BackUpMainActivity.this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });


        about_us = findViewById(R.id.menu_about_us);
        about_us.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Closes the menu if it is open, then slides in the snackbar with its current text, which
        // opening the menu set to the info message, and slides it away after 2000 ms instead of
        // showSnackbar's five seconds.
        about_us.setOnClickListener(v -> {
            if (roll == 0) {
                if (menuId == 1) {
                    Spanned span = fromHtml(getResources().getString(R.string.snackbar_message_info));
                    snackbarText.setText(span);

                    // This close animation starts from y 0, not from the toolbar height used by
                    // the other close paths, so the menu jumps to the top before moving up.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(this.menu, "y", 0, -this.menu.getHeight());
                    animator.setDuration(400);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                    menuId = 0;
                }

                snackbar.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), toolbar.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

                roll = 0;
                CountDownTimer timer = new CountDownTimer(2000, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -snackbar.getHeight());
                        animator.setDuration(400);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.start();
                    }
                };
                timer.start();
            }

        });

        capacity = findViewById(R.id.menu_disk_usage);
        capacity.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        capacity.setOnClickListener(v -> {

            Intent intent = new Intent(BackUpMainActivity.this, Account.class);
            intent.putExtra("camera_size",cameraSize);
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });


        exit = findViewById(R.id.menu_exit);
        exit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        exit.setOnClickListener(v -> {

            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });

        // Lifts all StrictMode thread checks for the main thread, so disk and network calls made
        // there, such as the file copy in uploadProfilePhoto's onPreExecute, are not reported or
        // blocked.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        user = settings.getString("username", null);
        pwd = settings.getString("password", null);

        contactsCount = findViewById(R.id.backup_count_contacts);
        contactsCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        messagesCount = findViewById(R.id.backup_count_messages);
        messagesCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        calendarsCount = findViewById(R.id.backup_count_calendars);
        calendarsCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        photosCount = findViewById(R.id.backup_count_photos);
        photosCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        documentsCount = findViewById(R.id.backup_count_documents);
        documentsCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        callLogsCount = findViewById(R.id.backup_count_call_logs);
        callLogsCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        whatsAppCount = findViewById(R.id.backup_count_whatsapp);
        whatsAppCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The six counters are hidden while their texts are filled in further down, then shown
        // together at the end of onCreate; the whatsAppCount counter is never hidden.
        contactsCount.setVisibility(View.INVISIBLE);
        messagesCount.setVisibility(View.INVISIBLE);
        calendarsCount.setVisibility(View.INVISIBLE);
        photosCount.setVisibility(View.INVISIBLE);
        documentsCount.setVisibility(View.INVISIBLE);
        callLogsCount.setVisibility(View.INVISIBLE);

        pacifico = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");

        backUp_title = findViewById(R.id.backup_title);
        backUp_title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backUp_title.setShadowLayer(5, 2, 2, Color.BLACK);


        linearLayout = findViewById(R.id.linear_layout_back_up_main);

        logo = findViewById(R.id.logo_back_up);

        CountDownTimer timer = new CountDownTimer(5000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                ObjectAnimator animator = ObjectAnimator.ofFloat(logo, "x", 0, linearLayout.getRight() - logo.getWidth() * 2);
                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(4000);
                animator.start();
            }
        };

        // The receiver is registered for CONNECTIVITY_ACTION, so networkAvailable or
        // networkUnavailable are called when connectivity changes; the registration is removed in
        // onDestroy.
        networkStateReceiver = new WifiReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter
                (ConnectivityManager.CONNECTIVITY_ACTION));

        image = findViewById(R.id.profile1);
        pShared = getSharedPreferences(PICTURE_STRING, Context.MODE_PRIVATE);

        picturePath = pShared.getString("picture", null);

        // The stored path is used only if the file still exists; otherwise the profile views keep
        // their layout defaults and get no click or long-click handlers.
        if (picturePath != null && new File(picturePath).exists()) {

            // MemoryPolicy.NO_CACHE skips Picasso's memory cache, so a new photo written to the
            // same path, such as the reused profile_photo copy, is decoded from disk rather than
            // served stale.
            Picasso.with(this)
                    .load(new File(picturePath))
                    .transform(new CircleTransform())
                    .fit().centerCrop()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(image);

            Picasso.with(this)
                    .load(new File(picturePath))
                    .transform(new CircleTransform())
                    .fit().centerCrop()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(navProfile);

            image.setOnClickListener(view -> {

                Intent ProfileIntent = new Intent(BackUpMainActivity.this, ImageActivity.class);
                ProfileIntent.putExtra("profile_picture_path", picturePath);
                startActivity(ProfileIntent);
                overridePendingTransition(0, 0);
            });

            // Each long press adds a 500 ms quarter turn; with orientation 2 the view turns from
            // 180 to 270 degrees and the counter becomes 3. Returning true keeps a click from
            // following the long press.
            image.setOnLongClickListener(v -> {

                if (orientation == 0) {

                    ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", 0, 90);
                    animator.setDuration(500);
                    animator.start();
                    orientation++;
                } else if (orientation == 1) {

                    ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", 90, 180);
                    animator.setDuration(500);
                    animator.start();
                    orientation++;
                } else if (orientation == 2) {

                    ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", 180, 270);
                    animator.setDuration(500);
                    animator.start();
                    orientation++;
                } else if (orientation == 3) {

                    ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", 270, 360);
                    animator.setDuration(500);
                    animator.start();
                    orientation = 0;
                }

                return true;
            });
        }

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });

        model_name = Build.BRAND + " " + Build.MODEL;
        final ShimmerTextView backup_Name = findViewById(R.id.textViewDeviceName);
        backup_Name.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        backup_Name.setText(String.format(getResources().getString(R.string.space_username), firstName, lastName));

        // The login name is joined onto the last name with a line break, so the drawer header
        // shows the full name on one line and the login below it; a null user prints as "null".
        navUsername.setText(String.format(getResources().getString(R.string.space_username), firstName, lastName + "\n" + user));
        nameString = pShared.getString("profile_name", null);

        backup_contacts_button = findViewById(R.id.backup_contacts_button);
        // Press feedback shared by all the upload buttons: touch-down shrinks the button to 80% in
        // 200 ms, touch-up grows it back. Returning false lets the click listener still receive
        // the tap.
        backup_contacts_button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_contacts_button, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_contacts_button, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_contacts_button, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_contacts_button, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }
            return false;
        });

        // Upload gate repeated for each category. With Wi-Fi on, a missing network only triggers a
        // toast and the flow continues; with Wi-Fi off, the "data_state" preference must be true
        // or a snackbar is shown instead. A null WifiManager does nothing.
        backup_contacts_button.setOnClickListener(arg0 -> {
            drawerLayout.closeDrawer(navigationView);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getNetworkId returns -1 when Wi-Fi is on but not joined to any network; the
                    // warning is shown but does not stop the permission check and navigation
                    // below.
                    if (wifiInfo.getNetworkId() == -1) {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }

                    String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                    // Missing permissions are only requested, with request code 2 shared by every
                    // button; this class does not override onRequestPermissionsResult, so the user
                    // taps again after granting.
                    if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                        ActivityCompat.requestPermissions(BackUpMainActivity.this, permissions, 2);
                    } else {
                        // On success the category activity is started and this screen finished, so
                        // back from the category screen does not return to this instance.
                        Intent intent = new Intent(BackUpMainActivity.this, BackUpContactsActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    }
                } else {
                    if(settings.getBoolean("data_state",false))
                    {
                        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                        if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(BackUpMainActivity.this, permissions, 2);
                        } else {
                            Intent intent = new Intent(BackUpMainActivity.this, BackUpContactsActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                        }
                    }else{
                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                    }
                }
            }
        });

        backup_messages_button = findViewById(R.id.backup_messages_button);
        backup_messages_button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_messages_button, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_messages_button, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_messages_button, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_messages_button, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }

            return false;
        });

        // Same Wi-Fi and mobile-data gate as the contacts button, with the SMS read and send
        // permissions; here finish is called before startActivity, which has the same effect.
        backup_messages_button.setOnClickListener(v -> {

            drawerLayout.closeDrawer(navigationView);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getNetworkId() == -1) {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }

                    String[] permissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};
                    if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 2);
                    } else {
                        Intent intent = new Intent(BackUpMainActivity.this, BackUpMessagesActivity.class);
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    }
                } else {
                    if(settings.getBoolean("data_state",false))
                    {
                        String[] permissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};
                        if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(this, permissions, 2);
                        } else {
                            Intent intent = new Intent(BackUpMainActivity.this, BackUpMessagesActivity.class);
                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                        }
                    }else{
                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                    }
                }
            }
        });

        backup_calendar_button = findViewById(R.id.backup_calendars_button);
        backup_calendar_button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_calendar_button, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_calendar_button, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_calendar_button, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_calendar_button, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }

            return false;
        });

        // Same gate as the contacts button, checking calendar read and write permissions before
        // opening the calendar backup screen.
        backup_calendar_button.setOnClickListener(v -> {

            drawerLayout.closeDrawer(navigationView);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getNetworkId() == -1) {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }
                    String[] permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                    if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                        ActivityCompat.requestPermissions(BackUpMainActivity.this, permissions, 2);
                    } else {
                        Intent intent = new Intent(BackUpMainActivity.this, BackUpCalendarActivity.class);
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    }
                } else {
                    if(settings.getBoolean("data_state",false))
                    {
                        String[] permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                        if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(BackUpMainActivity.this, permissions, 2);
                        } else {
                            Intent intent = new Intent(BackUpMainActivity.this, BackUpCalendarActivity.class);
                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                        }
                    }else{
                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                    }
                }
            }
        });

        backup_photos_button = findViewById(R.id.backup_photos_button);
        backup_photos_button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_photos_button, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_photos_button, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_photos_button, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_photos_button, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }

            return false;
        });

        // The photos upload path checks no runtime permission here; once the Wi-Fi or mobile-data
        // gate passes it opens UploadPhotosActivity directly.
        backup_photos_button.setOnClickListener(v -> {
            drawerLayout.closeDrawer(navigationView);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getNetworkId() == -1) {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }
                    Intent intent = new Intent(BackUpMainActivity.this, UploadPhotosActivity.class);
                    finish();
                    startActivity(intent);
                    overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                } else {
                    if(settings.getBoolean("data_state",false))
                    {
                        Intent intent = new Intent(BackUpMainActivity.this, UploadPhotosActivity.class);
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    }else{
                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                    }
                }
            }
        });

        backup_call_logs_button = findViewById(R.id.backup_call_logs_button);
        backup_call_logs_button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_call_logs_button, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_call_logs_button, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backup_call_logs_button, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backup_call_logs_button, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }

            return false;
        });

        // Same gate as the contacts button, with the call log read and write permissions, before
        // opening BackupCallLogActivity.
        backup_call_logs_button.setOnClickListener(v -> {
            drawerLayout.closeDrawer(navigationView);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getNetworkId() == -1) {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }

                    String[] permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
                    if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                        ActivityCompat.requestPermissions(BackUpMainActivity.this, permissions, 2);
                    } else {
                        Intent intent = new Intent(BackUpMainActivity.this, BackupCallLogActivity.class);
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    }
                } else {
                    if(settings.getBoolean("data_state",false))
                    {
                        String[] permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
                        if (!hasPermissions(BackUpMainActivity.this, permissions)) {
                            ActivityCompat.requestPermissions(BackUpMainActivity.this, permissions, 2);
                        } else {
                            Intent intent = new Intent(BackUpMainActivity.this, BackupCallLogActivity.class);
                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                        }
                    }else{
                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                    }
                }
            }
        });

        button_documents_main = findViewById(R.id.backup_docs_button);
        button_documents_main.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button_documents_main, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button_documents_main, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button_documents_main, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button_documents_main, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }

            return false;
        });

        // The documents button checks no permission here; after the Wi-Fi or mobile-data gate it
        // opens the folder picker dialog, which starts the upload screen itself.
        button_documents_main.setOnClickListener(view -> {
            drawerLayout.closeDrawer(navigationView);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo.getNetworkId() == -1) {
                        mytoast(getResources().getString(R.string.no_internet_connection));
                    }

                    // Shows the folder selection dialog
                    showFoldersListDialog();

                } else {
                    if(settings.getBoolean("data_state",false))
                    {
                        // Shows the folder selection dialog
                        showFoldersListDialog();

                    }else{
                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                    }
                }
            }
        });

        button_settings = findViewById(R.id.button_settings);
        button_settings.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button_settings, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button_settings, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button_settings, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button_settings, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
            }

            return false;
        });

        // Opens settings without finishing this screen, so returning from settings comes back
        // here.
        button_settings.setOnClickListener(arg0 -> {
            Intent intent = new Intent(BackUpMainActivity.this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });

        whatsapp = findViewById(R.id.whats_app_button_upload);
        // This button has no click listener; navigation is done from the end of the touch-up scale
        // animation, so the screen changes about 200 ms after the finger lifts and only after the
        // bounce has played.
        whatsapp.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(whatsapp, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(whatsapp, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(whatsapp, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(whatsapp, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();

                    // The listener is added after start(); AnimatorSet still reports the end of a
                    // running set to listeners added later, so onAnimationEnd fires.
                    scaleDown.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            drawerLayout.closeDrawer(navigationView);
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                if (wifiManager.isWifiEnabled()) {
                                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                    if (wifiInfo.getNetworkId() == -1) {
                                        mytoast(getResources().getString(R.string.no_internet_connection));
                                    }
                                    Intent intent = new Intent(BackUpMainActivity.this, WhatsAppActivity.class);
                                    // The "upload" extra selects the upload mode of
                                    // WhatsAppActivity.
                                    intent.putExtra("keyalias", "upload");
                                    finish();
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.animation1, R.anim.animation);
                                } else {
                                    if(settings.getBoolean("data_state",false))
                                    {
                                        Intent intent = new Intent(BackUpMainActivity.this, WhatsAppActivity.class);
                                        intent.putExtra("keyalias", "upload");
                                        finish();
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.animation1, R.anim.animation);
                                    }else{
                                        showSnackbar(R.drawable.wifi_icon, getResources().getString(R.string.wifi_turned_off_label));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });

                    break;
                }
            }

            return false;
        });

        infoButton = findViewById(R.id.whats_app_button_info);
        // On touch-up the info dialog opens after a 300 ms delay, letting the 200 ms grow-back
        // animation finish first.
        infoButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(infoButton, "scaleX", 1.0f, 0.8f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(infoButton, "scaleY", 1.0f, 0.8f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(infoButton, "scaleX", 0.8f, 1.0f);
                    scaleDownX.setDuration(200);
                    scaleDownX.setInterpolator(new LinearInterpolator());

                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(infoButton, "scaleY", 0.8f, 1.0f);
                    scaleDownY.setDuration(200);
                    scaleDownY.setInterpolator(new LinearInterpolator());


                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleDownX, scaleDownY);
                    scaleDown.start();

                    CountDownTimer viewTimer = new CountDownTimer(300, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // The dialog, message, progress image and okay button are stored in
                            // fields, so each tap replaces the previously stored references.
                            newDialog = new Dialog(BackUpMainActivity.this);
                            newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            if (newDialog.getWindow() != null) {
                                newDialog.getWindow().setBackgroundDrawableResource(
                                        android.R.color.transparent);
                            }
                            newDialog.setContentView(R.layout.layout_first_level_dialog);

                            TextView title = newDialog.findViewById(R.id.first_dialog_title);
                            title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            title.setText(getResources().getString(R.string.backup_info));

                            ImageView image = newDialog.findViewById(R.id.first_dialog_icon);
                            image.setImageResource(R.drawable.info);

                            message = newDialog.findViewById(R.id.first_dialog_message);
                            message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            message.setText(getResources().getString(R.string.info_about_backup));

                            // The dialog's horizontal progress bar and cancel button are hidden;
                            // this layout is shared with other dialogs that need them.
                            ProgressBar horizontal = newDialog.findViewById(R.id.first_dialog_horizontal_progress);
                            horizontal.setVisibility(View.INVISIBLE);

                            dialogBar = newDialog.findViewById(R.id.first_dialog_progress_bar);


                            Button cancel = newDialog.findViewById(R.id.first_dialog_cancel);
                            cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            cancel.setVisibility(View.INVISIBLE);
                            cancel.setEnabled(false);

                            okay = newDialog.findViewById(R.id.first_dialog_okay);
                            okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            okay.setText(getResources().getString(R.string.ok_label));
                            okay.setEnabled(true);
                            okay.setOnClickListener(v1 -> {
                                newDialog.dismiss();
                            });

                            newDialog.show();
                        }
                    };

                    viewTimer.start();
                    break;
                }
            }

            return false;
        });

        // Each category's last backup date is read from the main preferences file; an empty string
        // means no backup has been made yet.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        datePreferences = getSharedPreferences(DATES, Context.MODE_PRIVATE);
        dateNew = datePreferences.getString("dateSaved", null);
        calendarDate = sharedPreferences.getString("dateCalendar", "");
        callLogDate = sharedPreferences.getString("dateCallLog", "");
        contactsDate = sharedPreferences.getString("dateContacts", "");
        documentsDate = sharedPreferences.getString("dateDocuments", "");
        messagesDate = sharedPreferences.getString("dateMessages", "");
        photosDate = sharedPreferences.getString("datePhotos", "");
        whatsAppDate = sharedPreferences.getString("dateWhatsApp", "");

        // An empty date shows the no-backup text; otherwise the date fills the last-backup format,
        // so "12/03" becomes that string with "12/03" in its placeholder.
        if (calendarDate.equals("")) {
            calendarsCount.setText(getResources().getString(R.string.no_backup_string));
        } else {
            calendarsCount.setText(String.format(getResources().getString(R.string.last_backup_string), calendarDate));
        }

        if (callLogDate.equals("")) {
            callLogsCount.setText(getResources().getString(R.string.no_backup_string));
        } else {
            callLogsCount.setText(String.format(getResources().getString(R.string.last_backup_string), callLogDate));
        }

        if (contactsDate.equals("")) {
            contactsCount.setText(getResources().getString(R.string.no_backup_string));
        } else {
            contactsCount.setText(String.format(getResources().getString(R.string.last_backup_string), contactsDate));
        }

        if (documentsDate.equals("")) {
            documentsCount.setText(getResources().getString(R.string.no_backup_string));
        } else {
            documentsCount.setText(String.format(getResources().getString(R.string.last_backup_string), documentsDate));
        }

        if (messagesDate.equals("")) {
            messagesCount.setText(getResources().getString(R.string.no_backup_string));
        } else {
            messagesCount.setText(String.format(getResources().getString(R.string.last_backup_string), messagesDate));
        }

        if (photosDate.equals("")) {
            photosCount.setText(getResources().getString(R.string.no_backup_string));
        } else {
            photosCount.setText(String.format(getResources().getString(R.string.last_backup_string), photosDate));
        }

        if(whatsAppDate.equals(""))
        {
            whatsAppCount.setText(getResources().getString(R.string.no_backup_string));
        }else {
            whatsAppCount.setText(String.format(getResources().getString(R.string.last_backup_string),whatsAppDate));
        }

        // Counters were hidden earlier so none shows a stale layout text; they become visible only
        // after every text has been set.
        photosCount.setVisibility(View.VISIBLE);
        documentsCount.setVisibility(View.VISIBLE);
        contactsCount.setVisibility(View.VISIBLE);
        messagesCount.setVisibility(View.VISIBLE);
        calendarsCount.setVisibility(View.VISIBLE);
        callLogsCount.setVisibility(View.VISIBLE);
    }

    // Method to show documents first dialog
    private void showFoldersListDialog() {
        // Default selected folder path
        selectedFolder = Environment.getExternalStorageDirectory() + "/Download";

        // Lists only the top level of external storage; listFiles returns null when the folder
        // cannot be read, which the guard turns into an empty list and so an empty dialog.
        File file = new File(Environment.getExternalStorageDirectory().toString());
        File[] subDirs = file.listFiles();
        // unreadable storage gives no listing
        if (subDirs == null) {
            subDirs = new File[0];
        }

        // The two lists are filled in step, both only inside the directory branch, so index i of
        // filesSizes always belongs to index i of filesPaths; plain files at the top level are
        // skipped.
        ArrayList<String> filesPaths = new ArrayList<>();
        ArrayList<String> filesSizes = new ArrayList<>();
        String unit;
        float dirSize;

        for (File dir : subDirs) {

            unit = "KB";
            dirSize = 0;

            if (dir.isDirectory()) {

                // Adds current directory path to directories list
                filesPaths.add(dir.getAbsolutePath());

                // Counts total directory size; unreadable folders count as empty
                File[] dirFiles = dir.listFiles();
                // Only the folder's direct entries are summed; subfolders are not descended into.
                // Each length is divided by 1024 in long arithmetic before being added, so files
                // of 1500 and 600 bytes add 1 and 0 KB.
                for (File currentFile : dirFiles != null ? dirFiles : new File[0]) {

                    // Divides by 1024 for KB
                    dirSize += currentFile.length() / 1024;
                }

                    // Switches to MB when the total directory size is above 1024KB
                    if (dirSize > 1024) {
                        // A total above 1024 KB is converted once to MB, for example 3072 KB
                        // becomes 3.0; exactly 1024 stays in KB.
                        dirSize /= 1024;
                        unit = "MB";
                    }

                // Formats the size with its unit
                switch (unit) {
                    // KB sizes are printed without decimals and MB sizes with one, using the
                    // English locale so the decimal mark is always a dot; unit is only ever KB or
                    // MB, and the default case repeats the KB format.
                    case "KB":
                        filesSizes.add(String.format(Locale.ENGLISH, "%.0f KB", dirSize));
                        break;
                    case "MB":
                        filesSizes.add(String.format(Locale.ENGLISH, "%.1f MB", dirSize));
                        break;
                    default:
                        filesSizes.add(String.format(Locale.ENGLISH, "%.0f KB", dirSize));
                        break;
                }
            }
        }

        // Each row map carries the folder's last path segment and its size string under the keys
        // that the from array binds to the two row TextViews.
        ArrayList<Map<String, Object>> itemDataList = new ArrayList<>();
        for (int i = 0; i < filesPaths.size(); i++) {

            //Gets current folder
            File fileDirectory = new File(filesPaths.get(i));

            Map<String, Object> listItemMap = new HashMap<>();
            listItemMap.put("folder_name", fileDirectory.getName());
            listItemMap.put("folder_size", filesSizes.get(i));

            itemDataList.add(listItemMap);
        }

        String[] from = {"folder_name", "folder_size"};
        int[] to = {R.id.backup_documents_list_view_name, R.id.backup_documents_list_view_size};

        SimpleAdapter adapter = new SimpleAdapter(this, itemDataList,
                R.layout.backup_documents_list_view, from, to);
        // Creates custom dialog object
        Dialog foldersDialog = new Dialog(this);
        // Removes dialog title
        foldersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Removes default backgrounds
        if (foldersDialog.getWindow() != null) {
            foldersDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }

        // Sets custom content layout
        foldersDialog.setContentView(R.layout.dialog_backup_documents);
        // Indicates that the user has the possibility to cancel the dialog
        foldersDialog.setCancelable(true);

        ListView listView = foldersDialog.findViewById(R.id.backup_documents_dialog_list_view);
        listView.setAdapter(adapter);
        // The list position indexes filesPaths directly because the adapter rows were built in the
        // same order; the chosen path is passed to AesUploadDocumentsActivity as "folder_path" and
        // this screen finishes.
        listView.setOnItemClickListener((parent, view1, position, id) -> {

            foldersDialog.dismiss();

            // Gets file path from selected row
            selectedFolder = filesPaths.get(position);

            // Opens the upload screen for the selected folder
            Intent intent = new Intent(BackUpMainActivity.this, AesUploadDocumentsActivity.class);
            intent.putExtra("folder_path", selectedFolder);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });

        // Assigns button actions
        Button buttonOkay = foldersDialog.findViewById(R.id.backup_documents_dialog_close);
        buttonOkay.setOnClickListener(v -> {

            foldersDialog.dismiss();
        });

        foldersDialog.show();
    }

    /**
     * Shows the SIM card naming dialog; "cancelable" enables the cancel button and outside or back
     * dismissal, any other value forces the user to confirm with okay.
     */
    @SuppressLint("StaticFieldLeak")
    public void showInputTypeDialog(String param) {

        Dialog inputTypeDialog = new Dialog(this);
        inputTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputTypeDialog.setCancelable(false);
        if (inputTypeDialog.getWindow() != null) {
            inputTypeDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
        inputTypeDialog.setContentView(R.layout.sim_card_name_dialog);

        ImageButton infoButton = inputTypeDialog.findViewById(R.id.sim_card_name_info_button);
        // Tapping info reveals the hidden explanation text by growing it vertically from 0 to full
        // height in 400 ms, and disables itself so the animation plays only once per dialog.
        infoButton.setOnClickListener(v -> {
            v.setEnabled(false);
            TextView infoTextView = inputTypeDialog.findViewById(R.id.sim_card_name_info);
            infoTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            infoTextView.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(infoTextView, "scaleY", 0f, 1f);
            objectAnimator.setDuration(400);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.start();
        });

        EditText edit = inputTypeDialog.findViewById(R.id.sim_card_dialog_name);
        edit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Button okay = inputTypeDialog.findViewById(R.id.sim_card_dialog_okay);
        okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        okay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request runs on an AsyncTask; the dialog is dismissed right after execute,
                // without waiting for or reporting the server's answer.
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

                            // serviceId comes from preferences and iccid from the SIM; if either
                            // is null, URLEncoder.encode throws, the catch prints the trace and no
                            // request is sent.
                            String serviceId = settings.getString("service_id", null);
                            String iccid = null;

                            TelephonyManager iccidManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                            // Without READ_PHONE_STATE the SIM serial cannot be read, so the task
                            // returns before building the request and nothing is sent.
                            if (ActivityCompat.checkSelfPermission(BackUpMainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                return null;
                            }
                            iccid = iccidManager != null ? iccidManager.getSimSerialNumber() : null;

                            JsonParser jsonParser = new JsonParser();
                            // Names and URL-encoded values are passed as parallel arrays, so their
                            // order must match: service_id, iccid, card_name.
                            String[] paramName = {"service_id", "iccid", "card_name"};
                            String[] paramValue = {URLEncoder.encode(serviceId, "UTF-8"), URLEncoder.encode(iccid, "UTF-8"), URLEncoder.encode
                                    (simCardName, "UTF-8")};
                            jsonParser.request(paramName, paramValue);
                            String resultString = jsonParser.makeHttpRequest(SET_SIM_CARD_NAME);
                            System.out.println("Set Sim Card Name: " + resultString);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                    }
                }.execute();

                edit.setVisibility(View.GONE);
                inputTypeDialog.dismiss();
            }
        });
        Button cancel = inputTypeDialog.findViewById(R.id.sim_card_dialog_cancel);
        cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Overrides the setCancelable(false) made at creation according to param, and the cancel
        // button's enabled state follows the same choice.
        if (param.equals("cancelable")) {
            inputTypeDialog.setCancelable(true);
            cancel.setEnabled(true);
        } else {
            inputTypeDialog.setCancelable(false);
            cancel.setEnabled(false);
        }

        cancel.setOnClickListener(v -> inputTypeDialog.dismiss());
        inputTypeDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles a picked image returned with request code 59: resolves the content Uri to a file
        // path via the MediaStore DATA column, shows it cropped to a circle, saves the path and
        // starts the upload.
        if (requestCode == CHANGE_PROFILE_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    if (null != data) {


                        Uri uri = data.getData();
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor cursor = null;
                        if (uri != null) {
                            cursor = getContentResolver().query(uri, filePath, null, null, null);
                        }
                        if (cursor != null) {
                            // If the query returns no rows, picturePath keeps its previous value
                            // and that older image is decoded and uploaded again.
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePath[0]);
                                picturePath = cursor.getString(columnIndex);
                                cursor.close();
                            }
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 decodes every fourth pixel in each direction, so a
                        // 4000 by 3000 photo becomes a 1000 by 750 bitmap, enough for the small
                        // circular views.
                        options.inSampleSize = 4;

                        bMap = BitmapFactory.decodeFile(picturePath, options);

                        image.setImageBitmap(getCircleBitmap(bMap));
                        navProfile.setImageBitmap(getCircleBitmap(bMap));

                        SharedPreferences.Editor editor = pShared.edit();
                        editor.putString("picture", picturePath);
                        editor.apply();

                        // Any failure in this block, including a decode that returned null
                        // reaching getCircleBitmap, lands in the catch and shows the generic error
                        // toast.
                        uploadProfilePhoto(picturePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mytoast(getResources().getString(R.string.something_went_wrong_error));
                }
            }
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees around its origin with filtering; for 90 or
     * 270 the dimensions swap, so 800 by 600 becomes 600 by 800.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Copies src to dst in 1 KB chunks; read returns -1 at the end of the stream, which ends the
     * loop, and try-with-resources closes both streams even when an IOException is thrown.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in  = new FileInputStream(src);
             OutputStream out =  new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Saves and uploads a profile photo in three steps: onPreExecute on the UI thread makes a
     * compressed copy in the app's files folder, doInBackground posts it, and onPostExecute slides
     * the snackbar away and opens Login.
     */
    @SuppressLint("StaticFieldLeak")
    public void uploadProfilePhoto(final String profile) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                File originalFile = new File(profile);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                // The snackbar shows a quarter-size preview of the photo as its icon while the
                // save runs; it slides to y 0, the top of the screen, rather than under the
                // toolbar.
                snackbarIcon.setImageBitmap(BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options));
                snackbarText.setText(getResources().getString(R.string.saving_profile_image_label));
                snackbar.setVisibility(View.VISIBLE);

                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), 0);
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

                // The app's files folder is built by hand from the package name; onResume reads
                // tasks.txt from the same folder.
                File folder = new File("data/data/" + getPackageName() + "/files");

                if (!folder.exists()) {
                    boolean result = folder.mkdirs();
                    if (result) System.out.println(folder + " Folder Created");
                }

                // The extension is the text after the last dot, so "IMG_1.jpg" gives
                // "profile_photo.jpg"; a name without a dot yields the whole name, since
                // lastIndexOf returns -1 and the substring starts at 0.
                String fileExtension = originalFile.getName().substring(originalFile.getName().lastIndexOf(".") + 1);
                File copyFile = new File(folder, "profile_photo." + fileExtension);
                // The fixed name means each new photo replaces the previous copy; it is deleted
                // first so the copy starts from an empty file.
                if (copyFile.exists()) {
                    boolean deleted = copyFile.delete();
                    if (deleted) {
                        System.out.println(copyFile.getAbsolutePath() + " deleted");
                    }
                }
                try {
                    copy(originalFile, copyFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileOutputStream out = null;
                try {
                    // The copy is decoded again at half size, so 4000 by 3000 becomes 2000 by
                    // 1500, then turned upright from its EXIF orientation tag; normal, undefined
                    // and mirrored tags leave it as decoded.
                    options.inSampleSize = 2;
                    Bitmap image = BitmapFactory.decodeFile(copyFile.toString(), options);

                    ExifInterface exif = new ExifInterface(copyFile.toString());
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    switch (rotation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            image = rotateImage(image, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            image = rotateImage(image, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            image = rotateImage(image, 270);
                            break;
                    }

                    // The rotated bitmap is written as JPEG at quality 50 over the copy itself,
                    // whatever its extension, and the preferences then point "picture" at this
                    // copy instead of the original.
                    out = new FileOutputStream(copyFile);
                    image.compress(Bitmap.CompressFormat.JPEG, 50, out);

                    SharedPreferences.Editor editor = pShared.edit();
                    editor.putString("picture", copyFile.getAbsolutePath());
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

                // Stored for doInBackground, which runs after onPreExecute returns, so the upload
                // always sends the file just written here.
                compressedPath = copyFile.getAbsolutePath();

            }

            @Override
            protected Void doInBackground(Void... arg0) {

                try {

                    HttpParseFile jsonParserFileTransfer = new HttpParseFile();
                    // The text field "username" is set first, then the file part named "avatar"
                    // with the file name user plus "_avatar.jpg" and the compressed file path,
                    // before the request is made.
                    String[] paramName = {"username"};
                    String[] paramValue = {user};

                    jsonParserFileTransfer.request(paramName, paramValue);

                    paramName = new String[]{"avatar"};
                    paramValue = new String[]{user + "_avatar.jpg"};
                    String[] imagePath = {compressedPath};

                    jsonParserFileTransfer.requestFile(paramName, paramValue, imagePath);

                    String finalResult = jsonParserFileTransfer.makeHttpRequest(UPLOAD_PROFILE_PHOTO);
                    System.out.println("Upload Profile Photo: " + finalResult);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // The exit animation starts from the toolbar height although the entrance ended at
                // y 0, so the snackbar first jumps down by the toolbar's height.
                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -snackbar.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        Intent intent = new Intent(BackUpMainActivity.this, Login.class);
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

                super.onPostExecute(result);
            }
        }.execute();
    }


    /**
     * Returns a same-sized ARGB_8888 copy with everything outside an inscribed oval transparent; a
     * square source gives a circle, while 1000 by 750 gives a 1000 by 750 ellipse.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);



        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The canvas is cleared to transparent, a white oval is drawn, then SRC_IN draws the
        // source only where the oval already has pixels, so the oval acts as the mask.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Shows a custom toast layout at the bottom center using the application context; if no
     * inflater is available nothing is shown.
     */
    @SuppressLint("InflateParams")
    void mytoast(String message) {

        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View taskView = inflater.inflate(R.layout.toast_layout, null);
            Toast toast = new Toast(context);
            // Duration is set twice; the later LENGTH_SHORT is the one in effect when show runs.
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(taskView);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            TextView toastText = taskView.findViewById(R.id.toast_text);
            toastText.setText(message);
            toast.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity with the same slide transition as the exit entries, instead
        // of the default back animation.
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
    }

    /**
     * Draws a 180 by 180 transparent bitmap holding one arc stroke of width 18 with a soft black
     * shadow and returns it.
     */
    public Bitmap RotatingArrow() {

        Bitmap output = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paintArc = new Paint();

        paintArc.setAntiAlias(true);
        paintArc.setStyle(Paint.Style.STROKE);

        paintArc.setStrokeWidth(18f);
        paintArc.setColor(Color.parseColor("#0C7EC0"));
        paintArc.setShadowLayer(4, 0, 0, Color.BLACK);

        // The arc's oval is inset 24 pixels on every side, from 24 to 156; it starts at 270
        // degrees, the top, and sweeps 135 degrees clockwise, ending at 45 degrees on the lower
        // right.
        canvas.drawArc(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), 270, 135, false, paintArc);

        return output;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // From Android N the two-argument call with legacy mode is used; older versions fall back
        // to the single-argument form, which behaves the same.
        @SuppressLint("ObsoleteSdkInt") Spanned result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html
                .fromHtml
                (html);

        return result;
    }

    /**
     * Installs a listener that reapplies the immersive full-screen flags whenever the FULLSCREEN
     * bit is cleared, for example after the user swipes the system bars in; a new call replaces
     * the earlier listener.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    @Override
    public void onResume() {
        // Called on every resume so full-screen mode is restored after returning from other
        // screens or dialogs.
        UiChangeListener();

        try {

            // tasks.txt in the app's files folder carries a pending task as "name->value"; lines
            // are joined without separators, so "changeProfilePicture->/sdcard/a.jpg" splits into
            // the task name and the image path.
            File tasksFile = new File("data/data/" + getPackageName() + "/files/tasks.txt");
            if (tasksFile.exists()) {
                InputStream inPutStream = new FileInputStream(tasksFile);

                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inPutStream));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                if (!stringBuilder.toString().equals("")) {
                    String[] taskParts = stringBuilder.toString().split("->");
                    String taskName = taskParts[0];
                    switch (taskName) {
                        case "changeProfilePicture": {
                            // The task file is deleted before the task runs so the same photo is
                            // not loaded and uploaded again on the next resume.
                            boolean deleted = tasksFile.delete();
                            if (deleted) {
                                System.out.println(tasksFile.getAbsolutePath() + " deleted");
                            }
                            File imageFile = new File(taskParts[1]);
                            try {
                                Picasso.with(BackUpMainActivity.this)
                                        .load(imageFile)
                                        .transform(new CircleTransform())
                                        .fit().centerCrop()
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(image);

                                Picasso.with(BackUpMainActivity.this)
                                        .load(imageFile)
                                        .transform(new CircleTransform())
                                        .fit().centerCrop()
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(navProfile);

                                // picturePath is updated so a later tap on the profile views opens
                                // the new image, and the upload then saves, sends and opens Login
                                // as in uploadProfilePhoto.
                                picturePath = taskParts[1];
                                uploadProfilePhoto(taskParts[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // super.onResume runs last, after the task file has been handled and any upload started.
        super.onResume();
    }

}
