package dorvivel.com.dorvivel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.wang.avi.AVLoadingIndicatorView;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. It logs in with the SIM card's ICCID, prepares the cloud account and its S3
 * folders, and forwards to MainActivity with the account state.
 */
@SuppressLint({"StaticFieldLeak", "MissingPermission"})
public class Login extends ConnectionBuddyActivity {

    // Shared with UserDetails settings readers and written throughout the login flow.
    public static final String PREFS_NAME = "myPrefs";
    public static String PICTURE_STRING = "profile";
    String CHECK_ICCID_URL = "https://cloud.backup-service.example/app_files/login_iccid.php";
    String DECRYPT_PASSWORD = "https://cloud.backup-service.example/decrypt_password.php";
    String UPDATE_PASSWORD = "https://cloud.backup-service.example/update_password.php";
    String UPDATE_FIREBASE_TOKEN = "https://cloud.backup-service.example/update_firebase_token.php";
    String GET_EXPIRATION = "https://cloud.backup-service.example/get_expiration.php";
    String GET_ACCOUNT_STATUS = "https://cloud.backup-service.example/get_account_status.php";
    String ADD_CLOUD_ACCOUNT = "https://cloud.backup-service.example/user_add2.php";
    String GET_CAMERA_SIZE = "https://cloud.backup-service.example/get_camera_size.php";
    String GET_S3_SIZE = "https://cloud.backup-service.example/get_s3_size.php";
    String UPDATE_DISK_USAGE = "https://cloud.backup-service.example/update_disk_usage.php";
    String GET_AGENT_EXPIRATION = "https://cloud.backup-service.example/get_agent_expiration.php";
    // base url of the users' profile photos
    String DOWNLOAD_PROFILE_IMAGE = "https://cloud.backup-service.example/files/avatars/";
    String DOWNLOAD_ENCODED_KEY = "https://cloud.backup-service.example/app_files/encoded_key.php";
    String ENCODED_KEY_URL = "https://cloud.backup-service.example/files/sk/";
    String UPLOAD_PROFILE_PHOTO = "https://cloud.backup-service.example/upload_profile_photo.php";
    // S3 connection settings
    String endpoint, key, secret, bucketName;
    // labels of the dialog and the login screen
    TextView dialogMessage, progressBarText;
    TextView title, administrationLabel, snackbarText;
    // This field declares a label with a typewriter functionality which changes labels to animate a writing effect
    Typewriter loading, networkLabel;
    // fields of buttons that performs an action upon being clicked
    Button cancel, okay, exitViewFlipper;
    CheckBox checkbox;
    ImageView logo, dialogBar, snackbarIcon, loader;
    // An AVIndicator loading view declared in order to support a loading behaviour
    AVLoadingIndicatorView indicatorView;
    Thread thread;
    // Dialog shown when the ICCID login fails
    Dialog dialog;
    // This is the horizontal progress bar of the dialog
    ProgressBar horizontal;
    // Frame of the network state banner
    FrameLayout networkFrame;
    // Introduction slider
    SelectiveViewPager viewPager;
    // fields of types AmazonS3Client represent the client interface amazon offers for the AmazonS3 service
    AmazonS3Client s3;
    // Stored settings of the application
    SharedPreferences settings;
    // Frame of the snackbar shown by showSnackbar
    FrameLayout snackbar;
    // Network availability helper
    Internet internet;
    // Stays null when no TelephonyManager is available. It is then sent to the server as is.
    private String mSimICCID = null;
    boolean has_connection = true;
    boolean goForwardToMain = false;
    // Maximum of the dialog's horizontal progress bar.
    int totalProgress = 100;
    String JSON = "";
    String result = "";
    String username = "";
    String password = "";
    // Starts as "false", so a failure before the ICCID status is read makes onPostExecute show the
    // authorization dialog.
    String has_sim_iccid = "false";
    String clientId = "";
    String serviceId = "";
    String expiration_date = "";
    String groupId = "";
    String groupName = "";
    String registrationDate = "";
    String firstName = "";
    String lastName = "";
    String currentBillingCycle = "";
    String unit_package_space = "";
    String unit_package_used_space = "";
    // String variables that represent the current status of the retail or agent client.
    String expired = "";
    String days = "";
    String status = "";
    String orderId = "";
    String cloudUserId = "";
    String networking = "";
    String compressedPath = "";
    String provider = "";
    int tempSpace = 0;
    float totalSize = 0f;
    long cameraSize = 0;
    int action = 0;
    boolean exceptionCaught = false;
    boolean rememberMe = false;
    boolean bandwidthLimit = false;
    boolean firstTime = true;
    boolean isOnTouch = false;
    boolean sliderIsShowing = false;
    boolean successfullLogin = false;
    boolean success = false;
    /*
    * Re-applies the system ui listener when the activity resumes
    * */
    @Override
    public void onResume() {
        // This method contains a listener for ui changes
        UiChangeListener();
        super.onResume();
    }
    /*
    * This method executes upon any network change of state.
    * This event can either be a connected state or a disconnected state
    * */
    @Override
    @SuppressLint("HardwareIds")
    public void onConnectionChange(ConnectivityEvent event) {

        System.out.println(event.getState().getValue());
        // If an event of disconnection happens
        if (event.getState().getValue() == 0) {

            System.out.println("***DISCONNECTED***");
            // offline flag is set
            networking = "offline";
            // The network banner is set to visible state
            networkFrame.setVisibility(View.VISIBLE);
            // The banner is colored red
            networkFrame.setBackgroundColor(ContextCompat.getColor(Login.this, R.color.Red));
            // Fade-in animator of the banner
            ObjectAnimator animation = ObjectAnimator.ofFloat(networkFrame, "alpha", 0f, 1f);
            // The duration of the animator is set to 500 milliseconds
            animation.setDuration(500);
            // Linear interpolation
            animation.setInterpolator(new LinearInterpolator());
            // The animation is now initiated to start
            animation.start();
            // Once faded in, type the no network message
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    networkLabel.setCharacterDelay(100);
                    networkLabel.animateText(getResources().getString(R.string.no_network_access_label));
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // If connection event is connected
        } else if (event.getState().getValue() == 1 && networking.equals("offline")) {

            System.out.println("***CONNECTED***");
            // The online flag is set
            networking = "online";
            // An instance of Telephonymanager is required to access the iccid of the SIM Card.
            TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                // The sim_iccid is requested
                mSimICCID = telephonyManager.getSimSerialNumber();
            }
            // Retry the ICCID login
            already_exists();
            // Previous message is wiped from the frame layout
            networkLabel.setText("");
            // Green background for the online message
            networkFrame.setBackgroundColor(ContextCompat.getColor(Login.this, R.color.text_green));
            // Delay between typed characters
            networkLabel.setCharacterDelay(100);
            // A typewriter animation begins, with letters animating the user friendly message label
            networkLabel.animateText(getResources().getString(R.string.online_label));
            // After one second the banner fades out
            new CountDownTimer(1000, 1) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // Fade the banner out
                    ObjectAnimator animation = ObjectAnimator.ofFloat(networkFrame, "alpha", 1f, 0f);
                    // The Overall time of the animation is set to be 500 milliseconds
                    animation.setDuration(500);
                    // Linear interpolation
                    animation.setInterpolator(new LinearInterpolator());
                    // Apply the settings to the animator object and start the animation
                    animation.start();
                }
            }.start();
        }
    }
    /*
     * Creation process of the Login flow
     * */
    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set flag to fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Setup the decorview flags
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.login_attempt);

        // This code will allow for networking operations to run on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // This initiates the setup of the Shared Preferences interface for later data storage
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Now the application requests for necessary data of the s3 bucket
        new S3ClientCredentials(this);
        // The four S3 settings are read once, right after the constructor call above, and default
        // to empty strings when absent.
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        // Request user preferences
        rememberMe = settings.getBoolean("remember_me", false);
        // Defaults to true, so the first successful login also creates the cloud account.
        firstTime = settings.getBoolean("firstTime", true);

        logo = findViewById(R.id.imageView1);
        // Show the Firebase Token for the Application
        System.out.println("Service Token: "+ FirebaseInstanceId.getInstance().getToken());
        // Running the Firebase Instance Service
        startService(new Intent(this, MyFirebaseInstanceIDService.class));
        // Running the Firebase Messaging Service
        startService(new Intent(this, MyFirebaseMessagingService.class));
        // Check whether a network connection is available
        internet = new Internet(this);
        has_connection = internet.isAvailable();
        // Typewriter version of the label
        loading = findViewById(R.id.login_loading);
        // Delay between typed characters
        loading.setCharacterDelay(100);
        // Type the loading label
        loading.animateText(getResources().getString(R.string.loading_label));
        // Network state banner, hidden until the connection changes
        networkFrame = findViewById(R.id.activity_login_network_listener_frame);
        networkFrame.setVisibility(View.INVISIBLE);
        // This is the label of the banner which shows information regarding the network handling.
        networkLabel = findViewById(R.id.activity_login_network_listener_label);
        networkLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        networkLabel.setShadowLayer(3f, 0f, 0f, Color.BLACK);
        // Configuration of the network change listener
        ConnectionBuddyConfiguration networkInspectorConfiguration = new ConnectionBuddyConfiguration.Builder(this).build();
        // Initialization of the configurations on the ConnectionBuddy instance
        ConnectionBuddy.getInstance().init(networkInspectorConfiguration);
        // ViewPager for side-to-side sliding functionality
        viewPager = findViewById(R.id.activity_login_view_pager);
        // The button giving the user an option to exit the ViewPager
        exitViewFlipper = findViewById(R.id.view_flipper_skip);
        // A checkbox is being used to determine if the user has already seen the viewflipper introduction
        checkbox = findViewById(R.id.slider_cancel_checkbox);
        // Snackbar Initialization
        snackbar = findViewById(R.id.main_snackbar_frame);
        // Snackbar is hidden until it is shown
        snackbar.setVisibility(View.INVISIBLE);
        // The Snackbar label is ready to be built
        snackbarText = findViewById(R.id.snackbar_main_text);
        // Activating the software layer in the snackbar view
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Icon of the snackbar
        snackbarIcon = findViewById(R.id.snackbar_icon);
        // Bringing the Snackbar to the front
        snackbar.bringToFront();
        // Declare Loader Interface
        loader = findViewById(R.id.activity_login_loader);
        // Loading indicator
        indicatorView = findViewById(R.id.activity_login_loader_indicator);
        // Label for the administration notification
        administrationLabel = findViewById(R.id.activity_login_administration_label);
        administrationLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // checking the connection at this point
        if (has_connection) {
            // Accessing the TelephonyManager service
            TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                // The serial number of the SIM card is its ICCID
                mSimICCID = telephonyManager.getSimSerialNumber();
            }
            // Log whether the ICCID could be read
            Log.d("sim", "ICCID available: " + (mSimICCID != null));
            // If the remember me option is false
            if (!rememberMe) {
                // Just take it as a usual login request
                already_exists();
            }
        }
        // If the preferences for the state of the ViewFlipper are not set to true according to the user settings
        if (!settings.getBoolean("slider_state", false)) {
            // administration label is being set to the invisible state
            administrationLabel.setVisibility(View.INVISIBLE);
            // The slider is shown
            sliderIsShowing = true;
            // pre-login slider setup
            setupSlider();
        } else {
            // The slider is set to invisible state, since it will not be viewed by the user
            administrationLabel.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            checkbox.setVisibility(View.INVISIBLE);
            exitViewFlipper.setVisibility(View.INVISIBLE);
        }
    }
    /*
    * Initialization for the slider images functionality of the ViewPager
    * */
    @SuppressLint("ClickableViewAccessibility")
    public void setupSlider() {

        // Initialize the list into the slider
        ArrayList<Integer> list = new ArrayList<>();
        // Represents the specific slide image
        list.add(R.drawable.banner_1);
        list.add(R.drawable.banner_2);
        list.add(R.drawable.banner_3);
        list.add(R.drawable.banner_4);
        // View Pager Adapter initialization
        LoginSliderAdapter adapter = new LoginSliderAdapter(Login.this);
        // Pass the images to the adapter
        adapter.insertImages(list);
        // Setting image resources to the ViewPager
        viewPager.setAdapter(adapter);
        // Advance the slide every five seconds
        Timer swipeTimer = new Timer();
        // First run at 0 ms, then every 5000 ms. The task runs on the timer thread and posts its
        // work to the UI thread.
        swipeTimer.scheduleAtFixedRate(new RemindTask(), 0, 5000);
        // When the user hits the exit button
        exitViewFlipper.setOnClickListener(v -> {
            // Set the administration label to visible state
            administrationLabel.setVisibility(View.VISIBLE);
            // If the user has performed a login operation
            if (successfullLogin) {

                // This mirrors the forwarding in onPostExecute. The preferences and extras must
                // stay the same in both places.
                sliderIsShowing = false;
                isOnTouch = true;
                // Insert an intent to the main activity interface
                Intent main = new Intent(Login.this, MainActivity.class);
                // Get access to shared preferences by editing them in this intent
                SharedPreferences.Editor editor = settings.edit();
                // Store the first time flag
                editor.putBoolean("firstTime", firstTime);
                // Mark the first login
                editor.putBoolean("isFirstLogin", true);
                editor.apply();
                // Pass the account status to the main activity
                main.putExtra("expired", expired);
                main.putExtra("days", days);
                main.putExtra("status", status);
                main.putExtra("camera_size", cameraSize);
                main.putExtra("total_size", totalSize);
                main.putExtra("bandwidth_limit", bandwidthLimit);
                main.putExtra("cloud_user_id", cloudUserId);
                // Start the main application activity interface by binding the needed intent
                startActivity(main);
                // Finalize this activity
                finish();
            } else {
                // The login is not yet complete, so only the slider is hidden
                sliderIsShowing = false;
                isOnTouch = true;
                viewPager.setVisibility(View.INVISIBLE);
                checkbox.setVisibility(View.INVISIBLE);
                exitViewFlipper.setVisibility(View.INVISIBLE);
            }

        });
        // When the user checks or unchecks the checkbox of the slider
        checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
            // If the checkbox is checked
            if (b) {

                SharedPreferences.Editor editor = settings.edit();
                // Save to the private directory the current status of the checkbox
                editor.putBoolean("slider_state", true);
                // commit makes the choice durable immediately. onCreate reads slider_state on the
                // next launch to decide whether the slider is shown.
                editor.commit();
                // Unchecked version comes into view
            } else {
                // Save the unchecked state of the checkbox
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("slider_state", false);
                editor.commit();
            }
        });
    }
    /*
    * Logs in with the ICCID of the SIM card
    * There should be a match of iccid to allow the software to process further
    * */
    private void already_exists() {

        // A background thread is declared in order to handle asynchronous requests to the backend services
        new AsyncTask<String, String, String>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // while the progress is loading, let's just display a loading bar animation
                loader.setImageBitmap(RotatingArrow());
                // Rotation animation of the dashed ring
                Animation rotateAnimation = AnimationUtils.loadAnimation(Login.this, R.anim.dash_rotate);
                // Running the settings of the animation
                loader.startAnimation(rotateAnimation);
                // And the AVLoading indicator is now animating by the delivered settings
                indicatorView.show();
            }

            @Override
            protected String doInBackground(String... resource) {

                SharedPreferences picture = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
                String selected_package_space = "2GB";
                try {
                    // request params
                    JsonParser jsonParser = new JsonParser();
                    // mSimICCID may be null here when it could not be read.
                    jsonParser.request(new String[] {"sim_iccid"}, new String[]{mSimICCID});
                    // JSON output request provided by the backend service
                    JSON = jsonParser.makeHttpRequest(CHECK_ICCID_URL);
                    System.out.println("Check iccid: "+JSON);
                    // If an error has been occurred
                    if (JSON.startsWith("Exception")) {
                        // Show the error banner
                        publishProgress("error");
                        // This is set after publishProgress. onProgressUpdate runs later on the UI
                        // thread and shows the banner only if this flag is already true by then.
                        // The JSONObject below then throws on the same text, which leads to the
                        // catch.
                        exceptionCaught = true;
                    }
                    // A json object interface helper is now initialized
                    JSONObject jsonObject = new JSONObject(JSON);
                    // An output status is being requested
                    JSON = jsonObject.getString("status");
                    // If the output status is a true condition
                    if (JSON.equals("true")) {
                        // Construct the requested data
                        expiration_date = jsonObject.getString("next_due_date");
                        username = jsonObject.getString("username");
                        password = jsonObject.getString("password");
                        unit_package_space = jsonObject.getString("total_space");
                        serviceId = jsonObject.getString("service_id");
                        clientId = jsonObject.getString("user_id");
                        groupId = jsonObject.getString("gid");
                        groupName = jsonObject.getString("group_name");
                        registrationDate = jsonObject.getString("registration_date");
                        firstName = jsonObject.getString("firstname");
                        lastName = jsonObject.getString("lastname");
                        orderId = jsonObject.getString("order_id");
                        currentBillingCycle = jsonObject.getString("billing_cycle");
                    }
                    // If this iccid request has succeeded
                    success = JSON.equals("true");
                    // Remember the returned status
                    has_sim_iccid = JSON;
                    if (has_sim_iccid.equals("true")) {
                        // Only if the picture preferences are empty, this command handles the profile photo downloads
                        if (picture.getString("picture", "").equals("")) {
                            // Profile Photo download process
                            downloadProfilePhoto();
                        }
                    }
                    // If the space requested from the server is not empty
                    if (!unit_package_space.equals("")) {
                        // Parse the unit_package_space into a temporary Integer variable
                        tempSpace = Integer.parseInt(unit_package_space);
                        // Convert to gigabytes
                        tempSpace = tempSpace/1000;
                        // Concatenate the selected space by associating the requested space to the temporary space data
                        selected_package_space = String.valueOf(tempSpace)+"GB";
                    }
                    // General info about the user account is printed for debugging
                    System.out.println("Username: "+username
                            +"\nUnit Package Space: "+unit_package_space+
                            "\nService Id: "+serviceId+
                            "\nClient Id: "+clientId+
                            "\nGroup Id: "+groupId+
                            "\nGroup Name: "+groupName+
                            "\nFirst Name: "+firstName+
                            "\nLast Name: "+lastName+
                            "\nBilling Cycle: "+currentBillingCycle);
                    // If the unit package space is free or non free
                    if (!unit_package_space.equals("")) {
                        // if the package space is less than or equal to 2000
                        if(Integer.parseInt(unit_package_space) <= 2000) {
                            // put the account status as a free account
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("account", "free");
                            editor.apply();
                        } else {
                            // Put the account status as a paid account since the package space is above the free package
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("account", "paid");
                            editor.apply();
                        }
                    }
                } catch (Exception e) {
                    // Log the error
                    ACRA.log.v("*****ERROR: ", e.toString());
                    exceptionCaught = true;
                }
                /* When the process of iccid is successfully done and a confirmation
                of positive output is received */
                if (has_sim_iccid.equals("true")) {
                    try {
                        // Request for decrypting the password
                        JsonParser jsonParser = new JsonParser();
                        // request parameters
                        jsonParser.request(new String[] {"password"}, new String[]{password});
                        // Backend request for decrypting the password of the username
                        JSON = jsonParser.makeHttpRequest(DECRYPT_PASSWORD);
                        // JSON object builder
                        JSONObject jsonObject = new JSONObject(JSON);
                        // Password previously in encrypted format is now in plain text format
                        password = jsonObject.getString("password");
                        // Handling exception by the Acra module
                    } catch (Exception e) {
                        exceptionCaught = true;
                        ACRA.log.v("******Error: ", e.toString());
                    }
                    // If the password has been reset
                    if (settings.getBoolean("status_forgot_password", false)) {
                        // update the server with the password
                        updateCloudPassword(username, password);
                    }
                    try {
                        SharedPreferences userSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = userSettings.edit();
                        // hasLoggedIn is written as false first. Only the success path below sets
                        // it back to true, so an interrupted login leaves it false.
                        editor.putString("sim_iccid", mSimICCID);
                        editor.putBoolean("hasLoggedIn", false);
                        // The same editor is reused below. Values put after this apply are written
                        // by the commit at the end of the success path.
                        editor.apply();
                        // If the iccid has been processed successfully
                        if (success) {
                            // Pick up the current expiration stats, whether it is for agent or retail user
                            getExpiration();
                            // Start the termination helper for the user
                            requestTerminatingService();
                            // activate also the account status service request on the server provider
                            getAccountStatus();
                            System.out.println("First Time: "+firstTime);
                            // Depending on the user's session status
                            if (firstTime) {
                                try {
                                    // if the profile picture preferences value is empty
                                    if (picture.getString("picture", "").equals("")) {
                                        // Insert the phone image as a new value to the picture preference
                                        getDeviceIcon();
                                    }
                                    // Account registration process begins
                                    createDorvivelAccount();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Short pause
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Calculate the storage usage
                            countS3Files();
                            // Forward the user to the main application interface
                            goForwardToMain = true;
                            editor.putString("service_id", serviceId);
                            editor.putBoolean("hasLoggedIn", true);
                            editor.putString("username", username);
                            editor.putString("password", password);
                            editor.putString("iccid", mSimICCID);
                            editor.putString("expiration", expiration_date);
                            editor.putString("package_space", unit_package_space);
                            editor.putString("package_used_space", unit_package_used_space);
                            editor.putString("client_id", clientId);
                            editor.putString("group_id", groupId);
                            editor.putString("group_name", groupName);
                            editor.putString("first_name", firstName);
                            editor.putString("last_name", lastName);
                            editor.putString("order_id", orderId);
                            editor.putString("selected_package_space", selected_package_space);
                            editor.putBoolean("isLogin", true);
                            // commit writes synchronously, which is acceptable here because this
                            // runs on the background thread.
                            editor.commit();
                            // Local store of the user details
                            UserDetails userDetails = new UserDetails(Login.this);
                            try {
                                // 1 for a paid account, 0 for a free one
                                int paid_account;
                                // If the unit package space is above the free package
                                if (Integer.parseInt(unit_package_space) > 2000) {
                                    // above 2 gigabytes
                                    paid_account = 1;
                                } else {
                                    // and in the case that unit package space does not qualify as a paid package space
                                    paid_account = 0;
                                }
                                // Cloud Options Request Interface
                                CloudOption option = new CloudOption();
                                // Update the account status on the server
                                String account_status = "updateAccountStatus";
                                option.execute(account_status, cloudUserId, String.valueOf(paid_account));
                                // Store the user details for this client
                                userDetails.insertUserDetails(Integer.parseInt(clientId), Integer.parseInt(cloudUserId), URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), unit_package_space, paid_account);
                                // Sets the package space and paid flag on the row whose clientId
                                // matches.
                                userDetails.updateUserDetails("clientId", Integer.parseInt(clientId), "SET packageSpace='"+unit_package_space+"', paidAccount="+paid_account);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Not a full completion of the login process
                        } else {
                            success = false;
                        }
                        // Send the current Firebase token
                        updateFirebaseToken();
                    } catch (Exception e) {
                        exceptionCaught = true;
                        Log.v("Exception: ", String.valueOf(e));
                    }
                }
                // Results are passed to onPostExecute through fields, not through the return
                // value.
                return null;
            }


            @Override
            protected void onProgressUpdate(String... updates) {
                super.onProgressUpdate(updates);
                // Verify if the update string reads in response to an error.
                if (updates[0].equals("error") && exceptionCaught) {
                    // The top network banner will display information regarding the webservice response
                    networkFrame.setBackgroundColor(ContextCompat.getColor(Login.this, R.color.Red));
                    // it is now released to the visible state
                    networkFrame.setVisibility(View.VISIBLE);
                    // The text size of the banner is now 12
                    networkLabel.setTextSize(12);
                    // Fade-in animator of the banner
                    ObjectAnimator animation = ObjectAnimator.ofFloat(networkFrame, "alpha", 0f, 1f);
                    // the overall time of the animation is now 400 MS
                    animation.setDuration(400);
                    // A linear interpolator is accompanying this animation
                    animation.setInterpolator(new LinearInterpolator());
                    // animation is started
                    animation.start();
                    // Delay between typed characters
                    networkLabel.setCharacterDelay(100);
                    // Type the error message
                    networkLabel.animateText(getResources().getString(R.string.null_pointer_exception_info));
                }
            }

            @Override
            protected void onPostExecute(String fin) {
                // An instance of the local user details storage
                UserDetails userDetails = new UserDetails(Login.this);
                // Skipped while no ICCID response has supplied a client id.
                if (!clientId.isEmpty()) {
                    try {
                        // clientId may not be numeric
                        System.out.println("User Details: "+userDetails.getUserObject("clientId", Integer.parseInt(clientId)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // if the result of the iccid operation has been unsuccessful
                if (has_sim_iccid.equals("false")) {
                    // it will hide the loading indicator view
                    indicatorView.hide();
                    // Stopping the animation of the loading information
                    loader.clearAnimation();
                    // Hiding the loader image
                    loader.setVisibility(View.INVISIBLE);
                    // Dialog telling the user that the SIM card is not authorized
                    dialog = new Dialog(Login.this);
                    // Dialog without a title
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Transparent background and animation of the dialog window
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                    }
                    // Setting the final view to the dialog, which contains the layout properties
                    dialog.setContentView(R.layout.layout_first_level_dialog);
                    // The dialog cannot be dismissed by back or by an outside tap, so the user has
                    // to choose one of the buttons.
                    dialog.setCancelable(false);
                    // Instance of a label title
                    title = dialog.findViewById(R.id.first_dialog_title);
                    // applying a software layer mechanism to the previous label
                    title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // initializing a message label on the previous setting
                    dialogMessage = dialog.findViewById(R.id.first_dialog_message);
                    // applying a software layer to the previous label
                    dialogMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // Horizontal progress bar, hidden
                    horizontal = dialog.findViewById(R.id.first_dialog_horizontal_progress);
                    horizontal.setVisibility(View.INVISIBLE);
                    // Total units that the horizontal view should handle are set
                    horizontal.setMax(totalProgress);
                    // The label will present the percentage of the progress
                    progressBarText = dialog.findViewById(R.id.first_dialog_progress_bar_text);
                    // Applying a layer
                    progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // progress bar text is currently hidden with invisible settings
                    progressBarText.setVisibility(View.INVISIBLE);
                    // Dialog progress image, hidden
                    dialogBar = dialog.findViewById(R.id.first_dialog_progress_bar);
                    dialogBar.setVisibility(View.INVISIBLE);
                    // Declaring the cancel button
                    cancel = dialog.findViewById(R.id.first_dialog_cancel);
                    // applying a software layer on the button
                    cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    cancel.setVisibility(View.VISIBLE);
                    // setting the enable behaviour on the respective object
                    cancel.setEnabled(true);
                    // Declaring the positive button on the final dialog
                    okay = dialog.findViewById(R.id.first_dialog_okay);
                    okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    okay.setText(getResources().getString(R.string.cancel));
                    okay.setOnClickListener(v -> {
                        // Closes the dialog and the activity
                        cancel.setVisibility(View.VISIBLE);
                        cancel.setEnabled(true);
                        okay.setText(getResources().getString(R.string.yes));
                        dialog.dismiss();
                        finish();
                    });

                    title.setText(getResources().getString(R.string.backup_info));
                    dialogMessage.setText(getResources().getString(R.string.authorization_failed));
                    okay.setText(getResources().getString(R.string.create_free_account));
                    // Open the account creation screen
                    okay.setOnClickListener(v -> {
                        // Dismissing the current dialogue
                        dialog.dismiss();
                        Intent create = new Intent(Login.this, CreateAccount.class);
                        finish();
                        // and finally run the new activity for the create account screen
                        startActivity(create);
                    });
                    cancel.setText(getResources().getString(R.string.already_client));
                    // button click event
                    cancel.setOnClickListener(v -> {
                        // dialog dismissal
                        dialog.dismiss();
                        // Open the screen for existing clients
                        Intent client = new Intent(Login.this, AlreadyClient.class);
                        // and just a finalization for the previous activity
                        finish();
                        startActivity(client);
                    });
                    // Show the dialog
                    dialog.show();
                }
                // if the go forward feature has been set to true in order to proceed to the main application
                if (goForwardToMain) {

                    // Persisting false below means the next launch skips account creation and the
                    // device icon step.
                    firstTime = false;
                    successfullLogin = true;
                    // if the slider is not showing
                    if (!sliderIsShowing) {
                        // then let's forward the user to the main view of the application
                        Intent main = new Intent(Login.this, MainActivity.class);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("firstTime", firstTime);
                        // store and apply the editor to the specific settings
                        editor.putBoolean("isFirstLogin", true);
                        editor.apply();
                        // pass the account status to the MainActivity
                        main.putExtra("expired", expired);
                        main.putExtra("days", days);
                        main.putExtra("status", status);
                        main.putExtra("camera_size", cameraSize);
                        main.putExtra("total_size", totalSize);
                        main.putExtra("bandwidth_limit", bandwidthLimit);
                        main.putExtra("cloud_user_id", cloudUserId);
                        // start the main activity
                        startActivity(main);
                        // a command to finalize the current instance of the activity
                        finish();
                    }
                }
                // status will be set to true if any exception has been caught
                if (exceptionCaught) {
                    networkFrame.setBackgroundColor(ContextCompat.getColor(Login.this, R.color.Red));
                    networkFrame.setVisibility(View.VISIBLE);
                    networkLabel.setTextSize(12);
                    // Fade-in animator of the banner
                    ObjectAnimator animation = ObjectAnimator.ofFloat(networkFrame, "alpha", 0f, 1f);
                    // animation's overall time is set
                    animation.setDuration(400);
                    // Linear interpolation
                    animation.setInterpolator(new LinearInterpolator());
                    // the parent animation settings are set to start
                    animation.start();
                    // initialize a delay to start displaying the networkLabel
                    networkLabel.setCharacterDelay(100);
                    // and finally type the error message from res/values/strings.xml
                    networkLabel.animateText(getResources().getString(R.string.null_pointer_exception_info));
                }
                super.onPostExecute(fin);
            }

        }.execute();

    }
    /*
    * Copies a file into another file
    * */
    public static void copy(File source, File destination) throws IOException {

        try (InputStream inputStream = new FileInputStream(source); OutputStream outputStream = new FileOutputStream(destination)) {

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0) {

                outputStream.write(buffer, 0, read);
            }
        }
    }
    /*
    * Rotating images in a defined and specific angle
    * */
    public static Bitmap rotateImage(Bitmap bitmap, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The filter flag smooths the rotated pixels. For 90 or 270 degrees, the result has width
        // and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    /*
    * Uploading the profile photo service to the backend service request procedure
    * */
    public void uploadProfilePhoto(String path) {
        // A Simple Asynchronous Task for the procedure of uploading a simple photo
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                // The photo file
                File external = new File(path);
                // Cloud folder on the external storage
                File newExternal = new File(Environment.getExternalStorageDirectory(), "Cloud");
                // if the folder does not exist
                if (!newExternal.exists()) {
                    // a folder will be created in the mobile os file system
                    if (newExternal.mkdirs()) {
                        System.out.println(newExternal + " Folder Created");
                    }
                }
                // Copy of the photo inside the Cloud folder
                File newFile = new File(newExternal, external.getName());
                try {
                    // copying the file to the stored directory
                    copy(external, newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Initialization of an output stream object variable
                FileOutputStream outputStream = null;
                try {
                    // Decode the image file
                    Bitmap photo = BitmapFactory.decodeFile(newFile.toString());
                    // Read the EXIF orientation of the image
                    ExifInterface ei = new ExifInterface(newFile.toString());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // Flipped, normal and undefined orientations are left unchanged.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            photo = rotateImage(photo, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            photo = rotateImage(photo, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            photo = rotateImage(photo, 270);
                            break;
                    }
                    // Overwrite the copy with the rotated image
                    outputStream = new FileOutputStream(newFile);
                    // JPEG at full quality
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // the compressed image is now ready for the upload
                compressedPath = newFile.getAbsolutePath();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Multipart upload of the avatar
                    HttpParseFile clientPost = new HttpParseFile();
                    // Username is now the identifier for the process
                    clientPost.request(new String[]{"username"}, new String[]{username});
                    // The remote name must be username + "_avatar.jpg" to match the URL
                    // downloadProfilePhoto builds.
                    clientPost.requestFile(new String[]{"avatar"}, new String[]{username + "_avatar.jpg"}, new String[]{compressedPath});
                    String result = clientPost.makeHttpRequest(UPLOAD_PROFILE_PHOTO);
                    System.out.println("Upload Profile Photo: " + result);
                    // ACRA Reporting tool triggered
                } catch (Exception e) {
                    ACRA.log.v("Error: ", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }.execute();
    }
    /*
    * This method is responsible for retrieving the device icon in order to be saved to the backend profile photo
    * In case the user has not updated his own profile photo
    * */
    public void getDeviceIcon() {

        try {
            // Image of the device model
            Bitmap bitmap = new DeviceRequest().getDeviceImage(Build.MODEL, username);
            // Location of the image file inside the application files
            File temporaryImage = new File("data/data/" + getPackageName() + "/files/" + "profile_photo.jpg");
            try {
                FileOutputStream outputStream = new FileOutputStream(temporaryImage);
                // Save the image as JPEG
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                // in case the file exists, the picture preference is set to its path
                if (temporaryImage.exists()) {
                    // This is the same preferences file as PICTURE_STRING.
                    SharedPreferences profileImage = getSharedPreferences("profile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = profileImage.edit();
                    editor.putString("picture", temporaryImage.getAbsolutePath());
                    editor.apply();
                    // the processed image can be sent to the backend as a new profile photo
                    uploadProfilePhoto(temporaryImage.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /*
    * Downloads the profile photo of the user
    * */
    public void downloadProfilePhoto() {
        // Only when the username is known
        if (!username.equals("")) {

            // The connection url is now specific to the particular username
            String profileImage = DOWNLOAD_PROFILE_IMAGE + username + "_avatar.jpg";
            // The download is performed here
            DownloadImage downloadImage = new DownloadImage(this, username, profileImage);
            String resultDownload = downloadImage.execute();
            System.out.println("***PROFILE PHOTO***"+resultDownload);
        }
    }
    /*
    * Starts the TerminateClass helper for the user
    * */
    public void requestTerminatingService() {
        // Simple class helper
        new TerminateClass(Login.this, username);
    }
    /*
     * Requests the expiration state, from the agent or the retail service depending on the group of the user
     * */
    public void getExpiration() {
        // if the user belongs to the agents group
        if (groupName.equals("Agents")) {
            // an agent's detailed expiration date request through the backend service
            JsonParser jsonParser = new JsonParser();
            jsonParser.request(new String[]{"billcycle", "clientid", "serviceid", "auto_renew"}, new String[]{currentBillingCycle, clientId, serviceId, "false"});
            JSON = jsonParser.makeHttpRequest(GET_AGENT_EXPIRATION);
            System.out.println("Agent Expiration: "+JSON);
            try {
                // building json object
                JSONObject jsonObject = new JSONObject(JSON);
                expired = jsonObject.getString("expired");
                days = jsonObject.getString("days");
            } catch (JSONException e) {
                exceptionCaught = true;
                // StackTrace Report
                e.printStackTrace();
            }
            // retail user
        } else {
            JsonParser jsonParser = new JsonParser();
            jsonParser.request(new String[]{"expiration_date", "auto_renew"}, new String[]{expiration_date, "false"});
            JSON = jsonParser.makeHttpRequest(GET_EXPIRATION);
            System.out.println("Retail Expiration: "+JSON);
            try {
                JSONObject jsonObject = new JSONObject(JSON);
                expired = jsonObject.getString("expired");
                days = jsonObject.getString("days");
            } catch (JSONException e) {
                exceptionCaught = true;
                e.printStackTrace();
            }
        }
    }
    /*
    * Getting the current status of the account
    * */
    public void getAccountStatus() {

        try {
            // The username is sent UTF-8 encoded
            JsonParser jsonParser = new JsonParser();
            jsonParser.request(new String[]{"username", "iccid"}, new String[]{URLEncoder.encode(username, "UTF-8"), mSimICCID});
            // The raw response body is kept and passed to MainActivity without parsing.
            status = jsonParser.makeHttpRequest(GET_ACCOUNT_STATUS);
            System.out.println("Account Status: "+status);
        } catch (UnsupportedEncodingException e) {
            exceptionCaught = true;
            // StackTrace Throwable
            e.printStackTrace();
        }
    }

    /*
     * Creates an S3 folder on a certain bucket.
     * The params are the bucketName, the folder name and the S3 Service Client object.
     * */
    public void createFolder(String bucketName, String folderName, AmazonS3Client s3Client) {
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(0L);
            InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
            // A zero-length object whose key ends in "/" shows up as a folder in S3 listings.
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderName + "/", emptyContent, metadata);
            s3Client.putObject(putObjectRequest);
        } catch (Exception e) {
            exceptionCaught = true;
            e.printStackTrace();
        }
    }
    /*
    * Creates the encrypted root folder of the user and its sub folders in the S3 bucket
    * */
    public void createRootS3Folder(String cloudUserId) {

        try {
            AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId+username);
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setProtocol(Protocol.HTTP);
            BasicAWSCredentials credentials = new BasicAWSCredentials(key, secret);
            AmazonS3Client s3 = new AmazonS3Client(credentials, configuration);
            // Path-style access puts the bucket in the URL path instead of the host name, which
            // custom endpoints set below require.
            S3ClientOptions options = S3ClientOptions.builder().setPathStyleAccess(true).build();
            s3.setS3ClientOptions(options);
            s3.setEndpoint(endpoint);
            // root folder is now created by the service
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username, username), s3);
            // Photos folder inside the encrypted root folder
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username,username) + "/" + aesEncryption.PHOTOS, s3);
            // Documents folder
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username,username) + "/" + aesEncryption.DOCUMENTS, s3);
            // Calendars folder
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username,username) + "/" + aesEncryption.CALENDARS, s3);
            // Messages folder
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username,username) + "/" + aesEncryption.MESSAGES, s3);
            // Call logs folder
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username,username) + "/" + aesEncryption.CALL_LOGS, s3);
            // and finally the Contacts folder
            createFolder(bucketName, aesEncryption.encodeAesString(cloudUserId+username,username) + "/" + aesEncryption.CONTACTS, s3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
    * Creates the cloud account of the user and then its root S3 folders
    * */
    public void createDorvivelAccount() throws UnsupportedEncodingException {

        // wrapping exception
        try {
            // firebase token id variable
            String firebaseToken;
            // cloudUserId variable declaration
            String cloudUserId = "";
            // Saving firebase token locally
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
            // This builds a form-encoded body: every name and value is URL-encoded and joined with
            // "&". The result is ASCII, so the writer's default charset does not change it.
            String data = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            // password, URL-encoded
            data += "&" + URLEncoder.encode("pass", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
            // unit package space value
            data += "&" + URLEncoder.encode("space", "UTF-8") + "=" + URLEncoder.encode(unit_package_space, "UTF-8");
            data += "&" + URLEncoder.encode("firstname", "UTF-8") + "=" + URLEncoder.encode(settings.getString("first_name", ""), "UTF-8");
            data += "&" + URLEncoder.encode("lastname", "UTF-8") + "=" + URLEncoder.encode(settings.getString("last_name", ""), "UTF-8");
            // Firebase Token, empty while none has been issued yet
            data += "&" + URLEncoder.encode("firebase_token", "UTF-8") + "=" + URLEncoder.encode(firebaseToken == null ? "" : firebaseToken, "UTF-8");

            BufferedReader reader = null;
            try {
                // connect to the URL String
                URL url = new URL(ADD_CLOUD_ACCOUNT);
                URLConnection conn = url.openConnection();
                // the connection is used for output
                conn.setDoOutput(true);
                // post the form data
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                // possibility to read the response from the url
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read server response
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String dorvivelCloudResponse = sb.toString();
                System.out.println("Create Cloud Account: " + dorvivelCloudResponse);
                JSONObject jsonObject = new JSONObject(dorvivelCloudResponse);
                // This assigns the local cloudUserId, not the field. The field is only filled
                // later by countS3Files from the camera size response.
                cloudUserId = jsonObject.getString("userId");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("cloud_user_id", cloudUserId);
                editor.apply();
                UserDetails userDetails = new UserDetails(Login.this);
                try {
                    // A non-numeric cloudUserId throws here, but it is caught locally, so the
                    // preference written above is kept.
                    userDetails.updateUserDetails("clientId", Integer.parseInt(clientId), "SET cloudUserId="+Integer.parseInt(cloudUserId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                exceptionCaught = true;
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        // closing the inner instance of the Buffered Reader
                        reader.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Runs even when the account request failed. cloudUserId is then empty, and the folder
            // names are derived from the empty id plus the username.
            createRootS3Folder(cloudUserId);
        } catch (Throwable throwable) {
            throw throwable;
        }
    }
    /*
     * Calculates the camera and S3 storage usage of the user, reports it to the server
     * and downloads the encoded key if it is missing
     * */
    public void countS3Files() {

        JsonParser jsonParser = new JsonParser();
        jsonParser.request(new String[]{"username"}, new String[]{username});
        JSON = jsonParser.makeHttpRequest(GET_CAMERA_SIZE);
        System.out.println("Camera Size: "+JSON);
        try {
            JSONObject jsonObject = new JSONObject(JSON);
            // This field is the cloudUserId that the S3 size request, the key download,
            // CloudFolders and the account status update all use.
            cloudUserId = jsonObject.getString("cloud_user_id");

            // Integer division by 1024 twice turns the byte count into whole mebibytes and drops
            // the remainder. For example, 5,767,168 becomes 5, and anything under 1,048,576
            // becomes 0.
            cameraSize = jsonObject.getLong("filesize")/1024/1024;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("cloud_user_id", cloudUserId);
            editor.apply();
            UserDetails userDetails = new UserDetails(Login.this);
            // Only JSONException is caught here. A NumberFormatException from a non-numeric
            // clientId or cloudUserId goes to the caller, where the outer catch in doInBackground
            // sets exceptionCaught before goForwardToMain is set.
            userDetails.updateUserDetails("clientId", Integer.parseInt(clientId), "SET cloudUserId="+cloudUserId);
        } catch (JSONException e) {
            exceptionCaught = true;
            e.printStackTrace();
        }

        JsonParser s3JsonParser = new JsonParser();
        try {
            AesEncryption encryption = new AesEncryption("AES");
            // This must produce the same encoded string as the root folder name built in
            // createRootS3Folder. If the URL encoding throws, no parameters are set before the
            // request below.
            s3JsonParser.request(new String[] {"username", "endpoint", "key", "secret", "bucket"}, new String[]{encryption.encodeAesString(cloudUserId+username, username),
                                URLEncoder.encode(endpoint, "UTF-8"), URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(secret, "UTF-8"), URLEncoder.encode(bucketName, "UTF-8")});
        } catch (UnsupportedEncodingException e) {
            exceptionCaught = true;
            e.printStackTrace();
        }

        JSON = s3JsonParser.makeHttpRequest(GET_S3_SIZE);
        System.out.println("S3 Size: "+JSON);
        if (JSON.startsWith("Error") || JSON.startsWith("Exception")) {
            exceptionCaught = true;
        } else {
            // Summed afresh at each sign-in, and reported only when the size is known
            totalSize = Float.parseFloat(JSON);
            // Any response that does not start with "Error" or "Exception" reaches
            // Float.parseFloat. A non-numeric body throws NumberFormatException out of this
            // method, so the login does not forward to MainActivity. Example: "812.5" plus a
            // cameraSize of 5 gives 817.5.
            totalSize = totalSize + cameraSize;

            try {
                JsonParser sizeUpdateJsonParser = new JsonParser();
                sizeUpdateJsonParser.request(new String[]{"service_id", "total_size", "username"}, new String[]{serviceId, String.valueOf(totalSize), URLEncoder.encode(username, "UTF-8")});
                JSON = sizeUpdateJsonParser.makeHttpRequest(UPDATE_DISK_USAGE);
                System.out.println("Update Disk Usage: "+JSON);
            } catch (Exception e) {
                exceptionCaught = true;
                e.printStackTrace();
            }
        }
        // Written even when the S3 size request failed. totalSize then keeps whatever it held
        // before, which is 0 on the first run.
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("total_size", totalSize);
        editor.putLong("camera_size", cameraSize);
        editor.apply();

        File decryptionKeyFile = new File("data/data/" + getPackageName() + "/files/"+"secret.key.txt");
        // The key is only fetched when no local copy exists.
        if (!decryptionKeyFile.exists()) {

            JsonParser downloadKeyParser = new JsonParser();
            downloadKeyParser.request(new String[]{"userId", "action"}, new String[]{cloudUserId, "download"});
            String result = downloadKeyParser.makeHttpRequest(DOWNLOAD_ENCODED_KEY);
            // Only a response of exactly "1" starts the download.
            if (result.equals("1")) {
                String keyAddress = ENCODED_KEY_URL + cloudUserId + "/secret.key.txt";
                try {

                    File savedKey = new File("data/data/" + getPackageName() + "/files/"+"secret.key.txt");
                    FileOutputStream savedKeyOutputStream = new FileOutputStream(savedKey);
                    URL keyUrl = new URL(keyAddress);
                    HttpURLConnection keyConnection = (HttpURLConnection) keyUrl.openConnection();
                    keyConnection.setDoInput(true);
                    InputStream input = keyConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    while ( (bufferLength = input.read(buffer)) > 0 ) {
                        savedKeyOutputStream.write(buffer, 0, bufferLength);
                    }
                    savedKeyOutputStream.flush();
                    savedKeyOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        CloudFolders cloudFolders = new CloudFolders(Login.this);
        cloudFolders.execute(cloudUserId);
    }

    /*
     * Password Update procedure happening on the cloud server
     * */
    public void updateCloudPassword(String username, String password) {
        // UTF-8 encoding of the parameters
        try {
            JsonParser updatePasswordJsonParser = new JsonParser();
            updatePasswordJsonParser.request(new String[]{"username", "password"}, new String[]{URLEncoder.encode(username, "UTF-8"),  URLEncoder.encode(password, "UTF-8")});
            JSON = updatePasswordJsonParser.makeHttpRequest(UPDATE_PASSWORD);
            Log.v("Forgot Password: ", JSON);
        } catch (Exception e) {
            exceptionCaught = true;
            ACRA.log.v("******Error: ", e.toString());
        }
        SharedPreferences.Editor editor = settings.edit();
        // the status_forgot_password preference is reset to false
        editor.putBoolean("status_forgot_password", false);
        editor.apply();
    }

    /*
    * Sends the current Firebase token to the server
    * */
    public void updateFirebaseToken() {

        String refresh_token = FirebaseInstanceId.getInstance().getToken();
        try {
            JsonParser jsonParser = new JsonParser();
            jsonParser.request(new String[]{"service_id", "token", "device", "username"}, new String[]{serviceId, refresh_token, "Android", URLEncoder.encode(username, "UTF-8")});
            JSON = jsonParser.makeHttpRequest(UPDATE_FIREBASE_TOKEN);
            System.out.println("Update Firebase Token: "+JSON);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /*
    * Shows a custom toast with the given message
    * */
    @SuppressLint("InflateParams")
    void mytoast(String message) {

        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.toast_layout, null);

            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
            // This call overrides the LENGTH_LONG set above, so the toast is short.
            toast.setDuration(Toast.LENGTH_SHORT);
            TextView textView = view.findViewById(R.id.toast_text);
            textView.setText(message);
            toast.show();
        }
    }
    /*
    * This method shows the snackbar interface with the variables passed shown here:
    * @param icon - The state text of the snackbar is accompanied by a corresponding imageview
    * @param text - The message of the snackbar
    * */
    public void showSnackbar(int icon, String text) {
        // Set the snackbar icon
        snackbarIcon.setImageResource(icon);
        // Bind the snackbar instance to the transferred string
        snackbarText.setText(text);
        // Visible state of the snackbar
        snackbar.setVisibility(View.VISIBLE);
        // Slide the snackbar in from the top
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), 0);
        // Transition time for the object animator of the snackbar is 400 milliseconds
        objectAnimator.setDuration(400);
        // setting up an interpolator for the linear frame of the snackbar view
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();

        // Counting from the start of the slide-in, the snackbar leaves after 2000 ms, so it rests
        // for about 1600 ms.
        new CountDownTimer(2000, 1) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Slide the snackbar back out to the top
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbar, "y", 0, -snackbar.getHeight());
                // Setting the duration to 400
                objectAnimator.setDuration(400);
                // Linear interpolation
                objectAnimator.setInterpolator(new LinearInterpolator());
                // animation is now started
                objectAnimator.start();
            }
        }.start();

    }
    /*
     * Draws the loading indicator, a ring of dashes on a canvas
     * */
    public Bitmap RotatingArrow() {
        // 180x180 bitmap
        Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        // Main canvas object instance holds the bitmap and the rest of the dispatched draws
        Canvas canvas = new Canvas(bitmap);
        // Paint of the dashed ring
        Paint forwardPaint = new Paint();
        // anti-aliasing
        forwardPaint.setAntiAlias(true);
        // Setting the style for the object
        forwardPaint.setStyle(Paint.Style.STROKE);
        // Selecting the Stroke width as a primary setting
        forwardPaint.setStrokeWidth(6);
        // Color of the specific paint instance is white
        forwardPaint.setColor(ContextCompat.getColor(Login.this, R.color.white));
        // The path effect which contains the dashed information
        forwardPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f, 10f, 10f}, 2));
        // Draw the dashed ring
        canvas.drawOval(new RectF(24, 24, canvas.getWidth()-24, canvas.getHeight()-24), forwardPaint);

        return bitmap;
    }
    /*
     * Re-applies the immersive fullscreen flags when the system bars become visible
     * */
    public void UiChangeListener() {
        // current window decor pane of the issued activity
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {

            // The system clears the fullscreen flag when the bars are revealed, and this puts them
            // back.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // hide the system bars again
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    @Override
    public void onStop() {

        // isOnTouch is set when the activity stops
        isOnTouch = true;
        super.onStop();
    }

    class RemindTask extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(() -> {

                // The first tick only marks the pager as selected, and advancing starts on the
                // next tick, 5 s later. Index 3 is the last of the four images added in
                // setupSlider, so adding images requires changing this limit.
                if (viewPager.isSelected()) {

                    if (viewPager.getCurrentItem() >= 3) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                } else {
                    viewPager.setSelected(true);
                }
            });
        }
    }
}
