package dorvivel.com.dorvivel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.romainpiel.shimmer.ShimmerTextView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraListener;
import com.wonderkiln.camerakit.CameraView;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {

    boolean isExpired = false;
    boolean bandwidthLimit = false;

    Typeface pacifico;
    SharedPreferences pShared;
    LinearLayout linearLayout;
    ImageButton navMenuButton, changeCamera, flashCamera, uploadCamera, closeCamera, focusCamera;
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    NavigationView navigationView;
    RelativeLayout cameraLayout, relative, button_buckup_main,
            button_retrieve_main, button_sftp_main, button_insurance_main;
    CameraView cameraView;
    MenuItem addFolderItem, simCard;
    ImageView navProfile, snackbarIcon;
    FrameLayout networkFrame, snackbar;
    Typewriter networkLabel;
    ImageButton captureImage;
    MenuItem uploadItem;
    MenuItem uploadVideo;
    MenuItem homePage;
    ProgressBar progressBar, navProgressBar;
    TextView navUsername, data_capacity;
    ImageView image, logo, refreshMain;
    SharedPreferences settings;
    TicketActivity ticketActivity;
    String unit_package_space;
    SharedPreferences preferences;
    String APP_URL = "https://play.google.com/store/apps/details?id=dorvivel.com.dorvivel";
    String expired = "false";
    String bucketName;
    String endpoint;
    String key;
    String secret;
    String username = "";
    String password = "";
    ArrayList<String> cameraArray, nameArray;
    Boolean isUploaded = false;
    public static String PREFS_NAME = "myPrefs";
    public static String DEFINE = "preferences";
    String cloudUserId = "", picturePath = "";

    int orientation = 0;
    float totalSize = 0;
    boolean isFacingFront = true;
    boolean isFlag = false;
    boolean hasFlash = false;
    boolean hasFocus = false;

    String messageLogin = "";
    int timesOpened = 1;
    boolean isFirstInputTime = true;
    SharedPreferences.Editor editor;

    long cameraSize = 0L;
    int quality = 100;
    boolean cameraOpened = false;
    String status = "";
    String serviceId = "";
    String mSimICCID = "";
    String firstName = "";
    String lastName = "";
    String clientId = "";
    String orderid = "";

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ConnectionBuddy is configured before super.onCreate, so the shared instance is ready
        // before any code in the base activity runs.
        ConnectionBuddyConfiguration networkConfiguration = new ConnectionBuddyConfiguration.Builder(getApplicationContext()).build();
        ConnectionBuddy.getInstance().init(networkConfiguration);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which comes later in this method.
        // Otherwise Android throws an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOption);

        settings = getSharedPreferences(PREFS_NAME, 0);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "" defaults keep both fields non-null for the equals checks below.
            cloudUserId = extras.getString("cloud_user_id","");
            expired = extras.getString("expired", "");
        }

        // A non-empty id from the intent is stored for later launches. With no id, the stored one
        // is used, defaulting to "0" so Integer.parseInt gets a number when nothing was ever
        // saved.
        if (!cloudUserId.equals("")) {
            SharedPreferences.Editor edition = settings.edit();
            edition.putString("cloud_user_id", cloudUserId);
            edition.apply();
        }
        if (cloudUserId.equals("")) {
            cloudUserId = settings.getString("cloud_user_id", "0");
        }

        setContentView(R.layout.main);

        // permitAll lifts every StrictMode thread restriction, so disk or network work on the main
        // thread after this is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        toolbar = (Toolbar) findViewById(R.id.main_basic_title);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_navigation_drawer);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {
                refreshMain.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDrawerOpened(@NonNull View view) {

            }

            @Override
            public void onDrawerClosed(@NonNull View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
        navigationView = (NavigationView) findViewById(R.id.activity_main_navigation_view);
        // Returning false leaves the tapped item unmarked as the selected item.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_change_profile_picture:
                    drawerLayout.closeDrawer(navigationView);
                    Intent profileIntent = new Intent(this, FilePickerActivity.class);
                    profileIntent.putExtra("type", "images");
                    profileIntent.putExtra("action", "selectOne");
                    profileIntent.putExtra("result", "changeProfilePicture");
                    startActivity(profileIntent);
                    break;

                case R.id.menu_disk_usage:
                    drawerLayout.closeDrawer(navigationView);
                    Intent resultAccountIntent = new Intent(this, Account.class);
                    resultAccountIntent.putExtra("camera_size", cameraSize);
                    startActivity(resultAccountIntent);
                    break;

                case R.id.menu_settings:
                    drawerLayout.closeDrawer(navigationView);
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("camera_size", cameraSize);
                    startActivity(intent);
                    break;

                case R.id.menu_find_device:
                    UserDetails userDetails = new UserDetails(this);
                    String column1 = "cloudUserId";
                    // Integer.parseInt throws NumberFormatException if the stored id is not
                    // numeric.
                    int cloudId = Integer.parseInt(cloudUserId);
                    String column2 = "paidAccount";
                    if (userDetails.isPaidAccount(column1, cloudId, column2)) {
                        drawerLayout.closeDrawer(navigationView);
                        Intent locationIntent = new Intent(this, LocationActivity.class);
                        locationIntent.putExtra("cloud_user_id", cloudUserId);
                        locationIntent.putExtra("picture", picturePath);
                        startActivity(locationIntent);
                    } else {
                        Snackbar.make(relative, getResources().getString(R.string.available_on_purchase_label), Snackbar.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.menu_name_sim_card:
                    drawerLayout.closeDrawer(navigationView);
                    showInputTypeDialog("cancelable");
                    break;

                case R.id.menu_report_problem:
                    ticketActivity = new TicketActivity(this, clientId);
                    ticketActivity.showTicketDialog();
                    break;

                case R.id.menu_review:
                    showReviewDialog();
                    break;

                case R.id.menu_share:
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, APP_URL);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_dorvivel_label)));
                    break;

                case R.id.menu_promo_video:
                    Intent videoIntent = new Intent(this, VideoActivity.class);
                    startActivity(videoIntent);
                    break;

                case R.id.menu_upgrade_plan:
                    drawerLayout.closeDrawer(navigationView);
                    TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    // uid stays null when there is no TelephonyManager, and the dialog still opens
                    // with it.
                    String uid = null;
                    if (tManager != null) {
                        // Without READ_PHONE_STATE the handler returns early and the expiration
                        // dialog is not shown. getSimSerialNumber needs that permission.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                            return true;
                        uid = tManager.getSimSerialNumber();
                    }
                    ExpirationDialogActivity expiredDialog = new ExpirationDialogActivity(this, uid, cloudUserId);
                    expiredDialog.showExpirationDialog(true);
                    break;

                case R.id.menu_exit:
                    drawerLayout.closeDrawer(navigationView);
                    drawerLayout.closeDrawer(navigationView);
                    // finish followed by System.exit(0) ends the whole process, not just this
                    // screen.
                    finish();
                    System.exit(0);
                    break;

            }
            return false;
        });
        // The storage menu entries are hidden on this screen; only the SIM-card entry is shown.
        Menu menu1 = navigationView.getMenu();
        uploadItem = menu1.findItem(R.id.menu_storage_upload);
        uploadItem.setVisible(false);
        addFolderItem = menu1.findItem(R.id.menu_storage_add_folder);
        addFolderItem.setVisible(false);
        homePage = menu1.findItem(R.id.menu_storage_homepage);
        homePage.setVisible(false);
        uploadVideo = menu1.findItem(R.id.menu_storage_upload_video);
        uploadVideo.setVisible(false);
        simCard = menu1.findItem(R.id.menu_name_sim_card);
        simCard.setVisible(true);
        drawerLayout.setDrawerElevation(2f);
        navMenuButton = (ImageButton) findViewById(R.id.activity_main_compat_menu_button);
        navMenuButton.setOnClickListener(view -> drawerLayout.openDrawer(navigationView));
        RelativeLayout relativeLayout = (RelativeLayout) navigationView.getHeaderView(0)
                .findViewById(R.id.activity_main_navigation_relative_layout);
        navProfile = (ImageView) relativeLayout.findViewById(R.id.activity_main_navigation_drawer_profile);
        navUsername = (TextView) relativeLayout.findViewById(R.id.activity_main_navigation_drawer_username_text_view);
        navProfile.setOnClickListener(v -> {
            Intent profileIntent = new Intent(MainActivity.this, ImageActivity.class);
            profileIntent.putExtra("profile_picture_path", picturePath);
            startActivity(profileIntent);
            overridePendingTransition(0, 0);
        });
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        navProgressBar = (ProgressBar) relativeLayout.findViewById(R.id.activity_main_navigation_progress_bar);
        networkFrame = (FrameLayout) findViewById(R.id.activity_main_network_listener_frame);
        networkFrame.setVisibility(View.INVISIBLE);
        networkLabel = (Typewriter) findViewById(R.id.activity_main_network_listener_label);
        // A software layer is used so that setShadowLayer draws on this view.
        networkLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        networkLabel.setShadowLayer(3, 0, 0, Color.BLACK);

        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        username = settings.getString("username","");
        password = settings.getString("password","");

        preferences = getSharedPreferences(DEFINE, 0);
        // firstInputTime is read from settings ("myPrefs"), while timesOpened is read from
        // preferences ("preferences"). Both are written back to preferences below.
        isFirstInputTime = settings.getBoolean("firstInputTime", true);
        timesOpened = preferences.getInt("timesOpened", 1);

        unit_package_space = settings.getString("package_space", "");
        messageLogin = settings.getString("message_text","");
        serviceId = settings.getString("service_id", "");
        firstName = settings.getString("first_name", "");
        lastName = settings.getString("last_name", "");
        mSimICCID = settings.getString("sim_iccid", "");
        clientId = settings.getString("client_id", "");
        orderid = settings.getString("order_id", "");
        cameraArray = new ArrayList<>();
        nameArray = new ArrayList<>();

        cameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);
        closeCamera = (ImageButton) findViewById(R.id.close_camera);
        closeCamera.setOnClickListener(view -> {
            // Fade the camera over 400 ms, then hide it. Upload only if at least one picture was
            // captured; an empty cameraArray skips the upload request.
            ObjectAnimator cameraAnimator = ObjectAnimator.ofFloat(cameraLayout, "alpha", 1f, 0f);
            cameraAnimator.setDuration(400);
            cameraAnimator.setInterpolator(new LinearInterpolator());
            cameraAnimator.start();
            cameraAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    cameraOpened = false;
                    cameraLayout.setVisibility(View.GONE);
                    if (cameraArray.size() != 0) {
                        isFlag = true;
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("isFlag", isFlag);
                        // commit writes the flag synchronously, so it is stored before
                        // requestForUploadingService starts.
                        editor.commit();
                        requestForUploadingService();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        });
        changeCamera = (ImageButton) findViewById(R.id.change_camera);
        // false matches the back-facing lens set on cameraView below. Each tap flips the lens and
        // the flag together.
        isFacingFront = false;
        // Both branches reset quality to 100.
        changeCamera.setOnClickListener(view -> {
            if (isFacingFront) {
                quality = 100;
                cameraView.setFacing(CameraKit.Constants.FACING_BACK);
                isFacingFront = false;
            } else {
                quality = 100;
                cameraView.setFacing(CameraKit.Constants.FACING_FRONT);
                isFacingFront = true;
            }
        });
        flashCamera = (ImageButton) findViewById(R.id.flash_camera);
        flashCamera.setOnClickListener(view -> {
            if (!hasFlash) {
                flashCamera.setImageResource(R.drawable.flash_off_camera);
                cameraView.setFlash(CameraKit.Constants.FLASH_ON);
                hasFlash = true;
            } else {
                flashCamera.setImageResource(R.drawable.flash_icon);
                cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
                hasFlash = false;
            }
        });
        focusCamera = (ImageButton) findViewById(R.id.focus_camera);
        focusCamera.setOnClickListener(view -> {
            if (!hasFocus) {
                focusCamera.setImageResource(R.drawable.focus_off_camera);
                cameraView.setFocus(1);
                hasFocus = true;
            } else {
                focusCamera.setImageResource(R.drawable.focus_on_camera);
                cameraView.setFocus(0);
                hasFocus = false;
            }
        });
        // cameraView is assigned after the button listeners are built. That works because the
        // lambdas read the field only when clicked.
        cameraView = (CameraView) findViewById(R.id.camera);
        cameraView.setFacing(CameraKit.Constants.FACING_BACK);
        cameraView.setJpegQuality(100);
        cameraView.setCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                cameraView.setZoom(1);
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onPictureTaken(byte[] picture) {
                super.onPictureTaken(picture);
                // The captured JPEG bytes are handed to an InitCamera task, which is run with
                // execute.
                new InitCamera(picture).execute();
            }
        } );
        captureImage = (ImageButton) findViewById(R.id.capture_image_button);
        // Also rendered in software, like the network label and the device-name text.
        captureImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        captureImage.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    captureImage.setBackgroundResource(R.drawable.pressed_capture_drawable);
                    break;

                case MotionEvent.ACTION_UP:
                    captureImage.setBackgroundResource(R.drawable.screenshot_background);
                    break;

            }
            // Returning false leaves the touch unconsumed, so the click listener below still
            // fires.
            return false;
        });
        captureImage.setOnClickListener(view -> {
            // Capture, then fade the layout out over 300 ms and restore full alpha at the end, a
            // brief flash effect.
            cameraView.captureImage();
            ObjectAnimator cameraAnimator = ObjectAnimator.ofFloat(cameraLayout, "alpha", 1f, 0f);
            cameraAnimator.setDuration(300);
            cameraAnimator.setInterpolator(new LinearInterpolator());
            cameraAnimator.start();
            cameraAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    cameraLayout.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        });
        uploadCamera = (ImageButton) findViewById(R.id.upload_camera);
        // Upload starts half transparent and disabled.
        uploadCamera.setAlpha(0.5f);
        uploadCamera.setEnabled(false);
        // The button is disabled again straight away, so repeated taps cannot start several upload
        // requests.
        uploadCamera.setOnClickListener(view -> {
            uploadCamera.setAlpha(0.5f);
            uploadCamera.setEnabled(false);
            isFlag = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFlag", isFlag);
            // The flag is committed before the service request, as with closing the camera.
            editor.commit();
            requestForUploadingService();
        });
        snackbar = (FrameLayout) findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);
        snackbarIcon = (ImageView) findViewById(R.id.main_snackbar_icon);
        data_capacity = (TextView) findViewById(R.id.data_capacity);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        button_sftp_main = (RelativeLayout) findViewById(R.id.sftp_main_button);

        // setNavigationBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window wd = this.getWindow();
            wd.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            wd.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            wd.setNavigationBarColor(ContextCompat.getColor(this, R.color.white));
        }

        button_sftp_main.setOnClickListener(v -> {
            Intent intent = new Intent(this, CloudActivity.class);
            startActivity(intent);
        });
        linearLayout = (LinearLayout) findViewById(R.id.relative);
        pacifico = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");
        relative = (RelativeLayout) findViewById(R.id.main_linear_layout);
        logo = (ImageView) findViewById(R.id.logo);
        logo.setOnClickListener(view -> drawerLayout.openDrawer(navigationView));

        // This reopens the same "myPrefs" file that settings already refers to.
        settings = getSharedPreferences(PREFS_NAME, 0);
        pShared = getSharedPreferences("profile", 0);
        image = (ImageView) findViewById(R.id.profile_main);
        // A null default means no stored path. A missing path, a file that doesn't exist and a
        // zero-length file all fall through to onImagePicker.
        picturePath = pShared.getString("picture", null);
        long imageLength;
        if (picturePath != null) {
            if (new File(picturePath).exists()) {
                imageLength = new File(picturePath).length();

                if (imageLength > 0) {
                    isUploaded = false;

                    File pathFile = new File(picturePath);

                    // NO_CACHE makes Picasso reload from disk, so a replaced file at the same path
                    // shows up.
                    Picasso.with(this).load(pathFile).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new CircleTransform()).fit().centerCrop().into(image);
                    Picasso.with(this).load(pathFile).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new CircleTransform()).fit().centerCrop().into(navProfile);
                    image.setOnClickListener(view -> {
                        Intent intent = new Intent(MainActivity.this, ImageActivity.class);
                        intent.putExtra("profile_picture_path", picturePath);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    });
                    image.setOnLongClickListener(view -> {
                        // Each long press turns the picture 90 degrees further, with orientation
                        // cycling 0 to 3. After 270 to 360 it returns to 0, so the next turn
                        // starts again from 0.
                        if (orientation == 0) {
                            ObjectAnimator animation1 = ObjectAnimator.ofFloat(view, "rotation", 0, 90);
                            animation1.setDuration(500);
                            animation1.start();
                            orientation++;
                        } else if (orientation == 1) {
                            ObjectAnimator animation1 = ObjectAnimator.ofFloat(view, "rotation", 90, 180);
                            animation1.setDuration(500);
                            animation1.start();
                            orientation++;
                        } else if (orientation == 2) {
                            ObjectAnimator animation1 = ObjectAnimator.ofFloat(view, "rotation", 180, 270);
                            animation1.setDuration(500);
                            animation1.start();
                            orientation++;
                        } else if (orientation == 3) {
                            ObjectAnimator animation1 = ObjectAnimator.ofFloat(view, "rotation", 270, 360);
                            animation1.setDuration(500);
                            animation1.start();
                            orientation = 0;
                        }
                        return true;
                    });
                } else {
                    onImagePicker();
                }
            } else {
                onImagePicker();
            }
        } else {
            onImagePicker();
        }

        editor = settings.edit();
        ShimmerTextView shimmerTextView = (ShimmerTextView) findViewById(R.id.textViewDeviceName);

        shimmerTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        shimmerTextView.setText(String.format(getResources().getString(R.string.space_username),
                firstName, lastName));

        navUsername.setText(String.format(getResources().getString(R.string.space_username),
                firstName, lastName + "\n" + username));

        button_buckup_main = (RelativeLayout) findViewById(R.id.backup_main_button);
        button_retrieve_main = (RelativeLayout) findViewById(R.id.retrieve_main_button);
        button_insurance_main = (RelativeLayout) findViewById(R.id.insurance_main_button);

        button_insurance_main.setEnabled(true);
        button_insurance_main.setAlpha(1f);
        button_insurance_main.setOnClickListener(v -> _lambda$onCreate$14$MainActivity(relativeLayout, v));

        // Extras are read a second time here. total_size defaults to 0 and is also saved as
        // nav_total_size.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            totalSize = extra.getFloat("total_size",0.0f);
            bandwidthLimit = extra.getBoolean("bandwidth_limit",false);
            editor.putFloat("nav_total_size", totalSize);
            editor.apply();
        }
        // The cast truncates, for example 2.7 becomes 2.
        progressBar.setProgress((int) totalSize);
        navProgressBar.setProgress((int) totalSize);

        if (!unit_package_space.equals("")) {
            // Integer.parseInt throws if package_space is not numeric. Dividing by 1000.0 gives
            // the label value, for example "5000" becomes 5.00.
            int pack_space = Integer.parseInt(unit_package_space);
            double gb = pack_space / 1000.0;
            data_capacity.setText(String.format(getResources().getString(R.string.main_space_label),
                    String.format(Locale.ENGLISH, "%.2f", totalSize), String.format(Locale.ENGLISH, "%.2f", gb)));
            // disable backup once the package space is used up
            if (totalSize >= Integer.parseInt(unit_package_space)) {
                button_buckup_main.setAlpha(0.5f);
                button_buckup_main.setEnabled(false);
            } else {
                button_buckup_main.setAlpha(1f);
                button_buckup_main.setEnabled(true);
            }
        }

        runAsyncTask();
        // The input dialog shows only on the second launch. timesOpened defaults to 1 and is
        // incremented on every onCreate, so it reads 2 on the second open.
        if (timesOpened == 2) {
            Log.v("First Time: ", String.valueOf(isFirstInputTime));
            showInputTypeDialog("");
        }
        isFirstInputTime = false;
        editor = preferences.edit();
        editor.putBoolean("firstInputTime", isFirstInputTime);
        // commit writes synchronously, so the new count is stored before the timer starts.
        editor.putInt("timesOpened", ++timesOpened);
        editor.commit();

        // After four seconds, check the expiry flag, the account status and the location
        // permissions. Only values of isExpired and status that are set by then have any effect.
        // The tick interval is 1 ms, but onTick does nothing.
        new CountDownTimer(4000, 1) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (isExpired) {
                    showExpirationDialog(false);
                }
                if (status.equals("disabled")) {
                    showTerminateDialog();
                }
                String[] PERMISSIONS = {
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                };
                // Location permissions are only asked for on paid accounts. If they are missing,
                // the extra products dialog opens; if granted, the location service starts.
                if (new UserDetails(MainActivity.this).isPaidAccount("cloudUserId",
                        Integer.parseInt(cloudUserId),
                        "paidAccount")) {
                    if (!hasPermissions(MainActivity.this, PERMISSIONS)) {
                        try {
                            showExtraProductsDialog(PERMISSIONS);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        startLocationService();
                    }
                }
            }
        }.start();
    }

}
