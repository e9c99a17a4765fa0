package dorvivel.com.dorvivel;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {

    Dialog newDialog;
    TextView dialogTitle;
    TextView message;
    Button okay;
    ProgressBar horizontal;
    ImageView dialogBar;
    TextView progressBarText;
    NotificationCompat.Builder builder;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    //Webservices
    String GET_PRODUCTS = "https://cloud.example/get_product.php";
    String json = "";
    String ADD_ORDER = "https://cloud.example/add_order.php";
    String GET_SERVICE_ID = "https://cloud.example/get_service_id.php";
    String UPDATE_CREDENTIALS = "https://cloud.example/update_credentials.php";
    String ACCEPT_ORDER = "https://cloud.example/accept_order.php";
    String CANCEL_ORDER = "https://cloud.example/delete_order.php";
    String CHECK_SERIAL_KEY = "https://cloud.example/check_serial_key.php";

    //Activity Variables
    Dialog dialog;
    LinearLayout linearLayout;
    RadioButton freeProduct;
    RadioButton paidProduct;
    RadioGroup radioGroup;
    RadioGroup paidRadioGroup;
    RadioGroup lastRadioGroup;
    SharedPreferences preferences;
    String serviceId = "";
    String mSimICCID = "";
    String productId = "";
    String name = "";
    ArrayList<String> options;
    ArrayList<String> configId;
    ArrayList<String> monthly;
    ArrayList<String> annually;
    Button replace;
    String space = "";
    String clientId = "";
    String orderId = "";
    String invoiceId = "";
    String orderid = "";

    String serialAgentId = "";
    String serialStatus = "";
    String serialProductId = "";
    String encryptedSerialKey = "";
    String serialConfigId = "";
    String serialBillingCycle = "";
    String username = "";
    String password = "";
    int ammountId = 0;
    boolean upgradable = false;
    Typewriter loading;

    /**
     * Builds the expiry dialog; "clickable" sets whether it and the product chooser opened from it
     * can be dismissed with back or an outside tap.
     */
    public void showExpirationDialog(Boolean clickable){

        newDialog = new Dialog(this);
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(newDialog.getWindow() != null) {
            // The null check above already guards this, so requireNonNull can never throw here.
            Objects.requireNonNull(newDialog.getWindow())
                    .setBackgroundDrawableResource(android.R.color.transparent);
        }
            newDialog.setContentView(R.layout.layout_first_level_dialog);
            newDialog.setCancelable(clickable);

            TextView dTitle = newDialog.findViewById(R.id.first_dialog_title);
            dTitle.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            dTitle.setText(getResources().getString(R.string.warning_string));

            ImageView dIcon = newDialog.findViewById(R.id.first_dialog_icon);
            dIcon.setImageResource(R.drawable.expiration_icon);

            message = newDialog.findViewById(R.id.first_dialog_message);
            message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            message.setText(getResources().getString(R.string.account_expired));

            horizontal = newDialog.findViewById(R.id.first_dialog_horizontal_progress);
            horizontal.setVisibility(View.INVISIBLE);

            progressBarText = newDialog.findViewById(R.id.first_dialog_progress_bar_text);
            progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            dialogBar = newDialog.findViewById(R.id.first_dialog_progress_bar);
            dialogBar.setVisibility(View.INVISIBLE);

            Button cancel = newDialog.findViewById(R.id.first_dialog_cancel);
            cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            cancel.setVisibility(View.INVISIBLE);
            cancel.setEnabled(false);

            okay = newDialog.findViewById(R.id.first_dialog_okay);
            okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            okay.setText(getResources().getString(R.string.update_product_label));
            okay.setEnabled(true);
            // Sends the user to ExpiredActivity with an empty invoice_id, so that screen gets no
            // invoice from this path.
            okay.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ExpiredActivity.class);
                intent.putExtra("username",username);
                intent.putExtra("invoice_id","");
            startActivity(intent);
            overridePendingTransition(R.anim.animation1,R.anim.animation);
            });

        Button changePlan = newDialog.findViewById(R.id.first_dialog_optional_button);
        changePlan.setText(getResources().getString(R.string.change_plan));
        changePlan.setVisibility(View.VISIBLE);
        changePlan.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {

                // The label stays "please wait" until the products load, and a second tap starts
                // another fetch that recreates the lists below.
                changePlan.setText(getResources().getString(R.string.please_wait));

                // The lists are recreated on every tap, so a repeated tap does not duplicate
                // entries. Their indexes line up: options[i], configId[i], monthly[i] and
                // annually[i] describe the same option.
                options = new ArrayList<>();
                configId = new ArrayList<>();
                monthly = new ArrayList<>();
                annually = new ArrayList<>();

                // The network call runs off the main thread; the results go into the lists above,
                // and onPostExecute builds the views from them.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        JsonParser parser = new JsonParser();
                        String[] names = new String[]{"sim_iccid"};
                        // With no stored "iccid", an empty string is sent as sim_iccid.
                        String[] values = new String[]{settings.getString("iccid","")};
                        parser.request(names,values);
                        json = parser.makeHttpRequest(GET_PRODUCTS);
                        System.out.println("Get Products: " + json);
                        try{
                            JSONObject jsonObject = new JSONObject(json);
                            jsonObject = jsonObject.getJSONObject("products");
                            JSONArray jsonArray = jsonObject.getJSONArray("product");
                            for(int i = 0; i < jsonArray.length() ; i++){
                                jsonObject = jsonArray.getJSONObject(i);
                                // Only the product named exactly "MobDrive" is read. If several
                                // match, productId and name keep the last match while the lists
                                // take options from all of them.
                                if(jsonObject.getString("name").equals("MobDrive")){

                                    productId = jsonObject.getString("pid");
                                    name = jsonObject.getString("name");
                                    JSONArray jsonArray1 = jsonObject.getJSONObject("configoptions").
                                            getJSONArray("configoption");
                                    for(int j = 0; j < jsonArray1.length(); j++){

                                         JSONArray jsonArray2 = jsonArray1.getJSONObject(j).
                                                 getJSONObject("options").getJSONArray("option");

                                            for(int k = 0; k < jsonArray2.length(); k++){
                                                jsonObject = jsonArray2.getJSONObject(k);

                                                options.add(jsonObject.getString("name"));
                                                configId.add(jsonObject.getString("id"));
                                                // Only EUR prices are read, and an option without a
                                                // "pricing.EUR" block throws. The catch below then
                                                // ends parsing and keeps only the options read so
                                                // far.
                                                jsonObject = jsonObject.getJSONObject("pricing").
                                                        getJSONObject("EUR");
                                                monthly.add(jsonObject.getString("monthly"));
                                                annually.add(jsonObject.getString("annually"));

                                    }
                            }
                        }

                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        // The expiry dialog is closed before the chooser opens, so only one of the
                        // two is shown.
                        if(newDialog.isShowing()){
                            newDialog.dismiss();
                        }

                        // These groups are made in code on each load. The listeners below toggle
                        // their visibility, so they must exist before any radio button can be
                        // checked.
                        lastRadioGroup = new RadioGroup(MainActivity.this);
                        paidRadioGroup = new RadioGroup(MainActivity.this);
                        paidRadioGroup.setOrientation(RadioGroup.VERTICAL);

                        dialog = new Dialog(MainActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        if(dialog.getWindow() != null) {
                            Objects.requireNonNull(dialog.getWindow())
                                    .setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                        }
                        dialog.setContentView(R.layout.sim_card_dialog);
                        // The chooser uses the same cancelable setting as the expiry dialog.
                        dialog.setCancelable(clickable);

                        dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
                        dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        String title = getResources().getString(R.string.choose_product_string);
                        dialogTitle.setText(title);

                        linearLayout = dialog.findViewById(R.id.sim_card_dialog_linear_layout);
                        radioGroup = dialog.findViewById(R.id.sim_card_dialog_radio_group);
                        radioGroup.setOrientation(RadioGroup.VERTICAL);

                        RadioButton serialKey = new RadioButton(MainActivity.this);
                        EditText serialField = new EditText(MainActivity.this);
                        TextView redirectToJcc = new TextView(MainActivity.this);

                        freeProduct = new RadioButton(MainActivity.this);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.START;
                        params.topMargin = 5;
                        params.leftMargin = 30;
                        freeProduct.setLayoutParams(params);
                        freeProduct.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        freeProduct.setButtonDrawable(R.drawable.custom_radiobutton);
                        freeProduct.setScaleX(0.8f);
                        freeProduct.setScaleY(0.8f);
                        freeProduct.setTextColor(Color.parseColor("#79869a"));
                        freeProduct.setText(getResources().getString(R.string.free_account_dropdown));
                        // The free plan records "2GB" in preferences under
                        // "selected_package_space", hides the paid and serial-key controls and
                        // resets ammountId to 0.
                        freeProduct.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked) {
                            space = "2GB";
                            // This local editor hides the field of the same name. commit() writes
                            // to storage synchronously on the main thread.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("selected_package_space",space);
                            editor.commit();
                            redirectToJcc.setVisibility(View.GONE);
                            paidRadioGroup.setVisibility(View.GONE);
                            lastRadioGroup.setVisibility(View.GONE);
                            serialField.setVisibility(View.GONE);
                            ammountId = 0;
                        }
                        });

                        paidProduct = new RadioButton(MainActivity.this);
                        paidProduct.setLayoutParams(params);
                        paidProduct.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        paidProduct.setButtonDrawable(R.drawable.custom_radiobutton);
                        paidProduct.setScaleX(0.8f);
                        paidProduct.setScaleY(0.8f);
                        paidProduct.setTextColor(Color.parseColor("#79869a"));
                        paidProduct.setText(getResources().getString(R.string.paid_account_dropdown));
                        // The paid plan shows its options and the payment note but leaves
                        // ammountId unchanged, so a value set from the option list stays in place.
                        paidProduct.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked) {
                            redirectToJcc.setVisibility(View.VISIBLE);
                            paidRadioGroup.setVisibility(View.VISIBLE);
                            lastRadioGroup.setVisibility(View.VISIBLE);
                            serialField.setVisibility(View.GONE);
                        }
                        });

                        radioGroup.setLayoutParams(params);
                        radioGroup.addView(freeProduct);
                        radioGroup.addView(paidProduct);

                        paidRadioGroup.setLayoutParams(params);
                        // Starts INVISIBLE, so it keeps its space; the listeners switch it between
                        // VISIBLE and GONE.
                        paidRadioGroup.setVisibility(View.INVISIBLE);
                        linearLayout.addView(paidRadioGroup);

                        // These build the paid option rows from the lists filled in the
                        // background. They must run after paidRadioGroup has been added to the
                        // layout.
                        showTypes();
                        showRadioButton();

                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linearLayoutParams.gravity = Gravity.START;
                        linearLayoutParams.topMargin = 10;
                        linearLayoutParams.leftMargin = 30;
                        redirectToJcc.setLayoutParams(linearLayoutParams);
                        redirectToJcc.setGravity(Gravity.CENTER);
                        redirectToJcc.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        redirectToJcc.setTextSize(14);
                        redirectToJcc.setTextColor(Color.parseColor("#0878BC"));
                        redirectToJcc.setText(getResources().getString(R.string.redirect_jcc_info));


                        serialKey.setLayoutParams(params);
                        serialKey.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        serialKey.setButtonDrawable(R.drawable.custom_radiobutton);
                        serialKey.setScaleX(0.8f);
                        serialKey.setScaleY(0.8f);
                        serialKey.setTextColor(Color.parseColor("#79869a"));
                        serialKey.setText(getResources().getString(R.string.serial_key_title));
                        serialKey.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            // Choosing a serial key resets ammountId to 0 and shows only the key
                            // field.
                            if (isChecked) {                ammountId = 0;
                                paidRadioGroup.setVisibility(View.GONE);
                                lastRadioGroup.setVisibility(View.GONE);
                                redirectToJcc.setVisibility(View.GONE);
                                serialField.setVisibility(View.VISIBLE);
                            }
                        });

                        serialField.setLayoutParams(linearLayoutParams);
                        serialField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        serialField.setHint(getResources().getString(R.string.serial_key_enter_label));
                        serialField.setTextSize(12);
                        serialField.setTextColor(Color.parseColor("#79869a"));
                        serialField.setBackgroundResource(R.drawable.account_fields_background);
                        // The watcher inserts dashes as the user types; processSerialKeyProduct
                        // strips them again.
                        serialField.addTextChangedListener(new FourDigitCardFormatWatcher());

                        linearLayout.addView(redirectToJcc);
                        // serialKey is added to radioGroup after the free and paid buttons, so the
                        // three stay mutually exclusive.
                        radioGroup.addView(serialKey);
                        linearLayout.addView(serialField);

                        replace = dialog.findViewById(R.id.sim_card_dialog_replace);
                        replace.setText(getResources().getString(R.string.change_plan));
                        replace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        replace.setOnClickListener(v -> {

                            // Runs on every tap, so repeated taps re-apply the escaping to the
                            // already escaped password.
                            password = handleEscapeCharacter(password);

                            if(freeProduct.isChecked()){
                                processFreeProduct();
                            }else if(paidProduct.isChecked()){
                                processPaidProduct();
                            }else if(serialKey.isChecked() && !serialField.getText().toString().equals("")){
                                processSerialKeyProduct(serialField.getText().toString());
                            }
                        });

                        dialog.show();

                        // Runs after show(). Checking "paid" here makes it the default selection
                        // and shows the paid controls when the chooser opens.
                        paidProduct.performClick();

                        super.onPostExecute(aVoid);
                    }
                }.execute();

            }
        });
        newDialog.show();
    }

    /**
     * Runs a fixed chain of requests: cancel the old order, check the key, add the order, get the
     * service id, update the credentials, accept the order. Any "error" result shows a toast and
     * ends the chain. Only full success sets upgradable and moves to Login.
     */
    public void processSerialKeyProduct(String serial){

        new AsyncTask<Void, String, Void>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The button is disabled while the chain runs and re-enabled in onPostExecute, so
                // a second tap cannot start a parallel chain.
                replace.setEnabled(false);
                loading = dialog.findViewById(R.id.sim_card_dialog_optional_text);
                loading.setVisibility(View.VISIBLE);
                loading.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                loading.setTextSize(14);
                loading.setTextColor(Color.parseColor("#79869a"));
                loading.setCharacterDelay(500);
                loading.animateText(getResources().getString(R.string.loading_label));

            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Error messages from the background steps are delivered here to be shown on the
                // main thread.
                mytoast(values[0]);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try{
                    JsonParser parser = new JsonParser();
                    String[] names = new String[]{"order_id","username"};
                    String[] values = new String[]{orderid,
                            username};
                    parser.request(names,values);

                    // The existing order (orderid) is cancelled first. If a later step fails, the
                    // user is left without the old order and without a new one.
                    json = parser.makeHttpRequest(CANCEL_ORDER);
                    System.out.println("Cancel Order: " + json);

                    JSONObject response = new JSONObject(json);
                    if(response.getString("result").equals("error")){
                        this.publishProgress(response.getString("message"));
                    }else {

                        // Strip the dashes inserted by the card format watcher
                        StringBuilder serialKey = new StringBuilder();
                        // Example: "ABCD-EFGH-IJKL" becomes "ABCDEFGHIJKL".
                        String[] splittedSerialKey = serial.split("-");
                        for (String s : splittedSerialKey) {
                            serialKey.append(s);
                        }

                        // Without a dash, split already returns the whole string, so this rebuild
                        // gives the same result.
                        if(!serial.contains("-")){
                            serialKey = new StringBuilder();
                            serialKey.append(serial);
                        }

                        parser = new JsonParser();
                        names = new String[]{"serial_key"};
                        values = new String[]{URLEncoder.encode(serialKey.toString(),"UTF-8")};
                        parser.request(names, values);

                        String serialKeyJson = parser.makeHttpRequest(CHECK_SERIAL_KEY);
                        System.out.println("Serial Key: " + serialKeyJson);

                        response = new JSONObject(serialKeyJson);
                        serialStatus = response.getString("status");

                        if (serialStatus.equals("success")) {
                            serialAgentId = response.getString("agentid");
                            serialProductId = response.getString("productid");
                            serialConfigId = response.getString("configid");
                            encryptedSerialKey = response.getString("encrypted_serial_key");
                            serialBillingCycle = response.getString("billing_cycle");

                            // A null token makes URLEncoder.encode throw below; the catch only
                            // logs it, so the chain stops with no message to the user.
                            String firebaseToken = FirebaseInstanceId.getInstance().getToken();

                            parser = new JsonParser();
                            names = new String[]{"iccid",
                                    "client_id", "pid",
                                    "config_id", "firebase_token",
                                    "device", "billing_cycle"};
                            values = new String[]{URLEncoder.encode(mSimICCID, "UTF-8"),
                                    URLEncoder.encode(clientId, "UTF-8"),
                                    URLEncoder.encode(serialProductId, "UTF-8"),
                                    URLEncoder.encode(serialConfigId, "UTF-8"),
                                    URLEncoder.encode(firebaseToken, "UTF-8"),
                                    URLEncoder.encode("Android", "UTF-8"),
                                    URLEncoder.encode(serialBillingCycle, "UTF-8")};
                            parser.request(names, values);
                            json = parser.makeHttpRequest(ADD_ORDER);
                            System.out.println("Add Order: " + json);

                            response = new JSONObject(json);
                            // orderid and invoiceid are read before "result" is checked, so an
                            // error reply without them throws into the catch and its message never
                            // reaches the user.
                            orderId = response.getString("orderid");
                            invoiceId = response.getString("invoiceid");
                            if(response.getString("result").equals("error")){
                                this.publishProgress(response.getString("message"));
                            }else if(response.getString("result").equals("success")) {

                                parser = new JsonParser();
                                String[] names4 = new String[]{"order_id"};
                                String[] values4 = new String[]{URLEncoder.encode(orderId, "UTF-8")};
                                parser.request(names4, values4);
                                json = parser.makeHttpRequest(GET_SERVICE_ID);
                                System.out.println("Get Service Id: " + json);

                                // The raw response body is used as the service id. Any non-empty
                                // reply, even an error text, counts as success.
                                serviceId = json;
                                if (!serviceId.equals("")) {

                                    parser = new JsonParser();
                                    names = new String[]{"service_id", "email", "password", "encrypted_serial_key", "product_id"};
                                    values = new String[]{URLEncoder.encode(serviceId, "UTF-8"), URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), URLEncoder.encode(encryptedSerialKey, "UTF-8"), URLEncoder.encode(serialProductId,"UTF-8")};
                                    parser.request(names, values);
                                    json = parser.makeHttpRequest(UPDATE_CREDENTIALS);
                                    System.out.println("Update Credentials: " + json);

                                    response = new JSONObject(json);
                                    if (response.getString("result").equals("error")) {
                                        this.publishProgress(response.getString("message"));
                                    } else {

                                        parser = new JsonParser();
                                        names = new String[]{"order_id"};
                                        values = new String[]{URLEncoder.encode(orderId, "utf-8")};
                                        parser.request(names, values);
                                        json = parser.makeHttpRequest(ACCEPT_ORDER);
                                        System.out.println("Accept Order: " + json);

                                        response = new JSONObject(json);
                                        if (response.getString("result").equals("error")) {
                                            this.publishProgress(response.getString("message"));
                                        } else {
                                            upgradable = true;
                                        }
                                    }
                                } else {
                                    // The response here is still the ADD_ORDER reply, so the toast
                                    // repeats that reply's "message" field, which may be missing
                                    // and throw.
                                    this.publishProgress(response.getString("message"));
                                }
                            }
                        } else {
                            this.publishProgress(response.getString("serial_message"));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loading.setVisibility(View.GONE);
                replace.setEnabled(true);
                // upgradable is a field that is never reset to false, so a success from an earlier
                // run stays set.
                if(upgradable){
                    Intent intent = new Intent(MainActivity.this,Login.class);
                    // finish() is called before startActivity, which is allowed; the activity
                    // closes after the Login screen starts, so back does not return here.
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(intent);
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }
}
