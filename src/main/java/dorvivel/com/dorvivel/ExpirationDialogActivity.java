/*
 * Builds and runs an order-replacement dialog for a SIM. It fetches the product catalogue from a
 * server, lets the user pick a free plan or one of the paid options with a billing cycle, and
 * replaces the existing order through a chain of HTTP calls. showExpirationDialog is the entry
 * point: its background task fills four index-aligned lists, and its UI-thread completion builds
 * the dialog, calling showTypes and showRadioButton to add the option and billing-cycle radios.
 * Clicking an option runs onClick, which stores the chosen index in ammountId. The confirm button
 * then starts processFreeProduct or processPaidProduct, which delete the stored order, add, look
 * up, update and accept a new one, and stop at the first error reported by the server.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Activity subclass: it holds the Context passed in and is itself the click listener of
 * every paid option button built in showTypes. The lint suppression covers the anonymous
 * AsyncTasks below, which keep references to this object and its Context while they run.
 */
@SuppressLint("StaticFieldLeak")
public class ExpirationDialogActivity implements View.OnClickListener{
    /**
     * Filled together by the fetch task, so index i in all four lists describes the same option:
     * its name, its config id, its monthly price and its annual price. Button ids and ammountId
     * are indexes into these lists.
     */
    private ArrayList<String> options;
    /**
     * The entry at ammountId is sent as "config_id" by both order tasks.
     */
    private ArrayList<String> configId;
    /**
     * Price strings as received from the server; used in button labels and stored under "price"
     * when a billing cycle is checked.
     */
    private ArrayList<String> monthly;
    private ArrayList<String> annually;

    /**
     * Holds the monthly and annual radios. It is created in the fetch task's onPostExecute before
     * showRadioButton adds to it, and the free, paid and serial key listeners toggle its
     * visibility.
     */
    private RadioGroup lastRadioGroup;
    /**
     * One radio per paid option. Being a RadioGroup, it keeps at most one option checked.
     */
    private RadioGroup paidRadioGroup;
    /**
     * Created once in showRadioButton and reused by every onClick, which rewrites their tags,
     * texts, visibility and listeners.
     */
    private RadioButton monthlyRadio;
    private RadioButton annuallyRadio;
    /**
     * Built once the catalogue has arrived. Both order tasks look up their loading view in it and
     * dismiss it when they finish.
     */
    private Dialog dialog;
    private Context context;
    private Button replace;
    /**
     * The ICCID given to the constructor; sent as "iccid" by both add-order requests.
     */
    private String mSimICCID;
    /**
     * Billing cycle. onClick loads it from preferences and the cycle radios overwrite it, but the
     * paid order request reads the "type" preference directly instead.
     */
    private String type;
    /**
     * pid of the matching catalogue product. It stays null if nothing matched, and URL-encoding
     * null in an order task throws a NullPointerException that ends in that task's catch block.
     */
    private String productId;
    private Typewriter loading;
    private SharedPreferences preferences;
    /**
     * Index of the chosen option. 0 is the first parsed option, which showTypes never offers as a
     * button and the free order sends. Paid buttons set 1 to n-1, so the confirm button reads 0 as
     * "no paid option picked".
     */
    private int ammountId = 0;
    /**
     * Name of the chosen option, or "2GB" after the free radio; only the free radio writes it to
     * preferences.
     */
    private String space;
    /**
     * Set true only after accept_order answers without an error; the order task's onPostExecute
     * then opens the next screen.
     */
    private boolean upgradable = false;
    /**
     * Read once from preferences at construction and unescaped on each confirm click; the
     * credential requests read the "password" preference again on their own.
     */
    private String password;
    /**
     * Id of the current order, sent to delete_order before any new order is added.
     */
    private String orderid;
    /**
     * Sent as "client_id" and parsed as an int for the local database update in the free flow.
     */
    private String clientId;
    /**
     * Taken from the latest add-order response and handed to ExpiredActivity after a paid order.
     */
    private String invoiceId;
    private String cloudUserId;

    /**
     * The three preference values are read only here, so later changes to them are not seen by
     * this instance. The free flow casts context to Activity to finish it, so a Context that is
     * not an Activity makes that step throw.
     */
    ExpirationDialogActivity(Context context, String iccid, String email){
        this.context = context;
        mSimICCID = iccid;
        cloudUserId  = email;
        preferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        password = preferences.getString("password", "");
        orderid = preferences.getString("order_id", "");
        clientId = preferences.getString("client_id", "");

    }
    /**
     * Dialog to show the new product's categories.
     * @param cancelable: whether the dialog can be cancelled
     */
    void showExpirationDialog(final  Boolean cancelable){

        // New lists on each call, so a second call starts from empty lists instead of appending
        // duplicate options.
        options = new ArrayList<>();
        configId = new ArrayList<>();
        monthly  = new ArrayList<>();
        annually = new ArrayList<>();

        //Async task to get the products data from the server
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread, which is why the Toast can be shown here but
                // not in doInBackground.
                super.onPreExecute();

                //Show pop up toast with please wait message
                Toast.makeText(context, context.getResources().getString(R.string.please_wait), Toast.LENGTH_LONG).show();
            }

            // Runs off the UI thread, so it only fills fields. Every view is built later in
            // onPostExecute, which the framework runs on the UI thread after this method returns.
            @Override
            protected Void doInBackground(Void... voids) {

                JsonParser getProductRequest = new JsonParser();
                // The catalogue is requested for the ICCID stored in preferences, not the one
                // given to the constructor. Names and values are passed as two arrays in matching
                // order.
                getProductRequest.request(new String[]{"sim_iccid"}, new String[]{preferences.getString("iccid", "")});

                String response = getProductRequest.makeHttpRequest("https://cloud.example/get_product.php");

                System.out.println("Get Products: " + response);

                try {

                    // Expected shape: products.product[], each entry with name, pid and
                    // configoptions.configoption[].options.option[], where each option carries
                    // name, id and pricing.EUR.monthly and annually.
                    JSONObject productsData = new JSONObject(response);
                    JSONArray getProducts = productsData.getJSONObject("products").getJSONArray("product");

                    for(int i = 0; i < getProducts.length(); i++){
                        JSONObject jsonObject = getProducts.getJSONObject(i);
                        // Only products whose name equals this literal contribute. If several
                        // match, productId ends as the last match's pid and the options of every
                        // match are appended.
                        if(jsonObject.getString("name").equals("MobDrive")){
                            productId = jsonObject.getString("pid");

                            JSONArray configOptions = jsonObject.getJSONObject("configoptions").getJSONArray("configoption");

                            // The choices of every config option are flattened into one list. For
                            // example, two config options with 2 and 3 choices give 5 entries, and
                            // index 0 is the first choice of the first config option.
                            for(int configIndex = 0; configIndex < configOptions.length(); configIndex++){

                                JSONArray availableOptions = configOptions.getJSONObject(configIndex).getJSONObject("options").getJSONArray("option");

                                for(int optionIndex = 0; optionIndex < availableOptions.length(); optionIndex++){

                                    JSONObject options = availableOptions.getJSONObject(optionIndex);
                                    // All four lists are appended in the same iteration, which
                                    // keeps them aligned by index. A missing "pricing" or "EUR"
                                    // key throws before any of them is added to, and the options
                                    // already added stay in the lists.
                                    JSONObject optionPricing = options.getJSONObject("pricing").getJSONObject("EUR");

                                    ExpirationDialogActivity.this.options.add(options.getString("name"));
                                    ExpirationDialogActivity.this.configId.add(options.getString("id"));

                                    ExpirationDialogActivity.this.monthly.add(optionPricing.getString("monthly"));
                                    ExpirationDialogActivity.this.annually.add(optionPricing.getString("annually"));

                                }


                            }


                        }

                    }


                } catch (JSONException e) {
                    // A parse error is only logged. Whatever was appended stays, and onPostExecute
                    // still builds the dialog; with empty lists showTypes adds no buttons, and a
                    // free confirm throws IndexOutOfBoundsException at configId.get(0), which that
                    // task catches.
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {



                // Reassigned several times below. Each assignment creates a new object, so views
                // that already received an earlier one keep their own margins.
                LinearLayout.LayoutParams params;

                //Init the layouts
                lastRadioGroup = new RadioGroup(context);
                paidRadioGroup = new RadioGroup(context);

                paidRadioGroup.setOrientation(LinearLayout.VERTICAL);

                /**
                 * Dialog properties
                 */
                dialog = new Dialog(context);
                //requestWindowFeature(Window.FEATURE_NO_TITLE) method must be called before any other view is set
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // getWindow can return null, so the transparent background and the animation style
                // are applied only when a window is present.
                if(dialog.getWindow() != null){
                    //Change the background transparent
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    //Enable animations
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                }

                //Add the xml layout file to the dialog
                dialog.setContentView(R.layout.sim_card_dialog);
                //Boolean value to make the dialog cancelable or not
                dialog.setCancelable(cancelable);
                //Init the dialog's title
                TextView productDialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                //Use a software layer
                productDialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //Put a text to the dialog's title
                productDialogTitle.setText(context.getResources().getString(R.string.choose_product_string));

                //Init dialog's layout
                final LinearLayout layout = dialog.findViewById(R.id.sim_card_dialog_linear_layout);
                //Init dialog's radio group
                final RadioGroup radioGroup = dialog.findViewById(R.id.sim_card_dialog_radio_group);
                radioGroup.setOrientation(LinearLayout.VERTICAL);

                //Radio button used to show the serial key field
                final RadioButton serialKeyRadio = new RadioButton(context);
                //The serial key field
                final EditText serialKey = new EditText(context);
                //A text view
                final TextView info = new TextView(context);


                /**
                 * FREE ACCOUNT
                 */
                //Radio used to enable the free account functionality
                final RadioButton radioButton = new RadioButton(context);
                //Layout parameters used in ui elements for sapcing etc.
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // This LayoutParams object is shared by the free radio, the paid radio, the main
                // radio group and paidRadioGroup.
                params.gravity = Gravity.START;
                params.topMargin = 5;
                params.leftMargin = 30;

                radioButton.setLayoutParams(params);
                //Use a software layer
                radioButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //Customize radio button's draw to replace blue circle
                radioButton.setButtonDrawable(R.drawable.custom_radiobutton);
                //Change radio button scale to match layout scale
                radioButton.setScaleX(0.8f);
                radioButton.setScaleY(0.8f);
                //Changing widget's text color
                radioButton.setTextColor(Color.parseColor("#79869a"));
                //Setting text to widget
                radioButton.setText(ExpirationDialogActivity.this.context.getResources().getString(R.string.free_account_dropdown));
                //Listener to radio button action
                radioButton.setOnCheckedChangeListener((compoundButton, b) -> {

                    // b is true only when the radio becomes checked. Unchecking does nothing here,
                    // because the newly checked radio's own listener sets the widgets.
                    if(b){

                        //Setting shared preferences for further checks
                        space = "2GB";
                        // Writing "2GB" affects the next dialog, whose showTypes hides the option
                        // with that name; the buttons of the current dialog are already built.
                        SharedPreferences.Editor selectedPackageSpace = preferences.edit();
                        selectedPackageSpace.putString("selected_package_space", space);
                        selectedPackageSpace.apply();

                        info.setVisibility(View.GONE);
                        paidRadioGroup.setVisibility(View.GONE);
                        lastRadioGroup.setVisibility(View.GONE);
                        serialKey.setVisibility(View.GONE);


                        //Reset Ammount Id to default(0)
                        ammountId = 0;

                    }


                });

                /**
                 * PAID ACCOUNT
                 */
                //Radio used to enable the paid account functionality
                final RadioButton paidRadio = new RadioButton(context);
                paidRadio.setLayoutParams(params);
                //Use a software layer
                paidRadio.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //Customize radio button's draw to replace blue circle
                paidRadio.setButtonDrawable(R.drawable.custom_radiobutton);
                //Change radio button scale to match layout scale
                paidRadio.setScaleX(0.8f);
                paidRadio.setScaleY(0.8f);
                //Changing widget's text color
                paidRadio.setTextColor(Color.parseColor("#79869a"));
                //Setting text to widget
                paidRadio.setText(context.getResources().getString(R.string.paid_account_dropdown));
                //Listener to radio button action
                paidRadio.setOnCheckedChangeListener((compoundButton, b) -> {

                    // ammountId is left unchanged here, so after the free radio has reset it to 0
                    // the confirm button does nothing until a paid option is clicked again.
                    if(b){

                        info.setVisibility(View.VISIBLE);
                        paidRadioGroup.setVisibility(View.VISIBLE);
                        lastRadioGroup.setVisibility(View.VISIBLE);
                        serialKey.setVisibility(View.GONE);

                    }

                });

                // The order of addView calls sets the order on screen: free, then paid, then the
                // serial key radio added further down.
                radioGroup.setLayoutParams(params);
                radioGroup.addView(radioButton);
                //Add the radio button for paid account
                radioGroup.addView(paidRadio);

                paidRadioGroup.setLayoutParams(params);
                // INVISIBLE keeps the group's space in the layout. It becomes visible through the
                // paid listener when performClick runs at the end.
                paidRadioGroup.setVisibility(View.INVISIBLE);
                layout.addView(paidRadioGroup);


                // showTypes fills paidRadioGroup from the parsed lists and showRadioButton fills
                // lastRadioGroup; both groups must already exist.
                showTypes();
                showRadioButton();
                // The billing cycle row goes under the options.
                layout.addView(lastRadioGroup);

                // New params for the info label, with a top margin of 10 instead of 5.
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START;
                params.topMargin = 10;
                params.leftMargin = 30;

                //Center text inside label
                info.setLayoutParams(params);
                info.setGravity(Gravity.CENTER);
                //Use a software layer
                info.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                info.setTextSize(14);
                info.setTextColor(Color.parseColor("#0878BC"));
                info.setText(ExpirationDialogActivity.this.context.getResources().getString(R.string.redirect_jcc_info));


                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START;
                params.topMargin = 5;
                params.leftMargin = 30;

                //Init widget
                serialKeyRadio.setLayoutParams(params);
                //Use a software layer
                serialKeyRadio.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //Customize radio button's draw to replace blue circle
                serialKeyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
                //Change radio button scale to match layout scale
                serialKeyRadio.setScaleX(0.8f);
                serialKeyRadio.setScaleY(0.8f);
                //Init color and text for widget
                serialKeyRadio.setTextColor(Color.parseColor("#79869a"));
                serialKeyRadio.setText(context.getResources().getString(R.string.serial_key_title));
                //Listener
                serialKeyRadio.setOnCheckedChangeListener((compoundButton, b) -> {
                    // The radio below is disabled and invisible, so the user cannot fire this
                    // listener; the serial key field it would show is still added to the layout.
                    if(b){
                        paidRadioGroup.setVisibility(View.GONE);
                        lastRadioGroup.setVisibility(View.GONE);
                        info.setVisibility(View.GONE);
                        serialKey.setVisibility(View.VISIBLE);

                        ammountId = 0;

                    }

                });
                //Disable the features
                serialKeyRadio.setEnabled(false);
                //Hide the features
                serialKeyRadio.setVisibility(View.INVISIBLE);

                // Separate params for the serial key field, again with a top margin of 10.
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START;
                params.topMargin = 10;
                params.leftMargin = 30;

                serialKey.setLayoutParams(params);
                serialKey.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                //Change the hint for placeholder text
                serialKey.setHint(context.getResources().getString(R.string.serial_key_enter_label));
                serialKey.setTextSize(12);
                serialKey.setTextColor(Color.parseColor("#79869a"));
                //Apply background image in layout with white background
                serialKey.setBackgroundResource(R.drawable.account_fields_background);
                //Custom TextWatcher used to format the serial key
                serialKey.addTextChangedListener(new FourDigitCardFormatWatcher());

                // Together with the earlier calls, this fixes the layout order: paid options,
                // billing cycle row, info label, serial key field.
                layout.addView(info);
                radioGroup.addView(serialKeyRadio);
                layout.addView(serialKey);

                /**
                 * Confirm button to change the plan
                 */
                replace = dialog.findViewById(R.id.sim_card_dialog_replace);
                // The button comes from the dialog's XML layout; only its text and layer type are
                // set here.
                replace.setText(context.getResources().getString(R.string.change_plan));
                replace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Only the free and paid radios start an order, paid only once one of its options
                // is clicked. Otherwise the click does nothing.
                replace.setOnClickListener(v -> {

                    password = handleEscapeCharacter(password);

                    if(radioButton.isChecked()){
                        processFreeProduct();
                    }else if(paidRadio.isChecked() && ammountId != 0){
                        processPaidProduct();
                    }


                });


                // The dialog is shown before performClick, so the paid listener's visibility
                // changes apply to views that are already on screen.
                dialog.show();

                // performClick checks paidRadio and fires its listener, so the dialog opens with
                // the options, the cycle row and the info label visible and the serial key field
                // gone. Before this, paidRadioGroup is INVISIBLE and serialKey is VISIBLE.
                paidRadio.performClick();

                super.onPostExecute(aVoid);
            }
        };


        // The method returns at once; the dialog appears only after the fetch finishes and
        // onPostExecute runs.
        task.execute();

    }


    /**
     * Free account product process setps
     */
    private void processFreeProduct(){

        AsyncTask<Void, String, Void> processTask = new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Disabled so that a second click cannot start a parallel order task;
                // onPostExecute enables it again whatever the outcome.
                replace.setEnabled(false);
                //Initialize the loading text view
                loading = dialog.findViewById(R.id.sim_card_dialog_optional_text);
                loading.setVisibility(View.VISIBLE);
                //Use a software layer
                loading.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                loading.setTextSize(14);
                loading.setTextColor(Color.parseColor("#79869a"));
                //Typewriter effect
                loading.setCharacterDelay(500);
                //Init the loading text
                loading.animateText(context.getResources().getString(R.string.loading_label));

            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                // values[0] is the server message passed to publishProgress. Showing it here keeps
                // the Toast on the UI thread.
                Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();

            }

            @Override
            protected Void doInBackground(Void... voids) {

                try{

                    CloudOption cloudOption = new CloudOption();
                    // This call and the local update below both pass 0 and are issued before any
                    // order request, so they happen even if a later step fails.
                    cloudOption.execute("updateAccountStatus", cloudUserId, "0");

                    //Local db
                    UserDetails userDetails = new UserDetails(context);
                    // An empty clientId, the preference default, makes parseInt throw
                    // NumberFormatException. The catch block then ends the task before any order
                    // request, without a toast.
                    userDetails.updateUserDetails("clientId", Integer.parseInt(clientId), "SET paidAccount=0");

                    //Cancel the previous order
                    JsonParser jsonParser = new JsonParser();
                    // The existing order is deleted first. An error result stops the task before a
                    // new order is added.
                    jsonParser.request(new String[]{
                            "order_id",
                            "username",
                    },
                            new String[]{
                                    orderid,
                                    preferences.getString("username", "")});

                    String result = jsonParser.makeHttpRequest("https://cloud.example/delete_order.php");

                    System.out.println("Cancel Order: " + result);

                    JSONObject cancelOrderData = new JSONObject(result);

                    // Only the exact value "error" stops the task; any other value continues, and
                    // a response without "result" throws into the catch block.
                    if(cancelOrderData.getString("result").equals("error")){

                        publishProgress(cancelOrderData.getString("message"));
                        return null;

                    }


                    //Get the firebase token
                    String token = FirebaseInstanceId.getInstance().getToken();

                    JsonParser addOrderRequest = new JsonParser();
                    // config_id is configId.get(ammountId), and ammountId is 0 on this path
                    // because the free radio reset it. For example, with configId ["11", "12",
                    // "13"] the free order sends "11".
                    addOrderRequest.request(new String[]{
                                    "iccid",
                                    "client_id",
                                    "pid",
                                    "config_id",
                                    "firebase_token",
                                    "device",
                            },
                            new String[]{
                                    URLEncoder.encode(mSimICCID, "UTF-8"),
                                    URLEncoder.encode(clientId, "UTF-8"),
                                    URLEncoder.encode(productId, "UTF-8"),
                                    URLEncoder.encode(configId.get(ammountId), "UTF-8"),
                                    URLEncoder.encode(token == null ? "" : token, "UTF-8"),
                                    URLEncoder.encode("Android", "UTF-8"),
                            });

                    String addOrderResult = addOrderRequest.makeHttpRequest("https://cloud.example/add_order.php");

                    System.out.println("Add Order: " + addOrderResult);

                    JSONObject addOrderData = new JSONObject(addOrderResult);

                    // Both keys are read before "result" is checked, so a response without them
                    // ends in the catch block rather than in the error branch.
                    String orderId = addOrderData.getString("orderid");

                    invoiceId = addOrderData.getString("invoiceid");

                    // "error" shows the message and stops, and "success" continues to the service
                    // lookup. Any other value skips both branches and the task ends with
                    // upgradable unchanged.
                    if(addOrderData.getString("result").equals("error")){

                        //Show the message
                        publishProgress(addOrderData.getString("message"));
                        return null;

                    }else if(addOrderData.getString("result").equals("success")){

                        JsonParser getServiceIdRequest = new JsonParser();
                        getServiceIdRequest.request(new String[]{
                                        "order_id"
                                },
                                new String[]{
                                        URLEncoder.encode(orderId, "UTF-8")
                                });

                        String serviceIdResult = getServiceIdRequest.makeHttpRequest("https://cloud.example/get_service_id.php");

                        System.out.println("Get Service Id: " + serviceIdResult);

                        // The body is taken as the service id as-is, not parsed as JSON. An empty
                        // body goes to the else branch, which shows the add-order message.
                        if(!serviceIdResult.equals("")){

                            JsonParser updateCredentialsRequest = new JsonParser();
                            // Username and password are read fresh from preferences, and the
                            // encrypted serial key is always sent empty on this path.
                            updateCredentialsRequest.request(new String[]{
                                            "service_id",
                                            "email",
                                            "password",
                                            "encrypted_serial_key",
                                            "product_id",
                                    },
                                    new String[]{
                                            URLEncoder.encode(serviceIdResult, "UTF-8"),
                                            URLEncoder.encode(preferences.getString("username", ""), "UTF-8"),
                                            URLEncoder.encode(preferences.getString("password", ""), "UTF-8"),
                                            URLEncoder.encode("", "UTF-8"),
                                            URLEncoder.encode(productId, "UTF-8")
                                    });

                            String serviceIdCredentialsResult = updateCredentialsRequest.makeHttpRequest("https://cloud.example/update_credentials.php");

                            System.out.println("Update Credentials: " + serviceIdCredentialsResult);

                            JSONObject serviceIdCredentialsData = new JSONObject(serviceIdCredentialsResult);

                            if(serviceIdCredentialsData.getString("result").equals("error")){

                                publishProgress(serviceIdCredentialsData.getString("message"));
                                return null;

                            }

                            // The order is accepted last, after its credentials have been updated.
                            JsonParser acceptOrderRequest = new JsonParser();
                            acceptOrderRequest.request(new String[]{
                                            "order_id"
                                    },
                                    new String[]{
                                            URLEncoder.encode(orderId, "utf-8")
                                    });

                            String acceptOrderResult = acceptOrderRequest.makeHttpRequest("https://cloud.example/accept_order.php");

                            System.out.println("Accept Order: " + acceptOrderResult);

                            JSONObject acceptOrderData = new JSONObject(acceptOrderResult);

                            if(acceptOrderData.getString("result").equals("error")){

                                publishProgress(acceptOrderData.getString("message"));
                                return null;

                            }else{

                                // The only place in this task where navigation is enabled; every
                                // error path returns before it.
                                upgradable = true;

                            }

                        }else{

                            //Show the message
                            publishProgress(addOrderData.getString("message"));
                            return null;

                        }


                    }


                }catch(Exception e){
                    // Catches JSON, encoding, parsing and index errors alike. They are only
                    // logged: no toast is shown and upgradable keeps its value.
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The dialog is dismissed after success, error and exception alike.
                if(dialog.isShowing() && dialog!=null){
                    dialog.dismiss();
                }

                loading.setVisibility(View.GONE);

                replace.setEnabled(true);

                // On success the current Activity is finished and Login is started. finish only
                // asks for the Activity to close, so the following startActivity still runs on the
                // same context.
                if(upgradable) {

                    Intent login = new Intent(context, Login.class);
                    ((Activity)context).finish();
                    context.startActivity(login);
                }

                super.onPostExecute(aVoid);
            }
        };

        processTask.execute();

    }

    /**
     * Paid account product process steps
     */
    private void processPaidProduct(){

        // Same sequence as processFreeProduct, but without the account status and local database
        // updates, and it posts to add_paid_order.
        AsyncTask<Void, String, Void> processTask = new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                replace.setEnabled(false);

                //Initialize the loading text view
                loading = dialog.findViewById(R.id.sim_card_dialog_optional_text);
                loading.setVisibility(View.VISIBLE);
                //Use a software layer
                loading.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                loading.setTextSize(14);
                loading.setTextColor(Color.parseColor("#79869a"));
                //Typewriter effect
                loading.setCharacterDelay(500);
                //Init the loading text
                loading.animateText(context.getResources().getString(R.string.loading_label));

            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();

            }

            @Override
            protected Void doInBackground(Void... voids) {


                try {

                    //Cancel the previous order
                    JsonParser jsonParser = new JsonParser();
                    // As in the free flow, a failed delete stops the task before a paid order is
                    // added.
                    jsonParser.request(new String[]{
                                    "order_id",
                                    "username",
                            },
                            new String[]{
                                    orderid,
                                    preferences.getString("username", "")});

                    String result = jsonParser.makeHttpRequest("https://cloud.example/delete_order.php");

                    System.out.println("Cancel Order: " + result);

                    JSONObject cancelOrderData = new JSONObject(result);

                    if(cancelOrderData.getString("result").equals("error")){

                        publishProgress(cancelOrderData.getString("message"));
                        return null;

                    }

                    //Get the firebase token
                    String token = FirebaseInstanceId.getInstance().getToken();


                    JsonParser addPaidOrderRequest = new JsonParser();
                    // The billing cycle comes from the "type" preference; the cycle radios only
                    // write "price". ammountId is at least 1 here, because the confirm button
                    // calls this only when it is not 0.
                    addPaidOrderRequest.request( new String[]{
                                    "config_id",
                                    "type",
                                    "product_id",
                                    "iccid",
                                    "client_id",
                                    "firebase_token",
                                    "device",
                                    "auto_renew"
                            },
                            new String[]{
                                    URLEncoder.encode(configId.get(ammountId), "UTF-8"),
                                    URLEncoder.encode(preferences.getString("type", ""), "UTF-8"),
                                    URLEncoder.encode(productId, "UTF-8"),
                                    URLEncoder.encode(mSimICCID, "UTF-8"),
                                    URLEncoder.encode(clientId, "UTF-8"),
                                    URLEncoder.encode(token == null ? "" : token, "UTF-8"),
                                    URLEncoder.encode("Android", "UTF-8"),
                                    URLEncoder.encode("on", "UTF-8"),
                            });

                    String addPaidOrderResult = addPaidOrderRequest.makeHttpRequest("https://cloud.example/add_paid_order.php");

                    System.out.println("Add Paid Order: " + addPaidOrderResult);

                    JSONObject addPaidOrderData = new JSONObject(addPaidOrderResult);

                    // Read before "result" is checked, as in the free flow, so a response missing
                    // "orderid" or "invoiceid" ends in the catch block.
                    String paidOrderId = addPaidOrderData.getString("orderid");

                    invoiceId = addPaidOrderData.getString("invoiceid");

                    if(addPaidOrderData.getString("result").equals("error")){

                        publishProgress(addPaidOrderData.getString("message"));
                        return null;
                    }else if(addPaidOrderData.getString("result").equals("success")){

                        JsonParser getServiceIdRequest = new JsonParser();
                        getServiceIdRequest.request(new String[]{
                                    "order_id"
                                },
                                new String[]{
                                        URLEncoder.encode(paidOrderId, "UTF-8")
                                });

                        String serviceIdResult = getServiceIdRequest.makeHttpRequest("https://cloud.example/get_service_id.php");

                        System.out.println("Get Paid Service Id: " + serviceIdResult);

                        // An empty body means no service id; the else branch then shows the
                        // add-order message.
                        if(!serviceIdResult.equals("")){

                            JsonParser updateCredentialsRequest = new JsonParser();
                            updateCredentialsRequest.request(new String[]{
                                            "service_id",
                                            "email",
                                            "password",
                                            "encrypted_serial_key",
                                            "product_id",
                                    },
                                    new String[]{
                                            URLEncoder.encode(serviceIdResult, "UTF-8"),
                                            URLEncoder.encode(preferences.getString("username", ""), "UTF-8"),
                                            URLEncoder.encode(preferences.getString("password", ""), "UTF-8"),
                                            URLEncoder.encode("", "UTF-8"),
                                            URLEncoder.encode(productId, "UTF-8")
                                    });

                            String serviceIdCredentialsResult = updateCredentialsRequest.makeHttpRequest("https://cloud.example/update_credentials.php");

                            System.out.println("Update Paid Credentials: " + serviceIdCredentialsResult);

                            JSONObject serviceIdCredentialsData = new JSONObject(serviceIdCredentialsResult);

                            if(serviceIdCredentialsData.getString("result").equals("error")){

                                publishProgress(serviceIdCredentialsData.getString("message"));
                                return null;

                            }

                            JsonParser acceptOrderRequest = new JsonParser();
                            acceptOrderRequest.request(new String[]{
                                            "order_id"
                                    },
                                    new String[]{
                                            URLEncoder.encode(paidOrderId, "utf-8")
                                    });

                            String acceptPaidOrderResult = acceptOrderRequest.makeHttpRequest("https://cloud.example/accept_order.php");

                            System.out.println("Accept Paid Order: " + acceptPaidOrderResult);

                            JSONObject acceptPaidOrderData = new JSONObject(acceptPaidOrderResult);

                            if(acceptPaidOrderData.getString("result").equals("error")){

                                publishProgress(acceptPaidOrderData.getString("message"));
                                return null;

                            }else{

                                // Set only after accept_order answers without an error.
                                upgradable = true;

                            }

                        }else{

                            publishProgress(addPaidOrderData.getString("message"));
                            return null;
                        }

                    }

                }catch(Exception e){
                    // Any exception is only logged; the dialog is still dismissed in onPostExecute
                    // and upgradable keeps its value.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog closes and the confirm button is enabled again whatever the outcome.
                if(dialog.isShowing() && dialog!=null){
                    dialog.dismiss();
                }

                loading.setVisibility(View.GONE);
                replace.setEnabled(true);

                // Starts ExpiredActivity with the username and the new order's invoice id. Unlike
                // the free flow, the current Activity is left open.
                if(upgradable){

                    Intent jcc = new Intent(context, ExpiredActivity.class);
                    jcc.putExtra("username", preferences.getString("username", ""));
                    jcc.putExtra("invoice_id", invoiceId);
                    context.startActivity(jcc);

                }

                super.onPostExecute(aVoid);
            }
        };

        processTask.execute();

    }

    /**
     * Escape characters
     * @param passwordValue - String
     * @return String
     */
    private String handleEscapeCharacter(String passwordValue){

        // Each entity is replaced in array order, "&gt;" first and "&amp;" third. For example,
        // "a&amp;lt;b" becomes "a&lt;b" and is not decoded a second time, because "&lt;" was
        // already processed.
        String[] specialCharacters = new String[]{"&gt;", "&lt;", "&amp;", "&quot;", "&apos;"};
        String[] replaceCharacters = new String[]{">", "<", "&", "\"\"", "'"};

        for(int i = 0; i < specialCharacters.length; i++ ){
            // String.replace replaces every literal occurrence, not a regex match, so the entities
            // need no escaping.
            passwordValue = passwordValue.replace(specialCharacters[i], replaceCharacters[i]);
        }

        return passwordValue;
    }


    //Add the options as radio buttons to the paid group
    private void showTypes(){

        // This local shadows the field of the same name and defaults to "monthly" when no
        // preference is stored; the field is set only in onClick and in the cycle radios.
        String type = preferences.getString("type", "monthly");

        for(int i = 0; i < options.size(); i++){

            // Index 0 never becomes a button. That first option is the one the free order sends,
            // and it keeps ammountId 0 meaning "no paid option".
            if(i != 0) {
                RadioButton button = new RadioButton(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                params.topMargin = 20;
                params.leftMargin = 20;
                button.setPadding(0, 30, 0, 30);
                button.setLayoutParams(params);
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setBackgroundResource(R.drawable.account_fields_background);
                button.setButtonDrawable(R.drawable.custom_radiobutton);
                button.setScaleX(0.8f);
                button.setScaleY(0.8f);
                button.setTextSize(15);
                button.setTextColor(Color.parseColor("#79869a"));

                // If the stored type is neither "monthly" nor "annually", the button gets no text
                // but is still added and clickable.
                if (type.equals("monthly")) {

                    // For example, with options ["2GB", "10GB", "50GB"] and a stored space of
                    // "10GB", index 1 is added but GONE and only index 2 shows its label.
                    if (preferences.getString("selected_package_space", "2GB").equals(options.get(i))) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setText(String.format(context.getResources().getString(R.string.retail_product_label), options.get(i), monthly.get(i), type));
                    }

                } else if (type.equals("annually")) {

                    if (preferences.getString("selected_package_space", "2GB").equals(options.get(i))) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setText(String.format(context.getResources().getString(R.string.retail_product_label), options.get(i), annually.get(i), type));
                    }

                }

                // The id is the option's index in the four lists; onClick reads it back to pick
                // the config id and the prices.
                button.setId(i);
                button.setTag(options.get(i));
                // Every option button shares this object as listener, which is why onClick works
                // out the option from the view's id and tag.
                button.setOnClickListener(this);
                paidRadioGroup.addView(button);

            }
        }

    }

    @Override
    public void onClick(View v) {

        // Never 0 here, because showTypes gives index 0 no button.
        ammountId = v.getId();
        // The tag is the option name set in showTypes.
        space = v.getTag().toString();
        // Defaults to "" here, while showTypes defaults to "monthly". With no stored type both
        // cycle radios stay visible and receive no new text.
        type = preferences.getString("type","");

        // Both radios are shown first, and then the one that does not match the stored type is
        // hidden and disabled.
        monthlyRadio.setVisibility(View.VISIBLE);
        annuallyRadio.setVisibility(View.VISIBLE);


        // The tags carry the clicked option's prices, so the listeners below can store the
        // matching price when a radio is checked.
        monthlyRadio.setTag(monthly.get(v.getId()));
        annuallyRadio.setTag(annually.get(v.getId()));

        if(type.equals("monthly")){
            monthlyRadio.setText(String.format(context.getResources().getString(R.string.billing_cycle_monthly_label), monthly.get(v.getId())));
            annuallyRadio.setEnabled(false);
            annuallyRadio.setVisibility(View.INVISIBLE);

        }else if(type.equals("annually")){
            annuallyRadio.setText(String.format(context.getResources().getString(R.string.billing_cycle_annually_label), annually.get(v.getId())));
            monthlyRadio.setEnabled(false);
            monthlyRadio.setVisibility(View.INVISIBLE);

        }

        // setOnCheckedChangeListener replaces the previous listener, so repeated option clicks
        // leave each radio with a single listener.
        monthlyRadio.setOnCheckedChangeListener((compoundButton, b) -> {

            if(b){

                type = "monthly";

                Log.v("Price: ", compoundButton.getTag().toString());

                // apply writes the preference asynchronously, so the value is in memory at once
                // but may reach disk later.
                SharedPreferences.Editor price = preferences.edit();
                price.putString("price", compoundButton.getTag().toString());
                price.apply();
            }else{
                // Unchecking stores an empty price rather than removing the key.
                SharedPreferences.Editor price = preferences.edit();
                price.putString("price", "");
                price.apply();
            }

        });

        annuallyRadio.setOnCheckedChangeListener((compoundButton, b) -> {

            if(b){

                type = "annually";
                Log.v("Price: ", compoundButton.getTag().toString());

                SharedPreferences.Editor price = preferences.edit();
                price.putString("price", compoundButton.getTag().toString());
                price.apply();

            }else{

                SharedPreferences.Editor price = preferences.edit();
                price.putString("price", "");
                price.apply();

            }

        });


    }

    /**
     * Builds both cycle radios hidden. It must run before any option click, because onClick uses
     * monthlyRadio and annuallyRadio without a null check.
     */
    private void showRadioButton(){

        LinearLayout.LayoutParams params;
        //Activate the radio group
        lastRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        lastRadioGroup.setVisibility(View.VISIBLE);


        monthlyRadio = new RadioButton(context);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 20;
        params.leftMargin = 30;
        monthlyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
        monthlyRadio.setScaleX(0.8f);
        monthlyRadio.setScaleY(0.8f);
        monthlyRadio.setTextColor(Color.parseColor("#79869a"));
        // Stays invisible until an option click in onClick makes it visible.
        monthlyRadio.setVisibility(View.INVISIBLE);

        annuallyRadio = new RadioButton(context);
        annuallyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
        annuallyRadio.setScaleX(0.8f);
        annuallyRadio.setScaleY(0.8f);
        annuallyRadio.setTextColor(Color.parseColor("#79869a"));
        annuallyRadio.setVisibility(View.INVISIBLE);

        lastRadioGroup.addView(monthlyRadio);
        lastRadioGroup.addView(annuallyRadio);


        // The params built above are applied to the whole group, not to either radio.
        lastRadioGroup.setLayoutParams(params);

    }
}
