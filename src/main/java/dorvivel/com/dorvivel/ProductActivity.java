/*
 * Shows the signed-in user's storage plan, lets them change plan and pay for it, cancel
 * auto-renewal, name the SIM card and replace the profile photo. Most network work runs in
 * AsyncTask instances whose results are kept in activity fields and read by later steps. onCreate
 * reads cached account values from SharedPreferences and wires the drawer and the drop-down menu.
 * It then starts getProducts, which fills four parallel lists of plan options and prices, and
 * getProductDetails, which fills the details table. A plan dialog feeds onClick, which sets
 * ammountId, space and type. Its confirm button calls addProduct, which may hand off to
 * decryptSignature to post the payment form into the WebView; most flows end by finishing and
 * restarting an activity rather than refreshing views in place.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen for plan details and plan changes. The activity is also the click listener for the
 * plan option buttons that showTypes creates, and that is the only place it is registered as one.
 * Much of its state is kept in mutable fields that one step writes and a later step reads, so the
 * order in which the AsyncTasks finish matters.
 */
@SuppressLint("StaticFieldLeak")
public class ProductActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Endpoints for the calls made through JsonParser and HttpParseFile. The other endpoints are
     * written inline where each hand-built multipart request is assembled.
     */
    String GET_INVOICES = "https://cloud.vendor.example/get_orders.php",
            CANCEL_AUTO_RENEWALS = "https://cloud.vendor.example/cancel_auto_renewals.php",
            DISABLE_CLOUD_DOWNLOAD = "https://cloud.vendor.example/disable_cloud_download.php",
            UPLOAD_PROFILE_PHOTO = "https://cloud.vendor.example/upload_profile_photo.php",
            DECRYPT = "https://cloud.vendor.example/decrypt.php",
            SET_SIM_CARD_NAME = "https://cloud.vendor.example/set_sim_card_name.php";
    /**
     * Pieces of the hand-written multipart/form-data bodies. Each field is written as twoHyphens +
     * boundary + lineEnd, a Content-Disposition line, a blank line, the value and lineEnd. The
     * boundary must match the one named in each request's Content-Type header.
     */
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    /**
     * Filled from the "username" intent extra in onCreate. It is sent to several endpoints and
     * passed on each time the activity restarts itself.
     */
    String username = "";
    /**
     * Read from preferences in onCreate and passed through handleEscapeCharacter.
     */
    String password = "";
    /**
     * Set by getProducts from the "pid" of the matched product, and sent as the "pid" field by
     * addProduct.
     */
    String productId = "";
    String name = "";
    /**
     * Name of the chosen plan option, taken from the option button's tag, or "2GB" when the free
     * choice is tapped. It is saved as "selected_package_space" once a change succeeds.
     */
    String space = "";
    /**
     * Billing cycle, either "monthly" or "annually". It is read from the "type" preference and
     * overwritten by the cycle radio listeners.
     */
    String type = "";
    String serviceId = "";
    /**
     * Set by addProduct from the order response. An empty string or "0" means no invoice, and both
     * addProduct steps use that check to decide whether the payment path runs.
     */
    String invoiceId = "";
    /**
     * Target of the payment form that decryptSignature posts into the WebView. It is assigned in
     * onCreate.
     */
    String strUrl = "";
    /**
     * URL-encoded form body built in decryptSignature and logged again when a gateway page
     * finishes loading.
     */
    String postData = "";
    String decryptedPassword = "";
    /**
     * Purchase amount placed in the payment form. It first comes from the "price" preference and
     * is then replaced by the "ammount" value in the signature response when that call succeeds.
     */
    String ammount = "";
    String orderId = "";
    /**
     * Starts empty, so the check against "0.00" in addProduct passes until the invoice lookup
     * replaces it with the invoice "total". For example, if the total comes back as "0.00",
     * onPostExecute skips the payment page.
     */
    String strPrice = "";
    String credit = "";
    /**
     * Value of the "Storage" custom field. getProductDetails divides it by 1000 for display.
     */
    String purchasedSpace = "";
    /**
     * result and message hold an error reply from addProduct. autoRenewals, simCard and the name
     * fields feed the details table and the drawer header.
     */
    String result = "", message = "", simCardName = "", groupId = "", action = "", clientId = "",
            autoRenewals = "", simCard = "", firstName = "", lastName = "";
    /**
     * Index of the chosen option into the four parallel lists. onClick sets it from the button id,
     * and the free choice resets it to 0. showTypes never creates a button for index 0, so index 0
     * is only reached through the free choice.
     */
    int ammountId = 0;
    /**
     * Drop-down menu state: 0 while hidden above the screen, 1 while shown below the toolbar.
     * Every toggle path flips it together with its slide animation.
     */
    int menuId = 0;
    URL url;
    /**
     * Parallel lists filled in one loop by getProducts, so the same index names one option, its
     * config id, its monthly price and its annual price. They stay empty until that task finishes.
     * If a plan dialog is built before then, showTypes adds no option buttons.
     */
    ArrayList<String> options, configId, monthly, annually;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    RadioGroup radioGroup, paidRadioGroup, lastRadioGroup;
    LinearLayout linearLayout;
    RadioButton freeProduct, paidProduct, monthlyRadio, annuallyRadio;
    Button replace, cancelAutoRenewals, changeMobDrivePlan, changeBandwidth;
    TableLayout tableLayout;
    /**
     * Name of the shared preferences file that holds the cached account, plan and price values
     * used across this screen.
     */
    public static final String PREFS_NAME = "myPrefs";
    Dialog dialog;
    TextView dialogTitle, mobDriveProducts, purchasedSpaceTextView,
            reccuringAmmountTextView, billingCycleTextView, nextDueDateTextView, paymentMethodTextView,
            autoRenewalsTextView, simCardTextView, aboutUs, exit, settings_button, capacity;
    FrameLayout snackbar, menu;
    TextView snackbarText;
    ImageView snackbarIcon;
    ImageView navProfile;
    ImageButton menuButton, navMenuButton;
    String regDate = "", recurringAmmount = "", paymentMethod = "", nextDueDate = "", billingCycle = "";
    AVLoadingIndicatorView indicatorView;
    /**
     * Name of a separate preferences file whose "picture" key stores the profile photo path.
     */
    public static String PICTURE_STRING = "profile";
    String picturePath = "";
    /**
     * isJcc becomes true once any page finishes loading in the payment WebView, and it switches
     * onBackPressed to the cancel-payment dialog. requestSimCardName is saved as "card_name" after
     * a payment flow.
     */
    boolean requestSimCardName = false, isJcc = false;
    Typewriter jccLabel;
    RelativeLayout jccLayout;
    SharedPreferences preferences;
    Toolbar toolbar;
    ProgressBar navProgressBar;
    TextView navUsername;
    WebView webView;
    MenuItem navChangePlan, navCancelAutoRenewals;
    /**
     * Read from preferences and forwarded unchanged to the Account and SettingsActivity screens.
     */
    long cameraSize = 0;
    /**
     * Maximum of the drawer's usage progress bar. onCreate passes it to Integer.parseInt, so it
     * must hold an integer string; the empty default throws there.
     */
    String unit_package_space = "";
    /**
     * Path of the rotated, compressed profile photo. uploadProfilePhoto sets it on the main thread
     * before its background step reads it.
     */
    String compressedPath = "";
    /**
     * Used space. It sets the drawer progress bar (truncated to int) and is printed with two
     * decimals in the purchased space label.
     */
    float navTotalSize = 0;
    /**
     * Set when a non-error order response lacks the invoice or order keys. onPostExecute in
     * addProduct then shows the agent message instead of the success path.
     */
    boolean isAgent = false;
    /**
     * Handles one pending task stored in tasks.txt under the app's files directory, written as
     * name->argument. Only "changeProfilePicture" is handled, and its argument is an image path.
     * For "changeProfilePicture->photo.jpg", the split gives the name and "photo.jpg". The
     * argument after "->" must be present for that task name.
     */
    @Override
    public void onResume()
    {
        try
        {
            // The file lives under the app's private data directory, the same directory
            // uploadProfilePhoto writes the profile photo copy into.
            File task = new File("data/data/" + getPackageName() + "/files/tasks.txt");

            if (task.exists())
            {
                FileInputStream fis = new FileInputStream(task);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder stringBuilder = new StringBuilder();
                String line = "";

                // readLine drops line breaks, so a task written over several lines is joined into
                // one string before it is split on "->".
                while((line = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }

                if (!stringBuilder.toString().equals(""))
                {
                    String currentTasks = stringBuilder.toString();
                    switch (currentTasks.split("->")[0])
                    {
                        case "changeProfilePicture":
                            // The task file is deleted before the photo is loaded and uploaded, so
                            // a failure while loading does not make the same task run again on the
                            // next resume.
                            if (task.delete())
                            {
                                System.out.println(task.getAbsolutePath() + " deleted");
                            }
                            File file = new File(currentTasks.split("->")[1]);
                            try
                            {
                                // The view is loaded with NO_CACHE memory policy so that a new
                                // file at a previously used path is not shown from Picasso's
                                // memory cache.
                                Picasso.with(ProductActivity.this).load(file).transform(new CircleTransform()).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(navProfile);
                                picturePath = currentTasks.split("->")[1];
                                uploadProfilePhoto(currentTasks.split("->")[1]);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * A touch down on any area no child view consumes slides the drop-down menu back up when it is
     * shown. Returning false leaves the event unconsumed in every case.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN && menuId == 1)
        {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(menu, "y", 0, -menu.getHeight());
            objectAnimator.setDuration(400);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.start();
            menuId = 0;
        }
        return false;
    }

    /**
     * Builds the whole screen and then starts two background loads: getProducts fills the plan
     * lists and getProductDetails fills the details table. Cached account values are read from
     * preferences first because the drawer header and progress bar need them straight away.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView. The flags and system UI
        // bits hide the status and navigation bars, and immersive sticky mode lets the bars
        // reappear briefly on a swipe.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_product);

        tableLayout = findViewById(R.id.activity_product_table_layout);
        // The table stays hidden until getProductDetails' onPostExecute makes it visible and
        // scales it in.
        tableLayout.setVisibility(View.INVISIBLE);

        preferences = getSharedPreferences(PREFS_NAME, 0);

        Log.v("ACCOUNT: ", preferences.getString("account", ""));
        System.out.println("Package Space: " + preferences.getString("selected_package_space", ""));

        cameraSize = preferences.getLong("camera_size", 0);
        serviceId = preferences.getString("service_id", "");
        password = preferences.getString("password", "");
        // Turns the stored XML entities back into characters; see handleEscapeCharacter for the
        // order of the replacements.
        password = handleEscapeCharacter(password);
        groupId = preferences.getString("group_id", "");
        clientId = preferences.getString("client_id", "");
        firstName = preferences.getString("first_name", "");
        lastName = preferences.getString("last_name", "");
        unit_package_space = preferences.getString("package_space", "");
        navTotalSize = preferences.getFloat("nav_total_size", 0);

        drawerLayout = findViewById(R.id.activity_product_drawer_layout);
        // All four drawer callbacks are empty; the listener has no effect.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView)
            {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });
        navigationView = findViewById(R.id.activity_product_navigation_view);
        // Returning false from this listener means the tapped item is not shown as selected in the
        // drawer.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
            {
                switch (menuItem.getItemId())
                {
                    // Builds the change-plan dialog. The same steps appear in the
                    // changeMobDrivePlan button listener. paidRadioGroup is created first because
                    // showTypes adds option buttons to it, and showRadioButton creates
                    // lastRadioGroup, which the free and paid click listeners need before either
                    // is tapped.
                    case R.id.menu_change_plan:
                        paidRadioGroup = new RadioGroup(ProductActivity.this);
                        paidRadioGroup.setOrientation(RadioGroup.VERTICAL);
                        dialog = new Dialog(ProductActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        if (dialog.getWindow() != null)
                        {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        dialog.setContentView(R.layout.sim_card_dialog);
                        dialog.setCancelable(true);

                        dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                        dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        dialogTitle.setText(getResources().getString(R.string.choose_product_string));

                        linearLayout = dialog.findViewById(R.id.sim_card_dialog_linear_layout);
                        radioGroup = dialog.findViewById(R.id.sim_card_dialog_radio_group);
                        radioGroup.setOrientation(RadioGroup.HORIZONTAL);

                        freeProduct = new RadioButton(ProductActivity.this);
                        LinearLayout.LayoutParams freeProductParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        freeProductParams.gravity = Gravity.START;
                        freeProductParams.topMargin = 5;
                        freeProductParams.leftMargin = 30;
                        freeProduct.setLayoutParams(freeProductParams);
                        freeProduct.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        freeProduct.setButtonDrawable(R.drawable.custom_radiobutton);
                        freeProduct.setScaleX(0.8f);
                        freeProduct.setScaleY(0.8f);
                        freeProduct.setTextColor(Color.parseColor("#79869a"));
                        freeProduct.setText(getResources().getString(R.string.free_account_dropdown));
                        // Choosing free stores "2GB" as the selected package space at once, before
                        // any order is placed, and hides the option and cycle groups. ammountId
                        // becomes 0, so confirming sends the list entries at index 0.
                        freeProduct.setOnClickListener(view -> {
                            space = "2GB";
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("selected_package_space", space);
                            editor.commit();
                            paidRadioGroup.setVisibility(View.INVISIBLE);
                            lastRadioGroup.setVisibility(View.INVISIBLE);
                            ammountId = 0;
                        });

                        paidProduct = new RadioButton(ProductActivity.this);
                        paidProduct.setLayoutParams(freeProductParams);
                        paidProduct.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        paidProduct.setButtonDrawable(R.drawable.custom_radiobutton);
                        paidProduct.setScaleX(0.8f);
                        paidProduct.setScaleY(0.8f);
                        paidProduct.setTextColor(Color.parseColor("#79869a"));
                        paidProduct.setText(getResources().getString(R.string.paid_account_dropdown));
                        paidProduct.setOnClickListener(view -> {
                            paidRadioGroup.setVisibility(View.VISIBLE);
                            lastRadioGroup.setVisibility(View.VISIBLE);
                        });

                        // When the saved plan is already "2GB", the free choice is removed and
                        // disabled and paid is pre-checked, so only paid options can be picked.
                        if (preferences.getString("selected_package_space", "").equals("2GB"))
                        {
                            freeProduct.setVisibility(View.GONE);
                            freeProduct.setEnabled(false);
                            paidProduct.setChecked(true);
                        }
                        else
                        {
                            freeProduct.setVisibility(View.VISIBLE);
                            freeProduct.setEnabled(true);
                        }

                        // The same LayoutParams object is given to several views here. Each view
                        // keeps a reference to it, so they share the same margins and gravity.
                        radioGroup.setLayoutParams(freeProductParams);
                        radioGroup.addView(freeProduct);
                        radioGroup.addView(paidProduct);

                        paidRadioGroup.setLayoutParams(freeProductParams);
                        paidRadioGroup.setVisibility(View.INVISIBLE);

                        linearLayout.addView(paidRadioGroup);

                        // Option buttons are added to paidRadioGroup before lastRadioGroup exists.
                        // The cycle row is created next and placed below them.
                        showTypes();
                        showRadioButton();
                        // The billing cycle row goes under the options.
                        linearLayout.addView(lastRadioGroup);

                        TextView textView = new TextView(ProductActivity.this);
                        LinearLayout.LayoutParams jccRedirectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        jccRedirectParams.gravity = Gravity.START;
                        jccRedirectParams.topMargin = 10;
                        jccRedirectParams.leftMargin = 30;
                        textView.setLayoutParams(jccRedirectParams);
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        textView.setTextSize(14);
                        textView.setTextColor(Color.parseColor("#0878BC"));
                        textView.setText(getResources().getString(R.string.redirect_jcc_info));
                        linearLayout.addView(textView);

                        replace = dialog.findViewById(R.id.sim_card_dialog_replace);
                        replace.setText(getResources().getString(R.string.change_plan));
                        replace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        // Confirms with the list entries at ammountId. The option name goes in as
                        // addProduct's fourth argument, which is sent as the "ammount_id" form
                        // field.
                        replace.setOnClickListener(view -> {
                            addProduct(serviceId, configId.get(ammountId), type, options.get(ammountId));
                        });

                        dialog.show();
                        // Called after show so that the option and cycle groups become visible as
                        // if paid had been tapped.
                        paidProduct.performClick();
                        break;

                    // Asks for confirmation, then posts client_id and service_id to the
                    // cancel-auto-renewals endpoint. The response is only logged, and the activity
                    // restarts so that getProductDetails reloads the renewal state.
                    case R.id.menu_cancel_auto_renewals:
                        dialog = new Dialog(ProductActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        if (dialog.getWindow() != null)
                        {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        dialog.setContentView(R.layout.warning_dialog);
                        dialog.setCancelable(true);

                        dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                        dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        dialogTitle.setText(getResources().getString(R.string.cancel_auto_renewals_text));

                        Button button_no = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
                        button_no.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        button_no.setBackgroundColor(Color.parseColor("#21a9e1"));
                        button_no.setText(getResources().getString(R.string.cancel));
                        button_no.setOnClickListener(view -> {
                            dialog.dismiss();
                        });

                        Button button_yes = dialog.findViewById(R.id.sim_card_dialog_pay_order);
                        button_yes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        button_yes.setBackgroundColor(Color.parseColor("#ef4444"));
                        button_yes.setText(getResources().getString(R.string.yes));
                        button_yes.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                new AsyncTask<Void, Void, Void>()
                                {
                                    @Override
                                    protected Void doInBackground(Void... voids)
                                    {
                                        try
                                        {
                                            JsonParser jsonParser = new JsonParser();
                                            String[] strArray_2 = { "client_id", "service_id" };
                                            String[] strArray_3 = { clientId, serviceId };
                                            jsonParser.request(strArray_2, strArray_3);
                                            String response = jsonParser.makeHttpRequest(CANCEL_AUTO_RENEWALS);
                                            System.out.println("Cancel Auto Renewals: " + response);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid)
                                    {
                                        if (dialog.isShowing())
                                        {
                                            dialog.dismiss();
                                        }
                                        // Restarting with the same username and an empty action
                                        // rebuilds this screen from scratch, which is how the
                                        // table shows the updated data.
                                        Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
                                        intent.putExtra("username", username);
                                        intent.putExtra("action", "");
                                        finish();
                                        startActivity(intent);
                                        super.onPostExecute(aVoid);
                                    }
                                }.execute();
                            }
                        });
                        dialog.show();
                        break;

                    // Forwards cameraSize to the disk usage screen, the same way the top-menu
                    // capacity item does.
                    case R.id.menu_disk_usage:
                        drawerLayout.closeDrawer(navigationView);
                        Intent disk_usage = new Intent(ProductActivity.this, Account.class);
                        disk_usage.putExtra("camera_size", cameraSize);
                        startActivity(disk_usage);
                        break;

                    case R.id.menu_settings:
                        drawerLayout.closeDrawer(navigationView);
                        Intent settings = new Intent(ProductActivity.this, SettingsActivity.class);
                        settings.putExtra("camera_size", cameraSize);
                        startActivity(settings);
                        break;

                    case R.id.menu_exit:
                        drawerLayout.closeDrawer(navigationView);
                        finish();
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
                        break;

                    // The "cancelable" type lets the SIM card name dialog be dismissed with its
                    // cancel button or the back key.
                    case R.id.menu_name_sim_card:
                        drawerLayout.closeDrawer(navigationView);
                        showInputTypeDialog("cancelable");
                        break;

                    // Opens the file picker for one image. The "result" value matches the task
                    // name that onResume looks for in tasks.txt.
                    case R.id.menu_change_profile_picture:
                        drawerLayout.closeDrawer(navigationView);
                        Intent profilePhoto = new Intent(ProductActivity.this, FilePickerActivity.class);
                        profilePhoto.putExtra("type", "images");
                        profilePhoto.putExtra("action", "selectOne");
                        profilePhoto.putExtra("result", "changeProfilePicture");
                        startActivity(profilePhoto);
                        break;
                }
                return false;
            }
        });
        // The menu items are kept so the auto-renewal entry can be shown later once
        // getProductDetails finds renewal turned on. The exit entry is relabelled and given a back
        // icon.
        Menu navigationMenu = navigationView.getMenu();
        navChangePlan = navigationMenu.findItem(R.id.menu_change_plan);
        navCancelAutoRenewals = navigationMenu.findItem(R.id.menu_cancel_auto_renewals);
        MenuItem exitItem = navigationMenu.findItem(R.id.menu_exit);
        exitItem.setTitle(getResources().getString(R.string.back_button));
        exitItem.setIcon(R.drawable.back_button);
        drawerLayout.setDrawerElevation(2);
        navMenuButton = findViewById(R.id.activity_product_compat_menu_button);
        navMenuButton.setOnClickListener(view -> {
            drawerLayout.openDrawer(navigationView);
        });
        // The header views come from the first header view that NavigationView inflates, not from
        // the activity layout, so they are looked up through it.
        View navigationHeader = navigationView.getHeaderView(0);
        RelativeLayout navRelativeLayout = navigationHeader.findViewById(R.id.activity_main_navigation_relative_layout);
        navProfile = navRelativeLayout.findViewById(R.id.activity_main_navigation_drawer_profile);
        navUsername = navRelativeLayout.findViewById(R.id.activity_main_navigation_drawer_username_text_view);
        navUsername.setText(String.format(getResources().getString(R.string.space_username), firstName, lastName+"\n"+username));

        // The saved photo is shown only if its path is stored and the file still exists. Only in
        // that case does tapping it open ImageActivity.
        SharedPreferences picture = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
        picturePath = picture.getString("picture", null);

        if (picturePath != null && new File(picturePath).exists())
        {
            Picasso.with(ProductActivity.this).load(new File(picturePath)).transform(new CircleTransform()).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(navProfile);
            navProfile.setOnClickListener(view -> {
                Intent image = new Intent(ProductActivity.this, ImageActivity.class);
                image.putExtra("profile_picture_path", picturePath);
                startActivity(image);
                overridePendingTransition(0, 0);
            });
        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

        navProgressBar = navRelativeLayout.findViewById(R.id.activity_main_navigation_progress_bar);
        // The bar's maximum is the package space and its progress is the used space truncated to
        // an int. A non-integer package space makes parseInt throw here.
        navProgressBar.setMax(Integer.parseInt(unit_package_space));
        navProgressBar.setProgress((int) navTotalSize);

        // A restart without extras leaves username and action at their empty defaults.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            username = extras.getString("username", "");
            action = extras.getString("action", "");
        }

        snackbar = findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        snackbarIcon = findViewById(R.id.snackbar_icon);

        // The snackbar is raised above the other children so that it slides over the table and the
        // WebView.
        snackbar.bringToFront();

        // The lists are created before getProducts starts, because its background step appends to
        // them.
        options = new ArrayList<>();
        configId = new ArrayList<>();
        monthly = new ArrayList<>();
        annually = new ArrayList<>();
        getProducts();

        toolbar = findViewById(R.id.main_basic_title);
        menu = findViewById(R.id.menu);
        menu.bringToFront();

        // Target of the payment form that decryptSignature posts.
        strUrl = "https://jccpg.jccsecure.com/EcomPayment/RedirectAuthLink";
        webView = findViewById(R.id.activity_product_web_view);
        // JavaScript has to be on because onPageFinished reads the callback page's body with
        // evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getPath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        mobDriveProducts = findViewById(R.id.mob_drive_products);
        purchasedSpaceTextView = findViewById(R.id.mob_drive_purchased_space);
        purchasedSpaceTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        reccuringAmmountTextView = findViewById(R.id.mob_drive_reccuring_ammount);
        reccuringAmmountTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        billingCycleTextView = findViewById(R.id.mob_drive_billing_cycle);
        billingCycleTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        nextDueDateTextView = findViewById(R.id.mob_drive_next_due_date);
        nextDueDateTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paymentMethodTextView = findViewById(R.id.mob_drive_payment_method);
        paymentMethodTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        autoRenewalsTextView = findViewById(R.id.mob_drive_auto_renewals);
        autoRenewalsTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        simCardTextView = findViewById(R.id.mob_drive_card_sim);
        simCardTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Same dialog build as the drawer's change-plan item; keep both copies in step when
        // changing either.
        changeMobDrivePlan = findViewById(R.id.activity_product_change_plan);
        changeMobDrivePlan.setOnClickListener(view -> {

            paidRadioGroup = new RadioGroup(ProductActivity.this);
            paidRadioGroup.setOrientation(RadioGroup.VERTICAL);
            dialog = new Dialog(ProductActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setContentView(R.layout.sim_card_dialog);
            dialog.setCancelable(true);

            dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
            dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dialogTitle.setText(getResources().getString(R.string.choose_product_string));

            linearLayout = dialog.findViewById(R.id.sim_card_dialog_linear_layout);
            radioGroup = dialog.findViewById(R.id.sim_card_dialog_radio_group);
            radioGroup.setOrientation(RadioGroup.HORIZONTAL);

            freeProduct = new RadioButton(ProductActivity.this);
            LinearLayout.LayoutParams freeProductParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            freeProductParams.gravity = Gravity.START;
            freeProductParams.topMargin = 5;
            freeProductParams.leftMargin = 30;
            freeProduct.setLayoutParams(freeProductParams);
            freeProduct.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            freeProduct.setButtonDrawable(R.drawable.custom_radiobutton);
            freeProduct.setScaleX(0.8f);
            freeProduct.setScaleY(0.8f);
            freeProduct.setTextColor(Color.parseColor("#79869a"));
            freeProduct.setText(getResources().getString(R.string.free_account_dropdown));
            freeProduct.setOnClickListener(view2 -> {
                space = "2GB";
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("selected_package_space", space);
                editor.commit();
                paidRadioGroup.setVisibility(View.INVISIBLE);
                lastRadioGroup.setVisibility(View.INVISIBLE);
                ammountId = 0;
            });

            paidProduct = new RadioButton(ProductActivity.this);
            paidProduct.setLayoutParams(freeProductParams);
            paidProduct.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            paidProduct.setButtonDrawable(R.drawable.custom_radiobutton);
            paidProduct.setScaleX(0.8f);
            paidProduct.setScaleY(0.8f);
            paidProduct.setTextColor(Color.parseColor("#79869a"));
            paidProduct.setText(getResources().getString(R.string.paid_account_dropdown));
            paidProduct.setOnClickListener(view2 -> {
                paidRadioGroup.setVisibility(View.VISIBLE);
                lastRadioGroup.setVisibility(View.VISIBLE);
            });

            if (preferences.getString("selected_package_space", "").equals("2GB"))
            {
                freeProduct.setVisibility(View.GONE);
                freeProduct.setEnabled(false);
                paidProduct.setChecked(true);
            }
            else
            {
                freeProduct.setVisibility(View.VISIBLE);
                freeProduct.setEnabled(true);
            }

            radioGroup.setLayoutParams(freeProductParams);
            radioGroup.addView(freeProduct);
            radioGroup.addView(paidProduct);

            paidRadioGroup.setLayoutParams(freeProductParams);
            paidRadioGroup.setVisibility(View.INVISIBLE);

            linearLayout.addView(paidRadioGroup);

            showTypes();
            showRadioButton();
            // The billing cycle row goes under the options.
            linearLayout.addView(lastRadioGroup);

            TextView textView = new TextView(ProductActivity.this);
            LinearLayout.LayoutParams jccRedirectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            jccRedirectParams.gravity = Gravity.START;
            jccRedirectParams.topMargin = 10;
            jccRedirectParams.leftMargin = 30;
            textView.setLayoutParams(jccRedirectParams);
            textView.setGravity(Gravity.CENTER);
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            textView.setTextSize(14);
            textView.setTextColor(Color.parseColor("#0878BC"));
            textView.setText(getResources().getString(R.string.redirect_jcc_info));
            linearLayout.addView(textView);

            replace = dialog.findViewById(R.id.sim_card_dialog_replace);
            replace.setText(getResources().getString(R.string.change_plan));
            replace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            replace.setOnClickListener(view2 -> {
                addProduct(serviceId, configId.get(ammountId), type, options.get(ammountId));
            });

            dialog.show();
            paidProduct.performClick();
        });

        // Auto-renewal cancellation stays hidden and disabled until getProductDetails sees the
        // "Auto-renewals" field set to "on".
        cancelAutoRenewals = findViewById(R.id.activity_product_cancel_auto_renew);
        cancelAutoRenewals.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        cancelAutoRenewals.setEnabled(false);
        cancelAutoRenewals.setVisibility(View.INVISIBLE);
        navCancelAutoRenewals.setVisible(false);

        changeBandwidth = findViewById(R.id.activity_product_change_bandwidth);

        settings_button = findViewById(R.id.menu_settings);
        settings_button.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The menu is slid up first, if it is shown, so it is not left open when the user comes
        // back from settings.
        settings_button.setOnClickListener(view -> {
            if (menuId == 1)
            {
                ObjectAnimator obj = ObjectAnimator.ofFloat(menu, "y", 0, -(menu.getHeight()));
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();
                menuId = 0;
            }
            Intent settings = new Intent(ProductActivity.this, SettingsActivity.class);
            startActivity(settings);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });

        aboutUs = findViewById(R.id.menu_about_us);
        aboutUs.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        aboutUs.setOnClickListener(view -> {
            if (menuId == 1)
            {
                ObjectAnimator obj = ObjectAnimator.ofFloat(menu, "y", 0, -(menu.getHeight()));
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();
                menuId = 0;
            }
            showSnackbar(R.drawable.loading_icon, getResources().getString(R.string.snackbar_message_info));
        });

        capacity = findViewById(R.id.menu_disk_usage);
        capacity.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Unlike the other menu items, this one does not slide the menu up or change menuId before
        // opening the disk usage screen.
        capacity.setOnClickListener(view -> {
            Intent disk_usage = new Intent(ProductActivity.this, Account.class);
            disk_usage.putExtra("camera_size", cameraSize);
            startActivity(disk_usage);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });

        exit = findViewById(R.id.menu_exit);
        exit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        exit.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });

        menuButton = findViewById(R.id.main_basic_menu);
        // Toggles the drop-down menu. It slides from above the screen to just below the toolbar
        // when opening and back when closing, and menuId tracks which way the next tap goes.
        menuButton.setOnClickListener(view -> {
            menu.setVisibility(View.VISIBLE);
            if (menuId == 0)
            {
                ObjectAnimator obj = ObjectAnimator.ofFloat(menu, "y", -(menu.getHeight()), toolbar.getHeight());
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();
                menuId = 1;
            }
            else if (menuId == 1)
            {
                ObjectAnimator obj = ObjectAnimator.ofFloat(menu, "y", toolbar.getHeight(), -(menu.getHeight()));
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();
                menuId = 0;
            }
        });

        indicatorView = findViewById(R.id.activity_product_indicator_view);

        // The overlay and its typewriter label stay hidden until decryptSignature shows them while
        // the payment page loads.
        jccLayout = findViewById(R.id.activity_product_jcc_redirect_layout);
        jccLabel = findViewById(R.id.activity_product_jcc_redirect_label);
        jccLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        jccLabel.setShadowLayer(2, 0, 0, Color.BLACK);

        jccLayout.setVisibility(View.INVISIBLE);

        // Runs after every view it updates has been looked up, because its onPostExecute writes to
        // them.
        getProductDetails();
    }

    /**
     * Replaces five XML entities in one pass each, in array order. For example "&amp;lt;" becomes
     * "&lt;" and stays that way, because the "&lt;" pass has already run when "&amp;" is turned
     * into "&".
     */
    public String handleEscapeCharacter(String text)
    {
        String escaped[] = { "&gt;", "&lt;", "&amp;", "&quot;", "&apos;" }; /* Escapes */
        String unescaped[] = { ">", "<", "&", "\"\"", "'" }; /* Replacements */

        for(int i = 0; i < escaped.length; i++)
        {
            text = text.replace(escaped[i], unescaped[i]);
        }

        return text;
    }

    /**
     * Fetches a payment signature for the current invoice and posts the payment form into the
     * WebView. The action parameter shadows the field of the same name in every inner class here.
     * addProduct, the only caller, passes an empty string.
     */
    public void decryptSignature(String action)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                // Slides the please-wait snackbar from addProduct back up above the screen before
                // the payment overlay appears.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(snackbar, "y", -(snackbar.getHeight()));
                objectAnimator.setDuration(400);
                objectAnimator.setInterpolator(new LinearInterpolator());
                objectAnimator.start();

                // The saved cycle price is the fallback amount if the signature call fails to
                // return "ammount".
                ammount = preferences.getString("price", "");

                webView.setBackgroundColor(ContextCompat.getColor(ProductActivity.this, R.color.colorPrimary));
                jccLayout.setVisibility(View.VISIBLE);
                jccLabel.bringToFront();
                jccLabel.setCharacterDelay(50);
                jccLabel.animateText(getResources().getString(R.string.jcc_redirect_label));
                webView.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    // Posts the invoice id, strPrice under the name "ammount", and the client id.
                    // On any failure the error is logged through ACRA, and decryptedPassword and
                    // ammount keep their previous values.
                    JsonParser jsonParser = new JsonParser();
                    String[] strArray_2 = { "invoice_id", "ammount", "client_id" };
                    String[] strArray_3 = { invoiceId, strPrice, clientId };
                    jsonParser.request(strArray_2, strArray_3);
                    String json = jsonParser.makeHttpRequest(DECRYPT);
                    JSONObject jsonObject = new JSONObject(json);
                    decryptedPassword = jsonObject.getString("signature");
                    ammount = jsonObject.getString("ammount");

                    ACRA.log.v("RESPONSE: ", " " + decryptedPassword);
                }
                catch (Exception e)
                {
                    ACRA.log.v("Error: ", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // Re-enables the confirm button that addProduct disabled, if the plan dialog was
                // built.
                if (replace != null)
                {
                    replace.setEnabled(true);
                }
                // UTF-8 is a charset every Java platform supports, so the
                // UnsupportedEncodingException branch is not expected to run. The order id is sent
                // as client id and invoice id joined by "/".
                try
                {
                    /* Perform POST request */
                    postData = "Version=" + URLEncoder.encode("1.0.0", "UTF-8") + "&" + "MerID="
                            + URLEncoder.encode("YOUR_MERCHANT_ID", "UTF-8") + "&" + "AcqID="
                            + URLEncoder.encode("YOUR_ACQUIRER_ID", "UTF-8") + "&" + "MerRespURL="
                            + URLEncoder.encode("https://vendor.example/modules/gateways/callback/gatewaymodule.php", "UTF-8") + "&" + "PurchaseAmt="
                            + URLEncoder.encode(ammount, "UTF-8") + "&" + "PurchaseCurrency="
                            + URLEncoder.encode("978", "UTF-8") + "&" + "PurchaseCurrencyExponent="
                            + URLEncoder.encode("2", "UTF-8") + "&" + "OrderID="
                            + URLEncoder.encode(( clientId+"/"+ invoiceId ), "UTF-8") + "&" + "CaptureFlag="
                            + URLEncoder.encode("A", "UTF-8") + "&" + "Signature="
                            + URLEncoder.encode(decryptedPassword, "UTF-8") + "&" + "SignatureMethod="
                            + URLEncoder.encode("SHA1", "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // Sends the form as a POST from inside the WebView, so the gateway's pages and
                // redirects all load there.
                webView.postUrl(strUrl, postData.getBytes());

                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(final WebView view, final String url)
                    {
                        // Every finished page, including the first gateway page, sets isJcc and
                        // hides the loading overlay. Only the callback URL below leads to a
                        // result.
                        isJcc = true;
                        view.setBackgroundColor(ContextCompat.getColor(ProductActivity.this, R.color.white));
                        jccLayout.setVisibility(View.INVISIBLE);
                        super.onPageFinished(view, url);

                        Log.v("POST_DATA: ", postData);
                        Log.v("URL: ", view.getUrl());
                        // Only the merchant callback page decides the outcome. Its rendered body
                        // is read back as a JSON-quoted string.
                        if (url.equals("https://vendor.example/modules/gateways/callback/gatewaymodule.php"))
                        {
                            view.evaluateJavascript("(function(){return window.document.body.outerHTML})()", html -> {
                                System.out.println("JCC Response: " + html);

                                // A body containing "Success" marks the account as paid: in
                                // preferences, through CloudOption with status "1", and through
                                // UserDetails for this client. Integer.parseInt needs clientId to
                                // be numeric.
                                if (html.contains("Success"))
                                {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("selected_package_space", space);
                                    editor.putString("account", "paid");
                                    editor.commit();

                                    CloudOption cloudOption = new CloudOption();
                                    cloudOption.execute("updateAccountStatus", preferences.getString("cloud_user_id", ""), "1");
                                    new UserDetails(ProductActivity.this).updateUserDetails("clientId", Integer.parseInt(clientId), "SET paidAccount=1");

                                    // The "bandwidth" action also posts the username with action 0
                                    // to the cloud download endpoint. The call runs inside this
                                    // callback, and its response is only logged.
                                    if (action.equals("bandwidth"))
                                    {
                                        try
                                        {
                                            JsonParser jsonParser = new JsonParser();
                                            String[] strArray_2 = { "username", "action" };
                                            String[] strArray_3 = { URLEncoder.encode(username, "UTF-8"), String.valueOf(0) };
                                            jsonParser.request(strArray_2, strArray_3);
                                            String response = jsonParser.makeHttpRequest(DISABLE_CLOUD_DOWNLOAD);
                                            System.out.println("Enable Cloud Download: " + response);
                                        }
                                        catch (UnsupportedEncodingException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            // The timer starts on the callback page whether or not the body
                            // contained "Success", and it acts once 1.5 seconds have passed. The 1
                            // ms tick interval has no effect because onTick is empty.
                            new CountDownTimer(1500, 1)
                            {
                                @Override
                                public void onTick(long millisUntilFinished)
                                {

                                }

                                @Override
                                public void onFinish()
                                {
                                    // With action "bandwidth" the app returns to Login. Any other
                                    // action saves "card_name" and "refresh_space" as true and
                                    // restarts this screen without an action extra.
                                    if (action.equals("bandwidth"))
                                    {
                                        Intent intent = new Intent(ProductActivity.this, Login.class);
                                        finish();
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        isJcc = false;
                                        requestSimCardName = true;
                                        SharedPreferences.Editor name = preferences.edit();
                                        name.putBoolean("card_name", requestSimCardName);
                                        name.putBoolean("refresh_space", true);
                                        name.commit();
                                        Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
                                        intent.putExtra("username", username);
                                        finish();
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.animation1, R.anim.animation);
                                    }
                                }
                            }.start();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Places a plan change order, then either pays for it through decryptSignature or records the
     * account as free. The serviceId, configId, type and ammount parameters shadow the fields and
     * list of the same names, so the body sends these arguments. The fourth argument is the option
     * name and is sent as "ammount_id".
     */
    public void addProduct(final String serviceId, final String configId, final String type, final String ammount)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // The plan dialog closes as soon as the request starts. The snackbar then shows a
                // please-wait message below the toolbar.
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                replace.setEnabled(false);
                snackbarIcon.setImageResource(R.drawable.loading_icon);
                snackbarText.setText(getResources().getString(R.string.please_wait));
                snackbar.setVisibility(View.VISIBLE);
                ObjectAnimator obj = ObjectAnimator.ofFloat(snackbar, "y", -(snackbar.getHeight()), toolbar.getHeight());
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // Group id "7" sends "configoptions" as the agent type; any other group id sends
                // "product".
                String agent = "";
                if (groupId.equals("7"))
                {
                    agent = "configoptions";
                }
                else
                {
                    agent = "product";
                }
                try
                {
                    /* Start of HTTP POST Request */
                    url = new URL("https://cloud.vendor.example/add_product_from_app.php");
                    // Every hand-built request follows the same pattern: a 60 second connect
                    // timeout, multipart fields written with writeBytes, then the response read
                    // line by line and parsed as JSON. writeBytes keeps only the low byte of each
                    // char, so values must be plain ASCII.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(60000);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"service_id\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(serviceId);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"payment_method\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes("gatewaymodule");
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"config_id\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(configId);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"type\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(type);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"ammount_id\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(ammount);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"agent_type\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(agent);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"pid\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(productId);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    dataOutputStream.flush();

                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";

                    while((line = reader.readLine())!=null)
                    {
                        stringBuilder.append(line);
                    }

                    String json = stringBuilder.toString();
                    System.out.println("Upgrade Product: "+json);
                    JSONObject jsonObject = new JSONObject(json);
                    // A "result" of "error" clears invoiceId and keeps the server message for the
                    // error dialog. A reply without a "result" key throws, so the outer catch
                    // leaves invoiceId unchanged.
                    if (jsonObject.getString("result").equals("error"))
                    {
                        invoiceId = "";
                        result = jsonObject.getString("result");
                        message = jsonObject.getString("message");
                    }
                    else
                    {

                        try
                        {
                            // The invoice details are saved only for a real invoice id. The saved
                            // original value, new value and total feed the text of the
                            // cancel-previous-order warning.
                            invoiceId = jsonObject.getString("invoiceid");
                            orderId = jsonObject.getString("orderid");

                            if (!invoiceId.equals("0") && !invoiceId.equals(""))
                            {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("last_invoice", invoiceId);
                                editor.putString("last_order", orderId);
                                editor.putString("originalvalue1", jsonObject.getString("originalvalue1"));
                                editor.putString("newvalue1", jsonObject.getString("newvalue1"));
                                editor.putString("total", jsonObject.getString("total"));
                                editor.commit();
                            }
                        }
                        catch (JSONException e)
                        {
                            // A success reply missing any of these keys is treated as the agent
                            // case. This shows a message instead of the payment or free path.
                            isAgent = true;
                            System.out.println("***JSON EXCEPTION***\n" + e.toString());
                        }
                    }
                    dataOutputStream.close();
                }
                catch (Exception e)
                {
                    ACRA.log.v("Error: ", e.toString());
                }

                // Payment runs only with an invoice id other than "" or "0" and a price other than
                // "0.00". strPrice is "" on the first pass, so a new invoice always gets here.
                if (!invoiceId.equals("0") && !invoiceId.equals("") && !strPrice.equals("0.00"))
                {
                    // Reads the invoice's credit and total. The total replaces strPrice, which
                    // decides both the onPostExecute branch and the amount sent to the signature
                    // endpoint.
                    try
                    {
                        /* Get Invoice Credit*/
                        /* Start of HTTP POST Request */
                        url = new URL("https://cloud.vendor.example/get_invoice.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");

                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"invoice_id\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(invoiceId);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = "";

                        while ((line = reader.readLine()) != null)
                        {
                            stringBuilder.append(line);
                        }

                        String json = stringBuilder.toString();
                        JSONObject jsonObject = new JSONObject(json);
                        credit = jsonObject.getString("credit");
                        strPrice = jsonObject.getString("total");
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", " " + json);
                    }
                    catch (Exception e)
                    {
                        ACRA.log.v("Error: ", e.toString());
                    }

                    // Posts the order id to the add-payment endpoint. The response is only logged.
                    try
                    {
                        /* Add Payment*/
                        /* Start of HTTP POST Request */
                        url = new URL("https://cloud.vendor.example/add_payment.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");

                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"order_id\""+ lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(orderId);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = "";

                        while((line = reader.readLine())!=null)
                        {
                            stringBuilder.append(line);
                        }

                        String json = stringBuilder.toString();
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", " "+json);
                    }
                    catch (Exception e)
                    {
                        ACRA.log.v("Error: ", e.toString());
                    }
                }
                else
                {
                    // Reached whenever no payable invoice came back, including error and agent
                    // replies. The account status is set to "0" through CloudOption and
                    // UserDetails.
                    try
                    {
                        CloudOption cloudOption = new CloudOption();
                        cloudOption.execute("updateAccountStatus", preferences.getString("cloud_user_id", ""), "0");
                        new UserDetails(ProductActivity.this).updateUserDetails("clientId", Integer.parseInt(clientId), "SET paidAccount=0");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // The same test as in doInBackground, now using any total read from the invoice.
                // For example, a total of "0.00" skips the payment page and falls through to the
                // branches below.
                if (!invoiceId.equals("0") && !invoiceId.equals("") && !strPrice.equals("0.00"))
                {
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    decryptSignature("");
                }
                else if (result.equals("error"))
                {
                    // Builds the error dialog. The saved order values are used only when an
                    // earlier order stored "originalvalue1". Otherwise the server message is shown
                    // alone.
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    ObjectAnimator obj = ObjectAnimator.ofFloat(snackbar, "y", -(snackbar.getHeight()));
                    obj.setDuration(400);
                    obj.setInterpolator(new LinearInterpolator());
                    obj.start();

                    dialog = new Dialog(ProductActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    if (dialog.getWindow() != null)
                    {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    dialog.setContentView(R.layout.warning_dialog);
                    dialog.setCancelable(true);

                    dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                    dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    if(!preferences.getString("originalvalue1", "").equals(""))
                    {
                        dialogTitle.setText(String.format(getResources().getString(R.string.cancel_previous_order_warning), message, preferences.getString("originalvalue1", ""), preferences.getString("newvalue1", ""), preferences.getString("total", "")));
                    }
                    else
                    {
                        dialogTitle.setText(message);
                    }

                    Button button_no = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
                    button_no.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // This layout button cancels the pending order. It dismisses the dialog, then
                    // looks up the client's orders with status "Pending" and cancels one by order
                    // id and username.
                    button_no.setOnClickListener(view -> {
                        dialog.dismiss();
                        String orderId = "";

                        JsonParser jsonParser = new JsonParser();
                        String[] strArray_2 = { "client_id", "status" };
                        String[] strArray_3 = { clientId, "Pending" };
                        jsonParser.request(strArray_2, strArray_3);
                        String result = jsonParser.makeHttpRequest(GET_INVOICES);
                        System.out.println("Get Unpaid Orders: " + result);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(result);
                            int totalResults = jsonObject.getInt("totalresults");
                            if (totalResults != 0)
                            {
                                JSONArray jsonArray = jsonObject.getJSONObject("orders").getJSONArray("order");

                                // The last order in the list with payment status "Unpaid" wins.
                                // For example, orders with ids 5 (Unpaid), 6 (Paid) and 9 (Unpaid)
                                // give 9. If none match, an empty order id is posted.
                                for(int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    if(json.getString("paymentstatus").equals("Unpaid"))
                                    {
                                        orderId = json.getString("id");
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            /* Cancel Order*/
                            /* Start of HTTP POST Request */
                            url = new URL("https://cloud.vendor.example/cancel_order.php");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(60000);
                            connection.setRequestMethod("POST");

                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"order_id\""+ lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(orderId);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"username\""+ lineEnd);
                            dataOutputStream.writeBytes(lineEnd);
                            dataOutputStream.writeBytes(username);
                            dataOutputStream.writeBytes(lineEnd);

                            Log.v("Order id: ", preferences.getString("last_order", ""));
                            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            dataOutputStream.flush();

                            InputStream inputStream = connection.getInputStream();
                            StringBuilder stringBuilder = new StringBuilder();
                            int ch;

                            while( ( ch = inputStream.read() ) != -1 )
                            {
                                stringBuilder.append( (char) ch );
                            }

                            String json = stringBuilder.toString();
                            dataOutputStream.close();
                            ACRA.log.v("RESPONSE: ", " " + json);
                        }
                        catch (Exception e)
                        {
                            ACRA.log.v("Error: ", e.toString());
                        }

                    });

                    // The second button is hidden, so the only actions left are cancelling the
                    // order or dismissing the dialog.
                    Button button_yes = dialog.findViewById(R.id.sim_card_dialog_pay_order);
                    button_yes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    button_yes.setVisibility(View.INVISIBLE);
                    button_yes.setOnClickListener(view -> {
                        dialog.dismiss();
                    });
                    dialog.show();
                }
                else
                {
                    // The agent case only shows a message. The saved plan and account type stay as
                    // they were.
                    if (isAgent)
                    {
                        if (dialog.isShowing())
                        {
                            dialog.dismiss();
                        }
                        showSnackbar(R.drawable.loading_icon, getResources().getString(R.string.agent_type_label));
                    }
                    else
                    {
                        // Success without payment saves the chosen space and marks the account
                        // free, then restarts this screen. The snackbar started just before is
                        // shown only briefly because finish follows right after.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("selected_package_space", space);
                        editor.putString("account", "free");
                        editor.commit();

                        if (dialog.isShowing())
                        {
                            dialog.dismiss();
                        }

                        showSnackbar(R.drawable.loading_icon, getResources().getString(R.string.successful_update));

                        Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
                        intent.putExtra("username", username);
                        finish();
                        startActivity(intent);
                    }
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Creates a fresh billing cycle row with monthly and annual buttons, both hidden until onClick
     * shows them. It replaces lastRadioGroup each time a plan dialog is built, so the free and
     * paid listeners act on the newest row.
     */
    public void showRadioButton()
    {
        lastRadioGroup = new RadioGroup(ProductActivity.this);
        lastRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
        lastRadioGroup.setVisibility(View.VISIBLE);
        monthlyRadio = new RadioButton(ProductActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 20;
        params.leftMargin = 30;
        monthlyRadio.setScaleX(0.8f);
        monthlyRadio.setScaleY(0.8f);
        monthlyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
        monthlyRadio.setTextColor(Color.parseColor("#79869a"));
        monthlyRadio.setVisibility(View.INVISIBLE);

        annuallyRadio = new RadioButton(ProductActivity.this);
        annuallyRadio.setScaleX(0.8f);
        annuallyRadio.setScaleY(0.8f);
        annuallyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
        annuallyRadio.setTextColor(Color.parseColor("#79869a"));
        annuallyRadio.setVisibility(View.INVISIBLE);

        lastRadioGroup.addView(monthlyRadio);
        lastRadioGroup.addView(annuallyRadio);

        lastRadioGroup.setLayoutParams(params);
    }
    /**
     * Adds one radio button per plan option to paidRadioGroup, skipping index 0 and hiding the
     * current plan. The label shows the option name, its price for the saved cycle and the cycle
     * name. If the saved type is neither "monthly" nor "annually", buttons are added with no
     * label.
     */
    public void showTypes()
    {
        // The default "monthly" applies only when the key is missing. A stored empty string skips
        // the whole loop.
        type = preferences.getString("type", "monthly");
        if (!type.equals(""))
        {
            for(int i = 0; i < options.size(); i++)
            {
                // Index 0 is left out because the free choice covers it. For example, with options
                // "2GB", "50GB" and "100GB" and saved plan "50GB", only the "100GB" button is
                // visible.
                if (i != 0)
                {
                    RadioButton button = new RadioButton(ProductActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                    params.topMargin = 20;
                    params.leftMargin = 20;
                    button.setPadding(0, 30, 0, 30);
                    button.setLayoutParams(params);
                    button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                    button.setBackgroundResource(R.drawable.account_fields_background);
                    button.setButtonDrawable(R.drawable.custom_radiobutton);
                    button.setScaleX(0.8f);
                    button.setScaleY(0.8f);
                    button.setTextSize(15);
                    button.setTextColor(Color.parseColor("#79869a"));
                    if (type.equals("monthly"))
                    {
                        if (preferences.getString("selected_package_space", "2GB").equals(options.get(i)))
                        {
                            button.setVisibility(View.GONE);
                        }
                        else
                        {
                            button.setText(String.format(getResources().getString(R.string.retail_product_label), options.get(i), monthly.get(i), type));
                        }
                    }
                    else if (type.equals("annually"))
                    {
                        if (preferences.getString("selected_package_space", "2GB").equals(options.get(i)))
                        {
                            button.setVisibility(View.GONE);
                        }
                        else
                        {
                            button.setText(String.format(getResources().getString(R.string.retail_product_label), options.get(i), annually.get(i), type));
                        }
                    }
                    // The view id is the list index and the tag is the option name. onClick relies
                    // on both to read the parallel lists.
                    button.setId(i);
                    button.setTag(options.get(i));
                    button.setOnClickListener(this);

                    paidRadioGroup.addView(button);
                }
            }
        }
    }

    /**
     * Runs when a plan option button is tapped. It records the index and name, shows the cycle
     * buttons tagged with that option's monthly and annual prices, and hides and disables the one
     * that does not match the saved type. If the type preference is missing, both stay visible and
     * enabled.
     */
    @Override
    public void onClick(View view)
    {

        ammountId = view.getId();
        space = view.getTag().toString();
        // The default here is "" while showTypes defaults to "monthly", so a missing preference is
        // treated differently in the two places.
        type = preferences.getString("type", "");
        monthlyRadio.setVisibility(View.VISIBLE);
        annuallyRadio.setVisibility(View.VISIBLE);

        monthlyRadio.setTag(monthly.get(view.getId()));
        annuallyRadio.setTag(annually.get(view.getId()));

        if (type.equals("monthly"))
        {
            annuallyRadio.setEnabled(false);
            annuallyRadio.setVisibility(View.INVISIBLE);
        }
        else if (type.equals("annually"))
        {
            monthlyRadio.setEnabled(false);
            monthlyRadio.setVisibility(View.INVISIBLE);
        }
        // Listeners are set again on each tap, replacing the previous ones. Checking a cycle saves
        // its tagged price as "price", which decryptSignature uses as its fallback amount.
        // Unchecking clears it.
        monthlyRadio.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
            {
                type = "monthly";
                Log.v("Price: ", compoundButton.getTag().toString());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", compoundButton.getTag().toString());
                editor.commit();
            }
            else
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", "");
                editor.commit();
            }
        });
        annuallyRadio.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
            {
                type = "annually";
                Log.v("Price: ", compoundButton.getTag().toString());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", compoundButton.getTag().toString());
                editor.commit();
            }
            else
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", "");
                editor.commit();
            }
        });
    }

    /**
     * Loads the plan catalogue. For the product whose "name" equals the literal checked below,
     * each option of each config option appends its name, id, and monthly and annual "EUR" prices
     * to the four lists. It runs once per activity instance and the lists are never cleared.
     */
    public void getProducts()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {

                    /* Start of HTTP POST Request */
                    url = new URL("https://cloud.vendor.example/get_product.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(60000);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                    // The "sim_iccid" field is sent with an empty value.
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"sim_iccid\""+ lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes("");
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    dataOutputStream.flush();

                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";

                    while((line = reader.readLine())!=null)
                    {
                        stringBuilder.append(line);
                    }

                    String json = stringBuilder.toString();
                    JSONObject jsonObject = new JSONObject(json);

                    JSONArray jsonArray = jsonObject.getJSONObject("products").getJSONArray("product");

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        // Only a product with exactly this name is read. Any other product in the
                        // reply is skipped.
                        if(jsonObject1.getString("name").equals("MobDrive"))
                        {
                            productId = jsonObject1.getString("pid");
                            name = jsonObject1.getString("name");
                            JSONObject configObject = jsonObject1.getJSONObject("configoptions");
                            JSONArray getOptions = configObject.getJSONArray("configoption");

                            for(int k = 0; k < getOptions.length(); k++)
                            {
                                JSONArray options1 = getOptions.getJSONObject(k).getJSONObject("options").getJSONArray("option");
                                for (int l = 0; l < options1.length(); l++)
                                {
                                    // The four lists get one entry each per option, in the same
                                    // order. If the pricing lookup throws, options and configId
                                    // are left one entry longer than the price lists, because the
                                    // outer catch stops the loop after the first two adds.
                                    JSONObject jsonObject3 = options1.getJSONObject(l);
                                    options.add(jsonObject3.getString("name"));
                                    configId.add(jsonObject3.getString("id"));

                                    JSONObject jsonObject4 = jsonObject3.getJSONObject("pricing").getJSONObject("EUR");
                                    monthly.add(jsonObject4.getString("monthly"));
                                    annually.add(jsonObject4.getString("annually"));
                                }
                            }
                        }
                    }
                    dataOutputStream.close();
                    ACRA.log.v("RESPONSE: ", " " + json);
                }
                catch (Exception e)
                {
                    ACRA.log.v("Error: ", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Loads the user's purchased product and shows it in the table. Fields from the last product
     * in the reply overwrite any earlier ones. onPostExecute picks the layout by the saved
     * "account" value and enables renewal cancellation when renewal is "on".
     */
    public void getProductDetails()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                indicatorView.show();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    /* Start of HTTP POST Request */
                    url = new URL("https://cloud.vendor.example/get_products_purchased.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(60000);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"username\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    // The username is URL-encoded before being written as a multipart value,
                    // unlike the cancel-order requests, which write it raw.
                    dataOutputStream.writeBytes(URLEncoder.encode(username, "UTF-8"));
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    dataOutputStream.flush();

                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";

                    while((line = reader.readLine())!=null)
                    {
                        stringBuilder.append(line);
                    }

                    String json = stringBuilder.toString();
                    JSONObject jsonObject = new JSONObject(json);

                    JSONArray jsonArray = jsonObject.getJSONObject("products").getJSONArray("product");

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        regDate = jsonObject1.getString("regdate");
                        recurringAmmount = jsonObject1.getString("recurringamount");
                        paymentMethod = jsonObject1.getString("paymentmethod");
                        nextDueDate = jsonObject1.getString("nextduedate");
                        billingCycle = jsonObject1.getString("billingcycle");

                        JSONObject customFields = jsonObject1.getJSONObject("customfields");
                        JSONArray getCustomFields = customFields.getJSONArray("customfield");

                        for(int k = 0; k < getCustomFields.length(); k++)
                        {
                            JSONObject getField = getCustomFields.getJSONObject(k);
                            // The ICCID value is split on "/" and the last piece is kept. For
                            // example "a/b/c" gives "c", and an empty value gives "".
                            if(getField.getString("translated_name").equals("ICCID1"))
                            {
                                String[] sim_card = getField.getString("value").split("/");

                                for (String string : sim_card)
                                {
                                    simCard = string;
                                }
                            }

                            if(getField.getString("translated_name").equals("Storage"))
                            {
                                purchasedSpace = getField.getString("value");
                            }

                            if(getField.getString("translated_name").equals("Auto-renewals"))
                            {
                                autoRenewals = getField.getString("value");

                                // An empty renewal value is shown as "off", so the cancel button
                                // appears only for an explicit "on".
                                if (autoRenewals.equals("")){
                                    autoRenewals = "off";
                                }
                            }
                        }
                    }
                    dataOutputStream.close();
                    System.out.println("Get Products Purchased: " + json);
                }
                catch (Exception e)
                {
                    ACRA.log.v("Error: ", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // A failure in any label step, such as parseDouble on an empty purchasedSpace,
                // skips the rest of the labels. The table is still shown and the indicator hidden,
                // because that code follows the catch.
                try
                {
                    reccuringAmmountTextView.setVisibility(View.VISIBLE);
                    nextDueDateTextView.setVisibility(View.VISIBLE);
                    // A paid account shows every row. The "free" branch hides the recurring
                    // amount, next due date and renewal rows, and any other value shows every row
                    // like paid.
                    if (preferences.getString("account", "").equals("paid"))
                    {
                        double space = Double.parseDouble(purchasedSpace) / 1000;
                        // The ".00" pattern with DOWN rounding truncates to two decimals and
                        // prints no leading zero. For example, "1999" gives 1.999, shown as
                        // "1.99", and "500" gives 0.5, shown as ".50".
                        DecimalFormat decimalFormat = new DecimalFormat(".00");
                        decimalFormat.setRoundingMode(RoundingMode.DOWN);
                        mobDriveProducts.setText(String.format(getResources().getString(R.string.registration_date_label), parseDate(regDate)));
                        // Used space is formatted with the English locale so the decimal mark is
                        // always a dot, whatever the device language.
                        purchasedSpaceTextView.setText(String.format(getResources().getString(R.string.purchased_space_label), String.format(Locale.ENGLISH, "%.2f", navTotalSize), decimalFormat.format(space)));
                        reccuringAmmountTextView.setText(String.format(getResources().getString(R.string.recurring_amount_label), recurringAmmount));
                        billingCycleTextView.setText(String.format(getResources().getString(R.string.billing_cycle_label), billingCycle));
                        nextDueDateTextView.setText(String.format(getResources().getString(R.string.next_due_date_label), parseDate(nextDueDate)));
                        autoRenewalsTextView.setText(String.format(getResources().getString(R.string.auto_renewals_value_label), autoRenewals));
                        simCardTextView.setText(String.format(getResources().getString(R.string.sim_card_label), simCard));

                        if (autoRenewals.equals("on"))
                        {
                            cancelAutoRenewals.setEnabled(true);
                            cancelAutoRenewals.setVisibility(View.VISIBLE);
                            navCancelAutoRenewals.setVisible(true);
                            ObjectAnimator obj = ObjectAnimator.ofFloat(cancelAutoRenewals, "alpha", 0, 1);
                            obj.setDuration(400);
                            obj.setInterpolator(new LinearInterpolator());
                            obj.start();
                            // Same confirmation and cancel flow as the drawer's auto-renewal item.
                            // The screen is restarted afterwards so that this table reloads.
                            cancelAutoRenewals.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    dialog = new Dialog(ProductActivity.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    if (dialog.getWindow() != null)
                                    {
                                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    }
                                    dialog.setContentView(R.layout.warning_dialog);
                                    dialog.setCancelable(true);

                                    dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                                    dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    dialogTitle.setText(getResources().getString(R.string.cancel_auto_renewals_text));

                                    Button button_no = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
                                    button_no.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    button_no.setBackgroundColor(Color.parseColor("#21a9e1"));
                                    button_no.setText(getResources().getString(R.string.cancel));
                                    button_no.setOnClickListener(view2 -> {
                                        dialog.dismiss();
                                    });

                                    Button button_yes = dialog.findViewById(R.id.sim_card_dialog_pay_order);
                                    button_yes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    button_yes.setBackgroundColor(Color.parseColor("#ef4444"));
                                    button_yes.setText(getResources().getString(R.string.yes));
                                    button_yes.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            new AsyncTask<Void, Void, Void>()
                                            {
                                                @Override
                                                protected Void doInBackground(Void... voids)
                                                {
                                                    try
                                                    {
                                                        JsonParser jsonParser = new JsonParser();
                                                        String[] strArray_2 = { "client_id", "service_id" };
                                                        String[] strArray_3 = { clientId, serviceId };
                                                        jsonParser.request(strArray_2, strArray_3);
                                                        String response = jsonParser.makeHttpRequest(CANCEL_AUTO_RENEWALS);
                                                        System.out.println("Cancel Auto Renewals: " + response);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid)
                                                {
                                                    if (dialog.isShowing())
                                                    {
                                                        dialog.dismiss();
                                                    }
                                                    Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
                                                    intent.putExtra("username", username);
                                                    intent.putExtra("action", "");
                                                    finish();
                                                    startActivity(intent);
                                                    super.onPostExecute(aVoid);
                                                }
                                            }.execute();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    }
                    else if (preferences.getString("account", "").equals("free"))
                    {
                        double space = Double.parseDouble(purchasedSpace) / 1000;
                        DecimalFormat decimalFormat = new DecimalFormat(".00");
                        decimalFormat.setRoundingMode(RoundingMode.DOWN);
                        mobDriveProducts.setText(String.format(getResources().getString(R.string.registration_date_label), parseDate(regDate)));
                        purchasedSpaceTextView.setText(String.format(getResources().getString(R.string.package_space_label), String.format(Locale.ENGLISH, "%.2f", navTotalSize), decimalFormat.format(space)));
                        reccuringAmmountTextView.setVisibility(View.INVISIBLE);
                        billingCycleTextView.setText(String.format(getResources().getString(R.string.billing_cycle_label), billingCycle));
                        simCardTextView.setText(String.format(getResources().getString(R.string.sim_card_label), simCard));
                        nextDueDateTextView.setVisibility(View.INVISIBLE);
                        autoRenewalsTextView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        // Used when the saved account type is neither "paid" nor "free", for
                        // example before anything was stored. It shows the same rows as the paid
                        // branch.
                        double space = Double.parseDouble(purchasedSpace) / 1000;
                        DecimalFormat decimalFormat = new DecimalFormat(".00");
                        decimalFormat.setRoundingMode(RoundingMode.DOWN);
                        mobDriveProducts.setText(String.format(getResources().getString(R.string.registration_date_label), parseDate(regDate)));
                        purchasedSpaceTextView.setText(String.format(getResources().getString(R.string.purchased_space_label), String.format(Locale.ENGLISH, "%.2f", navTotalSize), decimalFormat.format(space)));
                        reccuringAmmountTextView.setText(String.format(getResources().getString(R.string.recurring_amount_label), recurringAmmount));
                        billingCycleTextView.setText(String.format(getResources().getString(R.string.billing_cycle_label), billingCycle));
                        nextDueDateTextView.setText(String.format(getResources().getString(R.string.next_due_date_label), parseDate(nextDueDate)));
                        autoRenewalsTextView.setText(String.format(getResources().getString(R.string.auto_renewals_value_label), autoRenewals));
                        simCardTextView.setText(String.format(getResources().getString(R.string.sim_card_label), simCard));

                        if (autoRenewals.equals("on"))
                        {
                            cancelAutoRenewals.setEnabled(true);
                            cancelAutoRenewals.setVisibility(View.VISIBLE);
                            navCancelAutoRenewals.setVisible(true);
                            ObjectAnimator obj = ObjectAnimator.ofFloat(cancelAutoRenewals, "alpha", 0, 1);
                            obj.setDuration(400);
                            obj.setInterpolator(new LinearInterpolator());
                            obj.start();
                            cancelAutoRenewals.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    dialog = new Dialog(ProductActivity.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    if (dialog.getWindow() != null)
                                    {
                                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    }
                                    dialog.setContentView(R.layout.warning_dialog);
                                    dialog.setCancelable(true);

                                    dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                                    dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    dialogTitle.setText(getResources().getString(R.string.cancel_auto_renewals_text));

                                    Button button_no = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
                                    button_no.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    button_no.setBackgroundColor(Color.parseColor("#21a9e1"));
                                    button_no.setText(getResources().getString(R.string.cancel));
                                    button_no.setOnClickListener(view2 -> {
                                        dialog.dismiss();
                                    });

                                    Button button_yes = dialog.findViewById(R.id.sim_card_dialog_pay_order);
                                    button_yes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    button_yes.setBackgroundColor(Color.parseColor("#ef4444"));
                                    button_yes.setText(getResources().getString(R.string.yes));
                                    button_yes.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            new AsyncTask<Void, Void, Void>()
                                            {
                                                @Override
                                                protected Void doInBackground(Void... voids)
                                                {
                                                    try
                                                    {
                                                        JsonParser jsonParser = new JsonParser();
                                                        String[] strArray_2 = { "client_id", "service_id" };
                                                        String[] strArray_3 = { clientId, serviceId };
                                                        jsonParser.request(strArray_2, strArray_3);
                                                        String response = jsonParser.makeHttpRequest(CANCEL_AUTO_RENEWALS);
                                                        System.out.println("Cancel Auto Renewals: " + response);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid)
                                                {
                                                    if (dialog.isShowing())
                                                    {
                                                        dialog.dismiss();
                                                    }
                                                    Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
                                                    intent.putExtra("username", username);
                                                    intent.putExtra("action", "");
                                                    finish();
                                                    startActivity(intent);
                                                    super.onPostExecute(aVoid);
                                                }
                                            }.execute();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                tableLayout.setVisibility(View.VISIBLE);
                // Scaling pivots around the vertical centre, so the table grows outward from its
                // middle row.
                tableLayout.setPivotY(tableLayout.getHeight() / 2);

                ObjectAnimator obj_x = ObjectAnimator.ofFloat(tableLayout, "scaleX", 0, 1);
                obj_x.setDuration(400);
                obj_x.setInterpolator(new LinearInterpolator());
                obj_x.start();
                ObjectAnimator obj_y = ObjectAnimator.ofFloat(tableLayout, "scaleY", 0, 1);
                obj_y.setDuration(400);
                obj_y.setInterpolator(new LinearInterpolator());
                obj_y.start();

                // Plays the horizontal and vertical scale-in over 400 ms with a linear
                // interpolator.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(obj_x, obj_y);
                animatorSet.start();

                indicatorView.hide();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Converts a yyyy-MM-dd string into an English weekday, day, short month and year. On a parse
     * error it returns null, which String.format then prints as "null".
     */
    public String parseDate(String date)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat fmtOut = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
        String formattedDate = null;
        try
        {
            formattedDate = fmtOut.format(fmt.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }
    /**
     * While the WebView is shown, back either asks whether to cancel the payment, once a gateway
     * page has loaded, or just hides the WebView. Otherwise it closes the screen with a slide
     * transition.
     */
    @Override
    public void onBackPressed()
    {
        if(webView.getVisibility() == View.VISIBLE)
        {
            if (isJcc)
            {
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (dialog.getWindow() != null)
                {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.setContentView(R.layout.warning_dialog);
                dialog.setCancelable(true);

                dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                dialogTitle.setText(getResources().getString(R.string.cancel_payment_label));

                Button button_no = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
                button_no.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                // Cancelling looks up all of the client's orders, with no status filter, cancels
                // the last one marked "Unpaid" and then hides the WebView. An empty order id is
                // posted if none is unpaid.
                button_no.setOnClickListener(view -> {
                    dialog.dismiss();
                    String orderId = "";

                    JsonParser jsonParser = new JsonParser();
                    String[] strArray_2 = { "client_id" };
                    String[] strArray_3 = { clientId };
                    jsonParser.request(strArray_2, strArray_3);
                    String result = jsonParser.makeHttpRequest(GET_INVOICES);
                    System.out.println("Get Unpaid Orders: " + result);
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);
                        int totalResults = jsonObject.getInt("totalresults");
                        if (totalResults != 0)
                        {
                            JSONArray jsonArray = jsonObject.getJSONObject("orders").getJSONArray("order");

                            for(int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject json = jsonArray.getJSONObject(i);
                                if(json.getString("paymentstatus").equals("Unpaid"))
                                {
                                    orderId = json.getString("id");
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        /* Cancel Order*/
                        /* Start of HTTP POST Request */
                        url = new URL("https://cloud.vendor.example/cancel_order.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");

                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"order_id\""+ lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(orderId);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"username\""+ lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(username);
                        dataOutputStream.writeBytes(lineEnd);

                        Log.v("Order id: ", preferences.getString("last_order", ""));
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        InputStream inputStream = connection.getInputStream();
                        StringBuilder stringBuilder = new StringBuilder();
                        int ch;

                        while( ( ch = inputStream.read() ) != -1 )
                        {
                            stringBuilder.append( (char) ch );
                        }

                        String json = stringBuilder.toString();
                        dataOutputStream.close();
                        ACRA.log.v("RESPONSE: ", " " + json);
                    }
                    catch (Exception e)
                    {
                        ACRA.log.v("Error: ", e.toString());
                    }
                    webView.setVisibility(View.INVISIBLE);
                });

                // The pay button only closes the dialog, leaving the payment page in place.
                Button button_yes = dialog.findViewById(R.id.sim_card_dialog_pay_order);
                button_yes.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                button_yes.setText(getResources().getString(R.string.pay_order));
                button_yes.setOnClickListener(view -> {
                    dialog.dismiss();
                });
                dialog.show();
            }
            else
            {
                webView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        }
    }

    /**
     * Shows the SIM card name dialog. Only "cancelable" enables the cancel button and dismissal by
     * the back key. The local dialog shadows the field, so other dialogs on this screen are not
     * affected.
     */
    public void showInputTypeDialog(final String dialogType)
    {
        final Dialog dialog = new Dialog(ProductActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(R.layout.sim_card_name_dialog);

        // The info text is revealed once. The button disables itself so the scale-in does not
        // replay.
        ImageButton info = dialog.findViewById(R.id.sim_card_name_info_button);
        info.setOnClickListener(view -> {
            view.setEnabled(false);
            TextView textView = dialog.findViewById(R.id.sim_card_name_info);
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            textView.setVisibility(View.VISIBLE);

            ObjectAnimator obj = ObjectAnimator.ofFloat(textView, "scaleY", 0, 1);
            obj.setDuration(400);
            obj.setInterpolator(new LinearInterpolator());
            obj.start();
        });

        final EditText simCard = dialog.findViewById(R.id.sim_card_dialog_name);
        simCard.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        Button okay = dialog.findViewById(R.id.sim_card_dialog_okay);
        okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The name is read on the main thread in onPreExecute before the background step uses it.
        // The dialog closes straight away, without waiting for the request.
        okay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        simCardName =  simCard.getText().toString();
                    }

                    @SuppressLint("HardwareIds")
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        try
                        {
                            String serviceId = preferences.getString("service_id", null);
                            String simSerialNumber = null;
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            // Without READ_PHONE_STATE nothing is sent. The task returns before
                            // reading the SIM serial.
                            if(ActivityCompat.checkSelfPermission(ProductActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                            {
                                return null;
                            }

                            if(telephonyManager!= null)
                            {
                                simSerialNumber = telephonyManager.getSimSerialNumber();
                            }
                            JsonParser jsonParser = new JsonParser();
                            String[] names = { "service_id", "iccid", "card_name" };
                            // URLEncoder.encode throws on a null value. A missing service id
                            // preference, no TelephonyManager or no SIM serial ends in the catch,
                            // and nothing is sent.
                            String[] values = { URLEncoder.encode(serviceId, "UTF-8"), URLEncoder.encode(simSerialNumber, "UTF-8"), URLEncoder.encode(simCardName, "UTF-8") };
                            jsonParser.request(names, values);
                            String result = jsonParser.makeHttpRequest(SET_SIM_CARD_NAME);
                            System.out.println("Set Sim Card Name: " + result);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                    }
                }.execute();
                simCard.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        Button cancel = dialog.findViewById(R.id.sim_card_dialog_cancel);
        cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if(dialogType.equals("cancelable"))
        {
            dialog.setCancelable(true);
            cancel.setEnabled(true);
        }
        else
        {
            cancel.setEnabled(false);
            dialog.setCancelable(false);
        }
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns a new filtered bitmap rotated by the given angle. For 90 or 270 degrees its width
     * and height are swapped compared with the source.
     */
    public static Bitmap rotateImage(Bitmap source, float angle)
    {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Copies byte for byte through a 1 KB buffer. An existing destination is truncated, and
     * try-with-resources closes both streams even if a read or write fails.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Saves a processed copy of the chosen photo, uploads it, and then restarts to Login. The
     * copying, decoding, rotation and JPEG compression all happen in onPreExecute on the main
     * thread, so compressedPath is set before doInBackground reads it.
     */
    @SuppressLint("StaticFieldLeak")
    public void uploadProfilePhoto(final String profile)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                File file = new File(profile);
                // An inSampleSize of 4 decodes the snackbar thumbnail at a quarter of the width
                // and height.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;

                snackbarIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                snackbarText.setText(getResources().getString(R.string.saving_profile_image_label));
                snackbar.setVisibility(View.VISIBLE);

                ObjectAnimator obj = ObjectAnimator.ofFloat(snackbar, "y", -(snackbar.getHeight()), 0);
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();

                // The copy goes to the app's files directory, the same directory onResume reads
                // tasks.txt from.
                File directory = new File("data/data/" + getPackageName() + "/files");
                if (!directory.exists())
                {
                    if (directory.mkdirs())
                    {
                        System.out.println(directory + " Folder Created");
                    }
                }
                // The extension is whatever follows the last dot. A name without a dot gives
                // lastIndexOf -1, so the whole name becomes the extension; for example "photo" is
                // saved as "profile_photo.photo".
                String extension = file.getName().substring(file.getName().lastIndexOf(".")+1);
                File destFile = new File(directory, "profile_photo."+extension);

                // Any earlier copy is deleted first, so the new photo does not mix with an old
                // file of the same name.
                if (destFile.exists())
                {
                    if (destFile.delete())
                    {
                        System.out.println(destFile.getAbsolutePath() + " deleted");
                    }
                }

                try
                {
                    copy(file, destFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                FileOutputStream out = null;
                try
                {
                    // The same Options object is reused at half size for the stored copy, a
                    // quarter of the original pixel count.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(destFile.toString(), options);

                    // The orientation is read from the copied file's EXIF data. Only the three
                    // rotation tags are undone; mirrored and undefined orientations are left as
                    // decoded.
                    ExifInterface ei = new ExifInterface(destFile.toString());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch(orientation)
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;
                    }
                    // Opening the stream truncates the copy, so the file ends up holding only the
                    // rotated JPEG at quality 50. A failed decode leaves a null bitmap, whose
                    // exception lands in the catch.
                    out = new FileOutputStream(destFile);

                    // write the compressed bitmap at the destination specified by filename.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

                    // The stored path is where onCreate loads the drawer photo from the next time
                    // the screen starts.
                    SharedPreferences pref = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
                    SharedPreferences.Editor editorPicture = pref.edit();
                    editorPicture.putString("picture", destFile.getAbsolutePath());
                    editorPicture.apply();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (out != null)
                            out.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Set even when the copy or compression failed, so the upload then sends whatever
                // is at that path.
                compressedPath = destFile.getAbsolutePath();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    // Sends the username as a form field and the compressed file under the
                    // "avatar" field, named after the username. The response is only logged.
                    HttpParseFile httpParseFile = new HttpParseFile();
                    String[] names = { "username" };
                    String[] values = { username };
                    httpParseFile.request(names, values);

                    String[] fieldNames = { "avatar" };
                    String[] fileNames = {username+"_avatar.jpg"};
                    String[] paths = { compressedPath };
                    httpParseFile.requestFile(fieldNames, fileNames, paths);

                    String response = httpParseFile.makeHttpRequest(UPLOAD_PROFILE_PHOTO);
                    System.out.println("Upload Profile Photo: "+response);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                ObjectAnimator obj = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -(snackbar.getHeight()));
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();

                // Navigation to Login waits for the slide-up to end. Because of that, a cancelled
                // animation leaves the user on this screen.
                obj.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        Intent intent = new Intent(ProductActivity.this, Login.class);
                        finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Handles the result for CHANGE_PROFILE_REQUEST. It resolves the picked image to a file path
     * through the media DATA column, shows it circle-cropped, saves the path and uploads it. If
     * the query returns no rows, picturePath keeps its previous value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CHANGE_PROFILE_REQUEST && resultCode == RESULT_OK && data != null)
        {
            Uri imageUri = data.getData();
            String[] imageFile = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            if(imageUri != null)
            {
                cursor = getContentResolver().query(imageUri, imageFile, null, null, null);
            }
            if(cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(imageFile[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
            }
            // A quarter-size decode keeps the drawer thumbnail small. getCircleBitmap needs a
            // non-null bitmap, so a path that cannot be decoded throws here.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
            navProfile.setImageBitmap(getCircleBitmap(bitmap));
            SharedPreferences pref = getSharedPreferences(PICTURE_STRING, MODE_PRIVATE);
            SharedPreferences.Editor editorPicture = pref.edit();
            editorPicture.putString("picture", picturePath);
            editorPicture.commit();
            uploadProfilePhoto(picturePath);
        }
    }

    /**
     * Request code checked in onActivityResult.
     */
    public static final int CHANGE_PROFILE_REQUEST = 59;

    /**
     * Crops a bitmap to the oval that fits its bounds. For a non-square bitmap that oval is an
     * ellipse. The source is recycled, so callers must not use it after this returns.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap)
    {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas and paints an opaque white oval. SRC_IN then
        // draws the bitmap only where the oval already has alpha, leaving the corners transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();

        return output;
    }

    /**
     * Shows a message below the toolbar for two seconds and then slides it back up. The text goes
     * through Html.fromHtml, so HTML tags in string resources are rendered rather than shown.
     */
    public void showSnackbar(int icon, String text)
    {
        snackbarIcon.setImageResource(icon);
        snackbarText.setText(Html.fromHtml(text));
        snackbar.setVisibility(View.VISIBLE);
        ObjectAnimator obj = ObjectAnimator.ofFloat(snackbar, "y", -(snackbar.getHeight()), toolbar.getHeight());
        obj.setDuration(400);
        obj.setInterpolator(new LinearInterpolator());
        obj.start();
        // The countdown is used only as a two-second delay. Its 1 ms ticks do nothing.
        new CountDownTimer(2000, 1)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                ObjectAnimator obj = ObjectAnimator.ofFloat(snackbar, "y", toolbar.getHeight(), -(snackbar.getHeight()));
                obj.setDuration(400);
                obj.setInterpolator(new LinearInterpolator());
                obj.start();
            }
        }.start();
    }

    /**
     * Draws an open arc on a transparent 180 by 180 bitmap, inset 24 pixels on each side, so the
     * circle is 132 pixels across. On Android 270 degrees points straight up and angles grow
     * clockwise, so the 135 degree sweep ends at the lower right.
     */
    public Bitmap RotatingArrow()
    {
        Bitmap icon = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        Canvas drawableCanvas = new Canvas(icon);
        Paint forgroundPaint = new Paint();

        forgroundPaint.setAntiAlias(true);
        forgroundPaint.setStyle(Paint.Style.STROKE);
        forgroundPaint.setStrokeWidth(8);

        forgroundPaint.setColor(ContextCompat.getColor(this, R.color.cloud_text_color));

        drawableCanvas.drawArc(new RectF(24, 24, drawableCanvas.getWidth() - 24, drawableCanvas.getHeight() - 24), 270, 135, false, forgroundPaint);

        return icon;
    }
}
