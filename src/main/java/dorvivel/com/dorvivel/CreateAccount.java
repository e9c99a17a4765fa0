/*
 * Runs the sign-up screen: it validates the form, then registers a free or paid account through
 * chains of multipart POST requests made in background tasks. The free path, createWHMCSAccount,
 * may first check a serial key and then creates the client and its order; the paid path,
 * createPaidWHMCSAccount, creates a paid client and order and hands off to decryptSignature, which
 * posts a signed payment form into the WebView. Steps pass data through shared fields such as
 * clientId, orderId, invoiceId, serviceId and productId, so their order matters. getProductDetails
 * fills the plan lists that onClick reads, and getBanInfo can disable the whole form.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressed lint checks match what the class does: its anonymous AsyncTask subclasses hold a
 * reference to this activity, and it reads the SIM serial number through TelephonyManager. The
 * activity is its own click listener only for the plan option buttons built in getProductDetails,
 * whose tag and id onClick reads.
 */
@SuppressLint({"StaticFieldLeak", "HardwareIds"})
public class CreateAccount extends Activity implements View.OnClickListener {

    // Form inputs. Their text is read only when register is tapped, and passed on as plain
    // strings, so later edits do not affect a request that is already running.
    EditText firstName, lastName, email, password, taxField, serialKey;
    // Holds the plan option buttons. The buttons added in getProductDetails carry their list index
    // as id and their config id as tag, which is how onClick finds the matching prices.
    RadioGroup radioGroup;
    // freeAccount and paidAccount decide which registration path the register button takes;
    // monthlyRadio and annuallyRadio pick the billing cycle and write price and type to
    // preferences when checked.
    RadioButton freeAccount, paidAccount, monthlyRadio, annuallyRadio;
    Button register;
    // relativeLayout is the root whose children getBanInfo enables or disables; jccLayout is the
    // overlay shown while the payment page loads; termsLayout opens the terms dialog when tapped.
    RelativeLayout termsLayout, jccLayout, relativeLayout;
    LinearLayout paidProductsLayout;
    // Receives the signed payment form from decryptSignature and stays on screen until the gateway
    // redirects to the callback page.
    WebView webView;
    // Shared by every request method; each request assigns a fresh URL just before opening its
    // connection, so the value only matters inside that one step.
    URL url;
    // lineEnd, twoHyphens and boundary build every multipart body by hand: each part opens with
    // "--*****" followed by CRLF, and the same boundary text is sent in the Content-Type header so
    // the server can split the parts.
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    // Shared state between the background steps. clientId comes from the client-creation answer
    // and feeds the order and payment steps; orderId and invoiceId come from the order answer;
    // serviceId is the raw body of the service lookup; space holds the config id of the chosen
    // paid option and type the chosen billing cycle.
    String productId = "", name = "", countryIso = "", mSimIccid = "", clientId = "", space = "", type = "", orderId = "", serviceId = "", invoiceId = "", ammount = "", decryptedPassword = "", postData = "", strUrl = "", serialConfigId = "", serialProductId = "";
    // Default agent id sent with a free client. createWHMCSAccount resets it to this value on each
    // run and only a successful serial check replaces it.
    String serialAgentId = "5";
    // autoRenew is "on" or "" and follows the auto-renew checkbox; it is sent with the paid order
    // and selects the recurring payment form. serialStatus holds the last serial check answer, and
    // only the exact value "error" stops the free chain.
    String encryptedSerialKey = "", serialStatus = "", serialErrorMessage = "", autoRenew = "on", serialBillingCycle = "";
    // Set by the client-creation step: "error" stops the rest of the chain and message holds the
    // text that onPostExecute shows in the snackbar.
    String resultError = "", message = "";
    ImageView termsIcon, snackbarIcon;
    // options, monthly, annually and configId are parallel lists filled together in
    // getProductDetails, so the same index in each describes one plan option: its name, its
    // monthly price, its annual price and its config id.
    ArrayList<String> options;
    ArrayList<String> monthly;
    ArrayList<String> annually;
    ArrayList<String> configId;
    TextView termsAndConditions, credentialsInfo, snackbarText, toolbarTitle;
    FrameLayout toolbar, snackbar;
    // termsCheckbox drives isAccepted, which validateForm requires; autoRenewals drives autoRenew
    // once paidAccount installs its listener.
    CheckBox termsCheckbox, autoRenewals;
    // Built in PrivacyPolicy.onPreExecute and filled with terms buttons after the terms download;
    // termsLayout only shows it when it is not null.
    Dialog dialog;
    // The "myPrefs" file. Keys written here are account, type, first_name, last_name, price,
    // selected_package_space, card_name and failed_times; other screens may read them.
    SharedPreferences preferences;
    // banned is set by getBanInfo or after the third failed serial check; requestSimCardName is
    // stored as card_name = true just before moving to Login; termsShowed tracks the expanded
    // terms text; isAccepted mirrors the terms checkbox.
    boolean requestSimCardName = false, termsShowed = false, isAccepted = false, banned = false;
    UserDetails userDetails;
    Internet internet;
    AnimatorSet animatorSet;
    Typewriter jccLabel;
    ImageButton settings;
    // In-memory copy of the failed_times preference. It is reloaded from preferences before each
    // increment, so the count carries over between runs of the activity.
    int failedTimes = 0;
    // Endpoints reached through JsonParser rather than the hand-built multipart requests; the
    // other endpoints are written inline where they are used.
    static String CHECK_SERIAL_KEY = "https://cloud.insurer.example/check_serial_key.php";
    static String DECRYPT = "https://cloud.insurer.example/decrypt.php";
    static String GET_BAN_INFO = "https://cloud.insurer.example/get_ban_info.php";
    static String BAN_IP = "https://cloud.insurer.example/ban_device.php";

    // Asks the server whether this device's SIM is banned and makes the form match the answer. The
    // background step sends the SIM serial and the current time; onPostExecute then either shows
    // the banned snackbar and disables the form or enables it again.
    public void getBanInfo() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Without READ_PHONE_STATE the task ends here and banned keeps its current value,
                // which is false at start, so onPostExecute then enables the whole form.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(CreateAccount.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                // Stays null when no TelephonyManager is available, and is passed to the request
                // as it is.
                String simNumber = null;
                if (telephonyManager != null) {
                    simNumber = telephonyManager.getSimSerialNumber();
                }
                // Formatted as 24-hour HH:mm, for example "14:05", and URL-encoded to "14%3A05"
                // before it is handed to JsonParser.
                CharSequence timeNow = DateFormat.format("HH:mm", new Date());

                try {
                    JsonParser jsonParser = new JsonParser();
                    // Keys and values are parallel arrays, so key i is paired with value i:
                    // sim_serial with the SIM number and time_now with the encoded time.
                    jsonParser.request(new String[]{"sim_serial", "time_now"}, new String[]{simNumber, URLEncoder.encode(timeNow.toString(), "UTF-8")});
                    String jsonResult = jsonParser.makeHttpRequest(GET_BAN_INFO);
                    System.out.println("Get Ban Info: " + jsonResult);
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    // getBoolean throws if the answer lacks a boolean "banned"; the catch then
                    // leaves banned at its previous value.
                    banned = jsonObject.getBoolean("banned");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, so the views can be changed here. showSnackbar uses the
                // toolbar height, which is known by now because the request took time.
                if (banned) {
                    showSnackbar(R.drawable.banned_icon, getResources().getString(R.string.banned_info));
                    // Walks only two levels: each direct child of relativeLayout, and for a child
                    // that is a ViewGroup each of its own children. A button inside a layout
                    // inside relativeLayout is disabled, but a view nested one level deeper keeps
                    // its state; a ViewGroup child itself is not disabled, only its children.
                    for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                        View child = relativeLayout.getChildAt(i);
                        if (child instanceof ViewGroup) {
                            for (int b = 0; b < ((ViewGroup) child).getChildCount(); b++) {
                                View subChild = ((ViewGroup) child).getChildAt(b);
                                subChild.setEnabled(false);
                            }
                        } else {
                            child.setEnabled(false);
                        }
                    }
                } else {
                    // Re-enables the same two levels, so a later call with a false answer undoes
                    // an earlier disable.
                    for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                        View child = relativeLayout.getChildAt(i);
                        if (child instanceof ViewGroup) {
                            for (int b = 0; b < ((ViewGroup) child).getChildCount(); b++) {
                                View subChild = ((ViewGroup) child).getChildAt(b);
                                subChild.setEnabled(true);
                            }
                        } else {
                            child.setEnabled(true);
                        }
                    }
                }

                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    // Sets up the screen in a fixed order. getBanInfo starts right after relativeLayout is found
    // because its onPostExecute walks that layout; everything after the READ_PHONE_STATE check,
    // including the other views, listeners, product download and terms dialog, runs only when that
    // permission is already granted.
    @SuppressLint({"SetJavaScriptEnabled", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which is why the window flags are
        // set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        // Hides both the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them
        // briefly and they hide again on their own.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_create_account);
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        // Found before getBanInfo is started, since that task's onPostExecute loops over its
        // children.
        relativeLayout = findViewById(R.id.activity_create_account_relative_layout);
        register = findViewById(R.id.account_register);
        getBanInfo();

        jccLayout = findViewById(R.id.activity_account_jcc_redirect_layout);
        jccLabel = findViewById(R.id.activity_account_jcc_redirect_label);
        jccLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        jccLabel.setShadowLayer(2, 0, 0, Color.BLACK);
        // Hidden until decryptSignature shows it as a loading overlay over the payment WebView.
        jccLayout.setVisibility(View.INVISIBLE);
        preferences = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Gateway address that decryptSignature posts the signed payment form to.
        strUrl = "https://jccpg.jccsecure.com/EcomPayment/RedirectAuthLink";

        credentialsInfo = findViewById(R.id.activity_create_account_credentials_info);
        credentialsInfo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        credentialsInfo.setLinksClickable(true);
        // The string resource holds HTML, so it goes through fromHtml to render its markup, and
        // setLinksClickable lets its links respond.
        credentialsInfo.setText(fromHtml(getResources().getString(R.string.credentials_info)));
        webView = findViewById(R.id.activity_product_web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript is on for the pages loaded into this view, including the callback page that
        // decryptSignature reads through evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Points the WebView application cache at the app's own cache directory.
        String appCachePath = getApplicationContext().getCacheDir().getPath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without READ_PHONE_STATE, onCreate stops here: countryIso and mSimIccid keep their empty
        // defaults and none of the views below are looked up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The network country code comes in lower case; the registration requests upper-case
            // it before sending.
            countryIso = telephonyManager.getNetworkCountryIso();
            mSimIccid = telephonyManager.getSimSerialNumber();
        }
        toolbar = findViewById(R.id.main_basic_title);
        toolbarTitle = findViewById(R.id.activity_create_account_toolbar_title);
        toolbarTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paidProductsLayout = findViewById(R.id.paid_products_layout);
        snackbar = findViewById(R.id.main_snackbar_frame);
        // Starts invisible; showSnackbar and the registration tasks make it visible and slide it
        // in below the toolbar.
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        snackbarIcon = findViewById(R.id.snackbar_icon);
        // Raised above its siblings so the slid-in message draws over the form.
        snackbar.bringToFront();
        radioGroup = findViewById(R.id.paid_products_radio_group);
        monthlyRadio = findViewById(R.id.account_monthly_radio_button);
        annuallyRadio = findViewById(R.id.account_annually_radio_button);
        // The billing cycle choices and the auto-renew box only appear once the paid account
        // option is checked.
        monthlyRadio.setVisibility(View.INVISIBLE);
        annuallyRadio.setVisibility(View.INVISIBLE);
        autoRenewals = findViewById(R.id.activity_account_auto_renewals);
        autoRenewals.setVisibility(View.INVISIBLE);
        firstName = findViewById(R.id.account_firstname);
        firstName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        lastName = findViewById(R.id.account_lastname);
        email = findViewById(R.id.account_email);
        email.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        password = findViewById(R.id.account_password);
        password.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        taxField = findViewById(R.id.account_tax);
        taxField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        serialKey = findViewById(R.id.account_serial_key);
        serialKey.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // createWHMCSAccount strips every "-" from this field before sending it, so separators
        // typed or inserted here do not reach the server.
        serialKey.addTextChangedListener(new FourDigitCardFormatWatcher());
        freeAccount = findViewById(R.id.account_free_account_radio_button);
        // Stores "free" at startup, so the account preference has a value before either radio
        // button is touched.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("account", "free");
        editor.commit();
        // Checking the free option writes "free" again and hides all paid-only controls.
        freeAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putString("account", "free");
                editor1.commit();
                radioGroup.setVisibility(View.INVISIBLE);
                monthlyRadio.setVisibility(View.INVISIBLE);
                annuallyRadio.setVisibility(View.INVISIBLE);
                autoRenewals.setVisibility(View.INVISIBLE);
            }
        });
        // These GONE calls are overridden for radioGroup at the end of setup, where it becomes
        // INVISIBLE after getProductDetails starts.
        radioGroup.setVisibility(View.GONE);
        monthlyRadio.setVisibility(View.GONE);
        annuallyRadio.setVisibility(View.GONE);
        paidAccount = findViewById(R.id.account_paid_account_radio_button);
        // Checking the paid option shows the plan options and billing choices, taps the first
        // option so onClick fills in the prices, checks auto-renew by default and stores "paid" as
        // the account type.
        paidAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGroup.setVisibility(View.VISIBLE);
                // performClick on the first child simulates a tap, so that button's click handler
                // runs as if the user had chosen it.
                radioGroup.getChildAt(0).performClick();
                monthlyRadio.setVisibility(View.VISIBLE);
                annuallyRadio.setVisibility(View.VISIBLE);
                autoRenewals.setVisibility(View.VISIBLE);
                // Checked before the listener below is installed, so on the first paid selection
                // this call does not run the new listener; autoRenew then keeps its default "on".
                // On later selections the listener from the previous one is still attached and
                // sets "on" again.
                autoRenewals.setChecked(true);
                // Installed afresh each time paid is checked, replacing the previous listener;
                // unchecking sets autoRenew to "", which sends an empty auto_renew and selects the
                // one-off payment form.
                autoRenewals.setOnCheckedChangeListener((buttonView1, isChecked1) -> {
                    System.out.println("Auto Renewals: " + isChecked1);
                    if (isChecked1) {
                        autoRenew = "on";
                    } else {
                        autoRenew = "";
                    }
                });
                SharedPreferences.Editor editor12 = preferences.edit();
                editor12.putString("account", "paid");
                editor12.commit();
                radioGroup.setVisibility(View.VISIBLE);
            }
        });
        register.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Created before getProductDetails starts, because its background step appends to these
        // lists.
        options = new ArrayList<>();
        monthly = new ArrayList<>();
        annually = new ArrayList<>();
        configId = new ArrayList<>();
        getProductDetails();
        // Last visibility set on radioGroup during setup, so it ends INVISIBLE and keeps its space
        // until paid is checked.
        radioGroup.setVisibility(View.INVISIBLE);
        // Exactly one of the two account options must be checked for anything to happen; with
        // neither checked the tap does nothing. A missing connection shows a snackbar instead.
        register.setOnClickListener(v -> {
            Internet internet = new Internet(CreateAccount.this);
            if (internet.isAvailable()) {
                if (freeAccount.isChecked() && !paidAccount.isChecked()) {
                    if (validateForm(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString())) {
                        // The free path always stores "monthly" as the billing type.
                        type = "monthly";
                        SharedPreferences.Editor editor1 = preferences.edit();
                        editor1.putString("type", type);
                        editor1.putString("first_name", firstName.getText().toString());
                        editor1.putString("last_name", lastName.getText().toString());
                        editor1.commit();
                        // Serial key and tax number are passed exactly as typed;
                        // createWHMCSAccount handles an empty serial key by skipping the check.
                        createWHMCSAccount(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString(), serialKey.getText().toString(), taxField.getText().toString());
                    }
                } else if (!freeAccount.isChecked() && paidAccount.isChecked()) {
                    if (validateForm(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString())) {
                        SharedPreferences.Editor editor1 = preferences.edit();
                        editor1.putString("first_name", firstName.getText().toString());
                        editor1.putString("last_name", lastName.getText().toString());
                        editor1.commit();
                        // space carries the config id of the tapped plan option and type the
                        // checked billing cycle; if no cycle was checked, type keeps its earlier
                        // value, which starts as "".
                        createPaidWHMCSAccount(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString(), space, type, serialKey.getText().toString(), taxField.getText().toString());
                    }
                }
            } else {
                showSnackbar(R.drawable.no_internet_connection, getResources().getString(R.string.no_internet_connection));
            }

        });
        termsLayout = findViewById(R.id.insurance_terms_and_conditions_frame);
        // dialog is created when PrivacyPolicy starts at the end of onCreate; a tap while it is
        // null does nothing.
        termsLayout.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.show();
            }
        });
        termsIcon = findViewById(R.id.terms_and_conditions_icon);
        termsAndConditions = findViewById(R.id.terms_and_conditions);
        termsAndConditions.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        termsAndConditions.setText(fromHtml(getResources().getString(R.string.terms_off_link)));
        termsCheckbox = findViewById(R.id.terms_and_conditions_checkbox);
        // isAccepted simply follows the checkbox, and validateForm refuses the form while it is
        // false.
        termsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> isAccepted = isChecked);
        // Toggles the full terms text. Closing clears and hides it at once; opening fills it and
        // runs a 400 ms animation that turns the icon from 0 to 180 degrees while the frame grows
        // from 30 percent to full height. Each open starts the rotation from 0 again.
        termsIcon.setOnClickListener(v -> {
            if (termsShowed) {
                termsAndConditions.setText("");
                termsAndConditions.setVisibility(View.GONE);
                termsShowed = false;
            } else {
                termsAndConditions.setVisibility(View.VISIBLE);
                termsAndConditions.setText(fromHtml(getResources().getString(R.string.terms_and_conditions_text)));
                ObjectAnimator rotation = ObjectAnimator.ofFloat(termsIcon, "rotation", 0f, 180f);
                rotation.setDuration(400);
                rotation.setInterpolator(new LinearInterpolator());
                ObjectAnimator layoutExpansion = ObjectAnimator.ofFloat(termsLayout, "scaleY", 0.3f, 1f);
                layoutExpansion.setDuration(400);
                layoutExpansion.setInterpolator(new LinearInterpolator());
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(rotation, layoutExpansion);
                animatorSet.start();
                termsShowed = true;
            }
        });
        // Started last; its onPreExecute runs immediately on this thread and creates the dialog
        // before onCreate returns.
        new PrivacyPolicy().execute();
    }

    // Final stage of the paid path, called from createPaidWHMCSAccount once the client and order
    // exist. It fetches a signature and amount for invoiceId and clientId, builds a URL-encoded
    // payment form, posts it into the WebView and watches page loads for the callback page, which
    // decides whether the account is marked paid and then moves to Login.
    public void decryptSignature() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Slides the snackbar from below the toolbar up out of view, hiding the "creating
                // account" message that createPaidWHMCSAccount slid in.
                ObjectAnimator snackbarAnimation = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -snackbar.getHeight());
                snackbarAnimation.setDuration(400);
                snackbarAnimation.setInterpolator(new LinearInterpolator());
                snackbarAnimation.start();
                // Price string written by the billing cycle radio buttons, or "" if none was
                // checked; the server answer below replaces it.
                ammount = preferences.getString("price", "");
                webView.setVisibility(View.VISIBLE);
                jccLayout.setVisibility(View.VISIBLE);
                jccLabel.bringToFront();
                // The typewriter label reveals the redirect text one character every 50 ms over
                // the payment overlay.
                jccLabel.setCharacterDelay(50);
                jccLabel.animateText(getResources().getString(R.string.jcc_redirect_label));
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JsonParser jsonParser = new JsonParser();
                    // Parallel arrays again: invoice_id, ammount and client_id pair with the
                    // values at the same positions.
                    jsonParser.request(new String[]{"invoice_id", "ammount", "client_id"}, new String[]{invoiceId, ammount, clientId});
                    String jsonResult = jsonParser.makeHttpRequest(DECRYPT);
                    System.out.println("Decrypt Signature: " + jsonResult);
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    // Both values come from the server. If the request or parsing fails,
                    // decryptedPassword keeps its earlier value, initially "", and ammount keeps
                    // the preference price.
                    decryptedPassword = jsonObject.getString("signature");
                    ammount = jsonObject.getString("ammount");

                } catch (Exception e) {
                    ACRA.log.v("Error: ", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // The two forms are identical except that the auto-renew one appends trxType.
                    // Every value is URL-encoded; OrderID joins client and invoice ids with a
                    // slash, so client 42 and invoice 7 give "42/7", sent as "42%2F7".
                    if (!autoRenewals.isChecked()) {
                        postData = "Version=" + URLEncoder.encode("1.0.0", "UTF-8") +
                                "&MerID=" + URLEncoder.encode("YOUR_MERCHANT_ID", "UTF-8") +
                                "&AcqID=" + URLEncoder.encode("YOUR_ACQUIRER_ID", "UTF-8") +
                                "&MerRespURL=" + URLEncoder.encode("https://insurer.example/modules/gateways/callback/gatewaymodule.php", "UTF-8") +
                                "&PurchaseAmt=" + URLEncoder.encode(ammount, "UTF-8") +
                                "&PurchaseCurrency=" + URLEncoder.encode("978", "UTF-8") +
                                "&PurchaseCurrencyExponent=" + URLEncoder.encode("2", "UTF-8") +
                                "&OrderID=" + URLEncoder.encode(clientId + "/" + invoiceId, "UTF-8") +
                                "&CaptureFlag=" + URLEncoder.encode("A", "UTF-8") +
                                "&Signature=" + URLEncoder.encode(decryptedPassword, "UTF-8") +
                                "&SignatureMethod=" + URLEncoder.encode("SHA1", "UTF-8");
                    } else {
                        postData = "Version=" + URLEncoder.encode("1.0.0", "UTF-8") +
                                "&MerID=" + URLEncoder.encode("YOUR_MERCHANT_ID", "UTF-8") +
                                "&AcqID=" + URLEncoder.encode("YOUR_ACQUIRER_ID", "UTF-8") +
                                "&MerRespURL=" + URLEncoder.encode("https://insurer.example/modules/gateways/callback/gatewaymodule.php", "UTF-8") +
                                "&PurchaseAmt=" + URLEncoder.encode(ammount, "UTF-8") +
                                "&PurchaseCurrency=" + URLEncoder.encode("978", "UTF-8") +
                                "&PurchaseCurrencyExponent=" + URLEncoder.encode("2", "UTF-8") +
                                "&OrderID=" + URLEncoder.encode(clientId + "/" + invoiceId, "UTF-8") +
                                "&CaptureFlag=" + URLEncoder.encode("A", "UTF-8") +
                                "&Signature=" + URLEncoder.encode(decryptedPassword, "UTF-8") +
                                "&SignatureMethod=" + URLEncoder.encode("SHA1", "UTF-8") +
                                "&trxType=" + URLEncoder.encode("R", "UTF-8");
                    }
                    // Prints the decoded form for the log, so separators appear as typed.
                    System.out.println("***PostData :" + URLDecoder.decode(postData, "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // postUrl sends postData as a form POST body. Because every value was URL-encoded,
                // the string is plain ASCII and getBytes gives the same bytes in any default
                // charset.
                webView.postUrl(strUrl, postData.getBytes());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Runs for every page that finishes, so the overlay disappears as soon as
                        // the gateway page itself is shown.
                        jccLayout.setVisibility(View.INVISIBLE);
                        // Only an exact match with the callback address, with no query string, is
                        // treated as the end of the payment.
                        if (url.equals("https://insurer.example/modules/gateways/callback/gatewaymodule.php")) {
                            // Reads the page body as a JSON-quoted string; any occurrence of
                            // "Success" in it counts as a successful payment.
                            view.evaluateJavascript("(function() { return window.document.body.outerHTML })();", value -> {
                                System.out.println("JCC Response: " + value);
                                if (value.contains("Success")) {
                                    SharedPreferences.Editor editor1 = preferences.edit();
                                    // space is looked up in configId, and the name at the same
                                    // index in the parallel options list is stored. For example,
                                    // space "15" at index 2 stores options.get(2).
                                    editor1.putString("selected_package_space", options.get(configId.indexOf(space)));
                                    editor1.commit();
                                    userDetails = new UserDetails(CreateAccount.this);
                                    // Marks this client as paid in the local store kept by
                                    // UserDetails; clientId must be numeric here, since parseInt
                                    // throws otherwise.
                                    userDetails.updateUserDetails("clientId", Integer.parseInt(clientId), "SET paidAccount=1");
                                }
                            });
                            // Started in parallel with the JavaScript read, so after 1.5 s the app
                            // moves to Login whether or not the body contained "Success". The 1 ms
                            // tick interval is irrelevant because onTick does nothing.
                            new CountDownTimer(1500, 1) {
                                @Override
                                public void onTick(long l) {

                                }

                                @Override
                                public void onFinish() {
                                    requestSimCardName = true;
                                    SharedPreferences.Editor editor1 = preferences.edit();
                                    editor1.putBoolean("card_name", requestSimCardName);
                                    editor1.commit();
                                    Intent intent = new Intent(CreateAccount.this, Login.class);
                                    // finish only marks the activity to close, so startActivity on
                                    // the next line still launches Login.
                                    finish();
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.animation1, R.anim.animation);
                                }
                            }.start();
                        }
                        Log.v("POST_DATA: ", postData);
                        Log.v("URL: ", view.getUrl());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Loads every followed link inside this WebView, and returning true stops
                        // the system from opening another app for it, so gateway redirects stay
                        // where onPageFinished can see them.
                        view.loadUrl(url);
                        return true;
                    }
                });
                // Changes the snackbar text while the snackbar itself is sliding out of view.
                snackbarText.setText(getResources().getString(R.string.account_created));
                super.onPostExecute(aVoid);
            }

        }.execute();
    }

    // Registers a paid client and its order in one background task. The parameter configId shadows
    // the list field of the same name, so inside this method it is the chosen option's id.
    // Requests run in this order: add the paid client, add the paid order, accept the order, look
    // up the service id, update the service credentials, then store the client locally. Only a
    // failed first step stops the chain; later steps log their exceptions and continue with
    // whatever field values they have.
    public void createPaidWHMCSAccount(final String first, final String last, final String email, final String password, final String configId, final String type, final String serialKey, final String taxNumber) {
        System.out.println("SerialKey: " + serialKey);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Disabled so a second tap cannot start another chain; onPostExecute enables it
                // again.
                register.setEnabled(false);
                snackbarIcon.setImageResource(R.mipmap.dorvivel_logo_redesign);
                snackbarText.setText(getResources().getString(R.string.create_account));
                snackbar.setVisibility(View.VISIBLE);
                // Slides the snackbar from above the toolbar to just below it; unlike showSnackbar
                // no timer hides it, so the message stays until the next stage moves it.
                ObjectAnimator snackbarAnimation = ObjectAnimator.ofFloat(snackbar, "y", -toolbar.getHeight(), toolbar.getHeight());
                snackbarAnimation.setDuration(400);
                snackbarAnimation.setInterpolator(new LinearInterpolator());
                snackbarAnimation.start();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Every step opens its own connection with a 60 s connect timeout and a
                    // multipart body written by hand.
                    url = new URL("https://cloud.insurer.example/add_paid_account.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(60000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    // Write data
                    DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    // Each part is a boundary line, a Content-Disposition header, an empty line,
                    // the value and a CRLF. Values are URL-encoded first, so the server receives
                    // percent-encoded text, for example "Anna Maria" as "Anna+Maria"; this also
                    // keeps every character ASCII, which writeBytes needs because it writes only
                    // the low byte of each char.
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "first_name" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(URLEncoder.encode(first, "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "last_name" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(URLEncoder.encode(last, "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "email" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(URLEncoder.encode(email, "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "password" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(URLEncoder.encode(password, "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "country_iso" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    // Upper-cased before sending, so "de" from TelephonyManager goes out as "DE".
                    dataOutputStream.writeBytes(URLEncoder.encode(countryIso.toUpperCase(), "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "firebase_token" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    // getToken can return null before a token exists; Objects.toString turns that
                    // into "", so URLEncoder.encode does not throw and the request still goes out.
                    dataOutputStream.writeBytes(URLEncoder.encode(Objects.toString(FirebaseInstanceId.getInstance().getToken(), ""), "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "device" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(URLEncoder.encode("Android", "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "agent_id" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    // This path always sends agent id "5"; String.valueOf of a String returns the
                    // same text.
                    dataOutputStream.writeBytes(URLEncoder.encode(String.valueOf("5"), "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "tax" + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(URLEncoder.encode(taxNumber, "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // Flushing and then asking for the input stream sends the request and waits
                    // for the answer.
                    dataOutputStream.flush();

                    // Get Output from InputStream
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String result;

                    // readLine drops line breaks, so a multi-line answer is joined into one
                    // string, which still parses as JSON.
                    while ((result = bufferedReader.readLine()) != null) {
                        sb.append(result);
                    }
                    String res = sb.toString();
                    JSONObject jsonObject = new JSONObject(res);
                    // getString throws if "result" is missing, which lands in the catch and stops
                    // the chain. "error" keeps the server's message; any other result is taken as
                    // success and must carry "clientid".
                    resultError = jsonObject.getString("result");
                    if (resultError.equals("error")) {
                        message = jsonObject.getString("message");
                    } else {
                        clientId = jsonObject.getString("clientid");
                    }
                    dataOutputStream.close();
                    ACRA.log.v("RESPONSE: ", (" " + res));
                } catch (Exception e) {
                    // A failed request or an answer without its fields stops the chain, with a message
                    resultError = "error";
                    message = getResources().getString(R.string.something_went_wrong_error);
                    ACRA.log.v("Error: ", e.toString());
                }
                // Gate for every later step: only a successful client creation leads to the order
                // requests.
                if (!resultError.equals("error")) {
                    try {
                        url = new URL("https://cloud.insurer.example/add_paid_order.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        // Write data
                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "config_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // The option id chosen in the plan list, passed in as space.
                        dataOutputStream.writeBytes(URLEncoder.encode(configId, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "type" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(type, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "product_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // productId was set by getProductDetails, so an order placed before the
                        // products loaded sends "".
                        dataOutputStream.writeBytes(URLEncoder.encode(productId, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "iccid" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // SIM serial read in onCreate; it identifies this device's SIM on the
                        // order.
                        dataOutputStream.writeBytes(URLEncoder.encode(mSimIccid, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "client_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(clientId, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "firebase_token" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(Objects.toString(FirebaseInstanceId.getInstance().getToken(), ""), "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "device" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode("Android", "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "auto_renew" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // "on" or "", following the auto-renew checkbox.
                        dataOutputStream.writeBytes(URLEncoder.encode(autoRenew, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        // Get Output from InputStream
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String result;

                        while ((result = bufferedReader.readLine()) != null) {
                            sb.append(result);
                        }
                        String res = sb.toString();
                        JSONObject jsonObject = new JSONObject(res);
                        // invoiceId is what decryptSignature later sends to obtain the payment
                        // signature; on failure both ids keep their earlier values.
                        orderId = jsonObject.getString("orderid");
                        invoiceId = jsonObject.getString("invoiceid");
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", (" " + res));
                    } catch (Exception e) {
                        ACRA.log.v("Error: ", e.toString());
                    }
                    try {
                        url = new URL("https://cloud.insurer.example/accept_order.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        // Write data
                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "order_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(orderId, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        // Get Output from InputStream
                        InputStream inputStream = connection.getInputStream();

                        // Reads the body one byte at a time and turns each byte into one char, so
                        // only single-byte text comes through unchanged.
                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            int ch = inputStream.read();
                            if (ch == -1) {
                                break;
                            }
                            sb.append((char) ch);
                        }
                        String res = sb.toString();
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", (" " + res));
                    } catch (Exception e) {
                        ACRA.log.v("Error: ", e.toString());
                    }
                    try {
                        url = new URL("https://cloud.insurer.example/get_service_id.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        // Write data
                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "order_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(orderId, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        // Get Output from InputStream
                        InputStream inputStream = connection.getInputStream();

                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            int ch = inputStream.read();
                            if (ch == -1) {
                                break;
                            }
                            sb.append((char) ch);
                        }
                        String res = sb.toString();
                        // The whole body, without trimming, becomes serviceId and is sent as
                        // service_id in the next step; any spaces or line breaks in the answer go
                        // with it.
                        serviceId = res;
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", (" " + res));
                    } catch (Exception e) {
                        ACRA.log.v("Error: ", e.toString());
                    }
                    try {
                        url = new URL("https://cloud.insurer.example/update_credentials.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        // Write data
                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "service_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // Uses the serviceId just fetched, together with the email and password
                        // from the form.
                        dataOutputStream.writeBytes(URLEncoder.encode(serviceId, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "email" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(email, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "password" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(password, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        // Get Output from InputStream
                        InputStream inputStream = connection.getInputStream();

                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            int ch = inputStream.read();
                            if (ch == -1) {
                                break;
                            }
                            sb.append((char) ch);
                        }
                        String res = sb.toString();
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", (" " + res));
                    } catch (Exception e) {
                        ACRA.log.v("Error: ", e.toString());
                    }
                    userDetails = new UserDetails(CreateAccount.this);
                    try {
                        // clientId must be numeric, since Integer.parseInt throws otherwise; email
                        // and password are stored URL-encoded, as they were sent.
                        userDetails.insertUserDetails(Integer.parseInt(clientId), 0, (URLEncoder.encode(email, "UTF-8")), (URLEncoder.encode(password, "UTF-8")), "null", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A failed client step shows the server's or the fallback message; otherwise the
                // payment stage begins. register is enabled again in both cases.
                if (resultError.equals("error")) {
                    showSnackbar(R.mipmap.dorvivel_logo_redesign, message);
                } else {
                    decryptSignature();
                }
                register.setEnabled(true);
                Log.v("VALUES: ***", first + " " + last + " " + email + " " + configId + " " + type + " " + productId);
                super.onPostExecute(aVoid);
            }

        }.execute();
    }

    // Shows a message with an icon for about 2 s. It slides in over 400 ms from the toolbar height
    // above the top edge to just below the toolbar, then slides up out of view. With a toolbar 120
    // px high, y goes from -120 to 120 and later from 120 to minus the snackbar's height.
    public void showSnackbar(int icon, String message) {
        snackbarIcon.setImageResource(icon);
        snackbarText.setText(message);
        snackbar.setVisibility(View.VISIBLE);
        ObjectAnimator snackbarAnimation = ObjectAnimator.ofFloat(snackbar, "y", -toolbar.getHeight(), toolbar.getHeight());
        snackbarAnimation.setDuration(400);
        snackbarAnimation.setInterpolator(new LinearInterpolator());
        snackbarAnimation.start();
        // Used only as a 2 s delay: onTick does nothing and onFinish starts the slide-out.
        new CountDownTimer(2000, 1) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ObjectAnimator snackbarAnimation = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -snackbar.getHeight());
                snackbarAnimation.setDuration(400);
                snackbarAnimation.setInterpolator(new LinearInterpolator());
                snackbarAnimation.start();
            }
        }.start();
    }

    // Registers a free client, or one tied to a serial key, in one background task. With a serial
    // key the key is checked first; failures count toward the ban report. Then it adds the client,
    // adds the order, looks up the service id, updates the service credentials including the
    // serial data, accepts the order and stores the client locally. Only a serial answer of
    // "error" or a failed client step stops the chain; later steps log their exceptions and go on.
    public void createWHMCSAccount(final String first, final String last, final String email, final String password, final String serialKey, final String taxNumber) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Disabled so a second tap cannot start another chain; onPostExecute enables it
                // again.
                register.setEnabled(false);
                snackbarIcon.setImageResource(R.mipmap.dorvivel_logo_redesign);
                snackbarText.setText(getResources().getString(R.string.create_account));
                snackbar.setVisibility(View.VISIBLE);
                ObjectAnimator snackbarAnimation = ObjectAnimator.ofFloat(snackbar, "y", -toolbar.getHeight(), toolbar.getHeight());
                snackbarAnimation.setDuration(400);
                snackbarAnimation.setInterpolator(new LinearInterpolator());
                snackbarAnimation.start();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Reset each run so an agent id from an earlier accepted serial key does not carry
                // over to a registration without one.
                serialAgentId = "5";
                // An empty serial key skips the check entirely and leaves serialStatus as it was,
                // which onPostExecute clears after a shown serial error.
                if (!serialKey.equals("")) {
                    StringBuilder serialKeyWithoutDash = new StringBuilder();
                    // Splitting on "-" and joining the pieces removes every dash, so
                    // "ABCD-EFGH-1234" becomes "ABCDEFGH1234". A key without dashes is used as
                    // typed.
                    String[] serial = serialKey.split("-");
                    for (String aSerial : serial) {
                        serialKeyWithoutDash.append(aSerial);
                    }
                    if (!serialKey.contains("-")) {
                        serialKeyWithoutDash = new StringBuilder();
                        serialKeyWithoutDash.append(serialKey);
                    }

                    try {
                        JsonParser jsonParser = new JsonParser();
                        // One parameter, the URL-encoded key without dashes.
                        jsonParser.request(new String[]{"serial_key"}, new String[]{URLEncoder.encode(serialKeyWithoutDash.toString(), "UTF-8")});
                        String jsonResult = jsonParser.makeHttpRequest(CHECK_SERIAL_KEY);
                        System.out.println("Serial Key: " + jsonResult);
                        JSONObject jsonObject = new JSONObject(jsonResult);
                        serialStatus = jsonObject.getString("status");
                        // An accepted key supplies the agent, product, config id, encrypted key
                        // and billing cycle; productId is overwritten too, so add_order sends the
                        // serial's product as pid.
                        if (serialStatus.equals("success")) {
                            serialAgentId = jsonObject.getString("agentid");
                            serialProductId = jsonObject.getString("productid");
                            productId = jsonObject.getString("productid");
                            serialConfigId = jsonObject.getString("configid");
                            encryptedSerialKey = jsonObject.getString("encrypted_serial_key");
                            serialBillingCycle = jsonObject.getString("billing_cycle");
                        } else {
                            // Any status other than "success" counts as a failure. The count is
                            // reloaded from preferences, incremented and saved at once, so
                            // failures add up across restarts of the screen.
                            serialErrorMessage = jsonObject.getString("serial_message");
                            failedTimes = preferences.getInt("failed_times", failedTimes);
                            SharedPreferences.Editor editor = preferences.edit();
                            failedTimes++;
                            System.out.println("Failed Times: " + failedTimes);
                            editor.putInt("failed_times", failedTimes);
                            editor.commit();
                            // The third wrong serial key reports the device for banning
                            if (failedTimes == 3) {
                                // Without READ_PHONE_STATE the task ends here, before the report
                                // and before any client request, with the count already saved.
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                final String[] simNumber = new String[1];
                                if (ActivityCompat.checkSelfPermission(CreateAccount.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    return null;
                                }
                                if (telephonyManager != null) {
                                    simNumber[0] = telephonyManager.getSimSerialNumber();
                                }
                                String deviceModel = Build.MODEL;
                                CharSequence timeNow = DateFormat.format("HH:mm", new Date());

                                System.out.println("Current Time: " + timeNow);
                                JsonParser jsonParser1 = new JsonParser();
                                // Reports the failure count, the SIM serial, the device model and
                                // the time as HH:mm; model and time are URL-encoded first.
                                jsonParser1.request(new String[]{"failed_times","sim_serial", "device", "time"}, new String[]{String.valueOf(failedTimes),simNumber[0], URLEncoder.encode(deviceModel, "UTF-8"), URLEncoder.encode(timeNow.toString(), "UTF-8")});
                                String res = jsonParser1.makeHttpRequest(BAN_IP);
                                System.out.println("Ban Device: " + res);
                                // After the report the counter starts again from 0 and banned
                                // makes onPostExecute show the banned message and leave for Login.
                                failedTimes = 0;
                                editor.putInt("failed_times", failedTimes);
                                editor.commit();
                                banned = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the exact status "error" stops the chain; other failed answers, or no check
                // at all, let the client be created.
                if (!serialStatus.equals("error")) {
                    try {
                        url = new URL("https://cloud.insurer.example/add_client.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        // Write data
                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "first_name" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(first, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "last_name" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(last, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "email" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(email, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "password" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(password, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "country_iso" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(countryIso.toUpperCase(), "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "agent_id" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // Written without URL encoding, unlike the other values.
                        dataOutputStream.writeBytes(String.valueOf(serialAgentId));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "tax" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(URLEncoder.encode(taxNumber, "UTF-8"));
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        // Get Output from InputStream
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String result;

                        while ((result = bufferedReader.readLine()) != null) {
                            sb.append(result);
                        }
                        String res = sb.toString();
                        JSONObject jsonObject = new JSONObject(res);
                        // Same handling as the paid path: "error" keeps the server message and
                        // stops the chain, anything else must supply "clientid".
                        resultError = jsonObject.getString("result");
                        if (resultError.equals("error")) {
                            message = jsonObject.getString("message");
                        } else {
                            clientId = jsonObject.getString("clientid");
                        }
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", (" " + res));
                    } catch (Exception e) {
                        // A failed request or an answer without its fields stops the chain, with a message
                        resultError = "error";
                        message = getResources().getString(R.string.something_went_wrong_error);
                        ACRA.log.v("Error: ", e.toString());
                    }
                    if (!resultError.equals("error")) {
                        try {
                            url = new URL("https://cloud.insurer.example/add_order.php");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(60000);
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            // Write data
                            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "iccid" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(mSimIccid, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "client_id" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(clientId, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            // The pid part ends without its boundary line on purpose: each branch
                            // below opens the config_id part with one, and the line after the
                            // branches closes it.
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "pid" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(productId, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);

                            // An accepted serial key supplies its own config id; otherwise the
                            // first option of the product list is used. A non-numeric id makes
                            // parseInt throw, and an empty product list makes get(0) throw, either
                            // of which ends this request in the catch before the config_id part is
                            // written.
                            if (!serialConfigId.equals("")) {
                                int configIdInteger = Integer.parseInt(serialConfigId);
                                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "config_id" + "\"" + lineEnd);
                                dataOutputStream.writeBytes(lineEnd);
                                dataOutputStream.writeBytes(URLEncoder.encode(serialConfigId, "UTF-8"));
                                dataOutputStream.writeBytes(lineEnd);
                            } else {
                                int configIdInteger = Integer.parseInt(configId.get(0));
                                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "config_id" + "\"" + lineEnd);
                                dataOutputStream.writeBytes(lineEnd);
                                dataOutputStream.writeBytes(URLEncoder.encode(configId.get(0), "UTF-8"));
                                dataOutputStream.writeBytes(lineEnd);
                            }

                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "firebase_token" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(Objects.toString(FirebaseInstanceId.getInstance().getToken(), ""), "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "device" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode("Android", "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "billing_cycle" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            // Billing cycle from the serial check, or "" without an accepted key.
                            dataOutputStream.writeBytes(URLEncoder.encode(serialBillingCycle, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.flush();

                            // Get Output from InputStream
                            InputStream inputStream = connection.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder sb = new StringBuilder();
                            String result;

                            while ((result = bufferedReader.readLine()) != null) {
                                sb.append(result);
                            }
                            String res = sb.toString();
                            JSONObject jsonObject = new JSONObject(res);
                            orderId = jsonObject.getString("orderid");
                            // orderId feeds the service lookup and accept steps below; on failure
                            // both ids keep their earlier values.
                            invoiceId = jsonObject.getString("invoiceid");
                            dataOutputStream.close();
                            ACRA.log.v("RESPONSE: ", (" " + res));
                        } catch (Exception e) {
                            ACRA.log.v("Error: ", e.toString());
                        }
                        try {
                            url = new URL("https://cloud.insurer.example/get_service_id.php");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(60000);
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            // Write data
                            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "order_id" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(orderId, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.flush();

                            // Get Output from InputStream
                            InputStream inputStream = connection.getInputStream();

                            StringBuilder sb = new StringBuilder();
                            while (true) {
                                int ch = inputStream.read();
                                if (ch == -1) {
                                    break;
                                }
                                // Each byte becomes one char, so only single-byte text comes
                                // through unchanged.
                                sb.append((char) ch);
                            }
                            String res = sb.toString();
                            // The whole body, untrimmed, is the service id sent by the next step.
                            serviceId = res;
                            dataOutputStream.close();
                            ACRA.log.v("RESPONSE: ", (" " + res));
                        } catch (Exception e) {
                            ACRA.log.v("Error: ", e.toString());
                        }
                        try {
                            url = new URL("https://cloud.insurer.example/update_credentials.php");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(60000);
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            // Write data
                            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "service_id" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(serviceId, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "email" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(email, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "password" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(password, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            // encrypted_serial_key and product_id come from the serial check and
                            // are "" when no key was accepted; product_id is written without URL
                            // encoding.
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "encrypted_serial_key" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(encryptedSerialKey, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "product_id" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(String.valueOf(serialProductId));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.flush();

                            // Get Output from InputStream
                            InputStream inputStream = connection.getInputStream();

                            StringBuilder sb = new StringBuilder();
                            while (true) {
                                int ch = inputStream.read();
                                if (ch == -1) {
                                    break;
                                }
                                sb.append((char) ch);
                            }
                            String res = sb.toString();
                            dataOutputStream.close();
                            ACRA.log.v("RESPONSE: ", (" " + res));
                        } catch (Exception e) {
                            ACRA.log.v("Error: ", e.toString());
                        }
                        try {
                            // Here the order is accepted after the credentials update, the reverse
                            // of the paid path.
                            url = new URL("https://cloud.insurer.example/accept_order.php");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(60000);
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            // Write data
                            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "order_id" + "\"" + lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(URLEncoder.encode(orderId, "UTF-8"));
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.flush();

                            // Get Output from InputStream
                            InputStream inputStream = connection.getInputStream();

                            StringBuilder sb = new StringBuilder();
                            while (true) {
                                int ch = inputStream.read();
                                if (ch == -1) {
                                    break;
                                }
                                sb.append((char) ch);
                            }
                            String res = sb.toString();
                            dataOutputStream.close();
                            ACRA.log.v("RESPONSE: ", (" " + res));
                        } catch (Exception e) {
                            ACRA.log.v("Error: ", e.toString());
                        }
                        userDetails = new UserDetails(CreateAccount.this);
                        try {
                            // clientId must be numeric for parseInt; email and password are stored
                            // URL-encoded, as they were sent.
                            userDetails.insertUserDetails(Integer.parseInt(clientId), 0, (URLEncoder.encode(email, "UTF-8")), (URLEncoder.encode(password, "UTF-8")), "null", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Three outcomes: a failed client step shows its message; a serial error either
                // shows the banned text and leaves for Login after 1.5 s or shows the serial
                // message; otherwise the account is reported created and Login follows after 1.5
                // s. The snackbar is already visible from onPreExecute, so setText alone updates
                // it.
                register.setEnabled(true);
                if (resultError.equals("error")) {
                    showSnackbar(R.mipmap.dorvivel_logo_redesign, message);
                } else if (serialStatus.equals("error")) {
                    if (banned) {
                        snackbarText.setText(getResources().getString(R.string.banned_info));
                        new CountDownTimer(1500, 1) {

                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                Intent intent = new Intent(CreateAccount.this, Login.class);
                                finish();
                                startActivity(intent);
                            }
                        }.start();
                    } else {
                        showSnackbar(R.mipmap.dorvivel_logo_redesign, serialErrorMessage);
                        // Cleared so the next attempt, possibly with a corrected or empty key, is
                        // not blocked by this failure.
                        serialStatus = "";
                    }

                } else {
                    snackbarText.setText(getResources().getString(R.string.account_created));
                    new CountDownTimer(1500, 1) {

                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            register.setEnabled(true);
                            // card_name = true is stored before leaving, as on the paid path, for
                            // the next screen to read.
                            requestSimCardName = true;
                            SharedPreferences.Editor editor1 = preferences.edit();
                            editor1.putBoolean("card_name", requestSimCardName);
                            editor1.commit();
                            ObjectAnimator snackbarAnimation = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -snackbar.getHeight());
                            snackbarAnimation.setDuration(400);
                            snackbarAnimation.setInterpolator(new LinearInterpolator());
                            snackbarAnimation.start();
                            Intent intent = new Intent(CreateAccount.this, Login.class);
                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.animation1, R.anim.animation);
                        }
                    }.start();
                }

                super.onPostExecute(aVoid);
            }

        }.execute();
    }

    // Checks the fields in order and stops at the first failure, marking that field with an error
    // or, for the terms, showing a snackbar; returns true only when every check passes. First and
    // last name are checked only against null. The password needs at least 6 characters and at
    // least one digit: "secret1" passes, "secret" fails for lack of a digit and "abc12" fails for
    // length.
    public boolean validateForm(String first, String last, String email, String password) {
        if (first != null) {
            if (last != null) {
                if (isValidEmail(email)) {
                    if (password.length() >= 6 && password.matches(".*\\d+.*")) {
                        if (isAccepted) {
                            return true;
                        } else {
                            showSnackbar(R.mipmap.dorvivel_logo_redesign, getResources().getString(R.string.terms_and_conditions_warning));
                        }
                    } else {
                        this.password.setError("Password must be 6 characters at least and must contain letters and numbers");
                    }
                } else {
                    this.email.setError("Email is not valid");
                }
            } else {
                lastName.setError("Last Name cannot be null");
            }
        } else {
            firstName.setError("First Name cannot be null");
        }
        return false;
    }

    public boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Loads the plan options once, and only when a connection is available; without one the lists
    // stay empty and no option buttons are added. The background step posts an empty sim_iccid,
    // finds the product whose name equals the literal below and flattens every option of every
    // config option into the four parallel lists, with EUR prices. onPostExecute then turns the
    // entries into radio buttons.
    public void getProductDetails() {
        internet = new Internet(CreateAccount.this);
        if (internet.isAvailable()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        url = new URL("https://cloud.insurer.example/get_product.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        // Write data
                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "sim_iccid" + "\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        // The sim_iccid part is sent with an empty value.
                        dataOutputStream.writeBytes("");
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();
                        // Get Output from InputStream
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String result;

                        while ((result = bufferedReader.readLine()) != null) {
                            sb.append(result);
                        }
                        String res = sb.toString();
                        JSONObject jsonObject = new JSONObject(res);
                        JSONArray array = jsonObject.getJSONObject("products").getJSONArray("product");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Only the product with this exact name is used; if several match, the
                            // last one's pid and name win and options from all of them are
                            // appended.
                            if (object.getString("name").equals("MobDrive")) {
                                productId = object.getString("pid");
                                name = object.getString("name");
                                JSONArray options = object.getJSONObject("configoptions").getJSONArray("configoption");
                                for (int j = 0; j < options.length(); j++) {
                                    JSONArray subarray = options.getJSONObject(j).getJSONObject("options").getJSONArray("option");
                                    for (int k = 0; k < subarray.length(); k++) {
                                        JSONObject object1 = subarray.getJSONObject(k);
                                        // CreateAccount.this is needed because the local JSONArray
                                        // named options shadows the list field.
                                        CreateAccount.this.options.add(object1.getString("name"));
                                        configId.add(object1.getString("id"));
                                        // A missing EUR price or field throws and ends the whole
                                        // parse in the catch, keeping the entries already added;
                                        // since each list is appended in turn, an exception in the
                                        // middle can leave options and configId one entry longer
                                        // than the price lists.
                                        JSONObject currencyObject = object1.getJSONObject("pricing").getJSONObject("EUR");
                                        monthly.add(currencyObject.getString("monthly"));
                                        annually.add(currencyObject.getString("annually"));
                                    }
                                }
                            }
                        }
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", (" " + res));
                    } catch (Exception e) {
                        ACRA.log.v("Error: ", e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    RadioButton radioButton;
                    // Index 0 gets no new button; each later index i gets one with id i and tag
                    // configId.get(i), and tapping it runs onClick on this activity.
                    for (int i = 0; i < options.size(); i++) {
                        if (i != 0) {
                            radioButton = new RadioButton(CreateAccount.this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER;
                            params.topMargin = 20;
                            radioButton.setGravity(Gravity.CENTER);
                            radioButton.setScaleX(0.8f);
                            radioButton.setScaleY(0.8f);
                            radioButton.setTextSize(15.0f);
                            radioButton.setTextColor(Color.parseColor("#79869a"));
                            radioButton.setId(i);
                            radioButton.setTag(configId.get(i));
                            radioButton.setOnClickListener(CreateAccount.this);
                            radioGroup.addView(radioButton);
                        }
                    }
                    // Labels every child of the group from the options list shifted by one, so
                    // child i shows options.get(i + 1).
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioButton = (RadioButton) radioGroup.getChildAt(i);
                        radioButton.setText(options.get(i + 1));
                    }
                    super.onPostExecute(aVoid);
                }

            }.execute();
        }
    }

    // Handles taps on the generated option buttons. The tag gives the config id kept in space, and
    // the button id is the index into monthly and annually; a button with id 2 and tag "15" sets
    // space to "15" and shows monthly.get(2) and annually.get(2) as the two billing labels. The
    // prices are also stored as the billing buttons' tags.
    @Override
    public void onClick(View view) {
        space = view.getTag().toString();
        System.out.println("Config Id: " + space);
        monthlyRadio.setVisibility(View.VISIBLE);
        annuallyRadio.setVisibility(View.VISIBLE);
        // The label resource is a format string that receives the price text.
        monthlyRadio.setText(String.format(getResources().getString(R.string.billing_cycle_monthly_label), monthly.get(view.getId())));
        monthlyRadio.setTag(monthly.get(view.getId()));
        annuallyRadio.setText(String.format(getResources().getString(R.string.billing_cycle_annually_label), annually.get(view.getId())));
        annuallyRadio.setTag(annually.get(view.getId()));
        monthlyRadio.setVisibility(View.VISIBLE);
        annuallyRadio.setVisibility(View.VISIBLE);

        // Listeners are replaced on every option tap, so they always read the tag, and thus the
        // price, of the latest option. Checking writes price and type; unchecking clears the
        // stored price.
        monthlyRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                type = "monthly";
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putString("price", buttonView.getTag().toString());
                editor1.putString("type", type);
                editor1.commit();
                System.out.println("Type: " + type);
            } else {
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putString("price", "");
                editor1.commit();
            }
        });
        // Same as the monthly handler, with type "annually"; decryptSignature later reads the
        // stored price.
        annuallyRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                type = "annually";
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putString("price", buttonView.getTag().toString());
                editor1.putString("type", type);
                editor1.commit();
                System.out.println("Type: " + type);
            } else {
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putString("price", "");
                editor1.commit();
            }
        });
    }

    // Converts HTML to styled text on every API level: from Android N on it uses
    // FROM_HTML_MODE_LEGACY, and before that the one-argument form, which behaves the same and is
    // deprecated, hence the suppression.
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    // Back always returns to Login with slide animations; finish only marks this activity to
    // close, so startActivity still runs.
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(CreateAccount.this, Login.class);
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
    }

    // Builds the terms dialog and fills it from the server. Each terms entry becomes a button;
    // tapping one replaces the list with a back button and the entry's text, and the back button
    // rebuilds the list from the same array without downloading again.
    @SuppressLint("StaticFieldLeak")
    private class PrivacyPolicy extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread during execute(), so the dialog exists
            // before onCreate finishes and termsLayout can show it even if the download fails.
            dialog = new Dialog(CreateAccount.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setContentView(R.layout.terms_dialog);
            // Back or a tap outside closes the dialog.
            dialog.setCancelable(true);

        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            try {
                JsonParser jsonParser = new JsonParser();
                // Sent without parameters; the answer must be an object with a "terms" array.
                String jsonResult = jsonParser.makeHttpRequest("https://cloud.insurer.example/app_files/termodule.php");
                JSONObject jsonObject = new JSONObject(jsonResult);
                // Any failure returns null, and onPostExecute then adds nothing, leaving the
                // dialog empty.
                return jsonObject.getJSONArray("terms");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            if (jsonArray != null) {
                System.out.println("Termodule: " + jsonArray);
                showTermsLayout(jsonArray);
            }
        }

        /**
         * Adds one button per terms entry with the URL-decoded title as text and the URL-decoded
         * body as tag. An entry that fails to parse or decode is skipped alone and the loop goes
         * on.
         */
        private void showTermsLayout(final JSONArray jsonArray) {
            final LinearLayout linearLayout = dialog.findViewById(R.id.terms_dialog_linear_layout);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayoutParams.setMargins(20, 20, 20, 20);
                    Button button = new Button(CreateAccount.this);
                    button.setLayoutParams(linearLayoutParams);
                    button.setBackgroundResource(R.drawable.register_drawable);
                    button.setText(URLDecoder.decode(jsonObject.getString("title"), "UTF-8"));
                    button.setTag(URLDecoder.decode(jsonObject.getString("body"), "UTF-8"));
                    // Replaces the list with a 120 by 120 px back button aligned to the end and a
                    // text view holding the entry's body.
                    button.setOnClickListener(v -> {
                        linearLayout.removeAllViews();
                        linearLayout.invalidate();

                        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(120, 120);
                        backButtonParams.gravity = Gravity.END;
                        backButtonParams.setMargins(20, 20, 20, 20);
                        ImageButton imageButton = new ImageButton(CreateAccount.this);
                        imageButton.setLayoutParams(backButtonParams);
                        imageButton.setBackgroundResource(R.drawable.register_drawable);
                        imageButton.setImageResource(R.drawable.back_button);
                        imageButton.setPadding(10, 10, 10, 10);
                        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Rebuilds the button list from the same array.
                        imageButton.setOnClickListener(v1 -> {
                            linearLayout.removeAllViews();
                            linearLayout.invalidate();
                            showTermsLayout(jsonArray);
                        });

                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        textParams.setMargins(5, 5, 5, 5);
                        TextView textView = new TextView(CreateAccount.this);
                        textView.setLayoutParams(textParams);
                        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        textView.setPadding(20, 20, 20, 20);
                        if (v.getTag() instanceof String) {
                            // The body goes through fromHtml twice: the first pass turns escaped
                            // markup into markup text and the second renders it, so
                            // "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>" and then a bold "Hi".
                            textView.setText(fromHtml(fromHtml(v.getTag().toString()).toString()));
                        }
                        linearLayout.addView(imageButton);
                        linearLayout.addView(textView);
                    });
                    linearLayout.addView(button);

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }

    }

}
