package dorvivel.com.dorvivel;
import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {
    String ADD_ORDER = "https://service.example/add_order.php";
    String GET_SERVICE_ID = "https://service.example/get_service_id.php";
    String UPDATE_CREDENTIALS = "https://service.example/update_credentials.php";
    String ACCEPT_ORDER = "https://service.example/accept_order.php";
    String CANCEL_ORDER = "https://service.example/delete_order.php";
    String ADD_PAID_ORDER = "https://service.example/add_paid_order.php";
    String SET_SIM_CARD_NAME = "https://service.example/set_sim_card_name.php";
    String json = "";
    String serviceId = "";
    String simCardName = "";
    String mSimICCID = "";
    String productId = "";
    String space = "";
    String type = "";
    String clientId = "";
    String orderId = "";
    String invoiceId = "";
    String orderid = "";
    String cloudUserId = "";
    String username = "";
    String password = "";
    int ammountId = 0;
    boolean upgradable = false;
    Button replace;
    ArrayList<String> options;
    ArrayList<String> monthly;
    ArrayList<String> annually;
    ArrayList<String> configId;
    Dialog dialog;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    RadioGroup lastRadioGroup;
    RadioGroup paidRadioGroup;
    RadioButton monthlyRadio;
    RadioButton annuallyRadio;
    Typewriter loading;

    @SuppressLint("StaticFieldLeak")
    public void processPaidProduct() {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                replace.setEnabled(false);
                loading = (Typewriter) dialog.findViewById(R.id.sim_card_dialog_optional_text);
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
                mytoast(values[0]);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // cancel order
                    JsonParser jsonParser = new JsonParser();
                    jsonParser.request(new String[]
                                    {"order_id", "username"},
                            new String[]{orderid, username});
                    json = jsonParser.makeHttpRequest(CANCEL_ORDER);
                    System.out.println("Cancel Order: " + json);

                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("result").equals("error"))
                        publishProgress(jsonObject.getString("message"));
                    else {
                        String firebase_token = FirebaseInstanceId.getInstance().getToken();
                        // add paid order
                        jsonParser = new JsonParser();
                        jsonParser.request(new String[]
                                        {"config_id", "type", "product_id", "iccid", "client_id", "firebase_token", "device", "auto_renew"},
                                new String[]{URLEncoder.encode(configId.get(ammountId), "UTF-8"), URLEncoder.encode(type, "UTF-8"), URLEncoder.encode(productId, "UTF-8"), URLEncoder.encode(mSimICCID, "UTF-8"), URLEncoder.encode(clientId, "UTF-8"), URLEncoder.encode(firebase_token, "UTF-8"), URLEncoder.encode("Android", "UTF-8"), URLEncoder.encode("on", "UTF-8")});
                        json = jsonParser.makeHttpRequest(ADD_PAID_ORDER);
                        System.out.println("Add Paid Order: " + json);
                        jsonObject = new JSONObject(json);
                        orderId = jsonObject.getString("orderid");
                        invoiceId = jsonObject.getString("invoiceid");
                        if (jsonObject.getString("result").equals("error"))
                            publishProgress(jsonObject.getString("message"));
                        else if (jsonObject.getString("result").equals("success")) {
                            // get service id
                            jsonParser = new JsonParser();
                            jsonParser.request(new String[]
                                    {"order_id"}, new String[]{URLEncoder.encode(orderId, "UTF-8")});
                            json = jsonParser.makeHttpRequest(GET_SERVICE_ID);
                            System.out.println("Get Paid Service Id: " + json);
                            serviceId = json;
                            if (!serviceId.equals("")) {
                                // update credentials
                                jsonParser = new JsonParser();
                                jsonParser.request(new String[]
                                                {"service_id", "email", "password", "encrypted_serial_key", "product_id"}, new String[]
                                                {URLEncoder.encode(serviceId, "UTF-8"), URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), URLEncoder.encode("", "UTF-8"), URLEncoder.encode(productId, "UTF-8")});
                                json = jsonParser.makeHttpRequest(UPDATE_CREDENTIALS);
                                System.out.println("Update Paid Credentials: " + json);

                                jsonObject = new JSONObject(json);
                                if (jsonObject.getString("result").equals("error"))
                                    publishProgress(jsonObject.getString("message"));
                                else {
                                    // accept order
                                    jsonParser = new JsonParser();
                                    jsonParser.request(new String[]
                                                    {"order_id"}, new String[]
                                                    {URLEncoder.encode(orderId, "utf-8")});
                                    json = jsonParser.makeHttpRequest(ACCEPT_ORDER);
                                    System.out.println("Accept Paid Order: " + json);

                                    jsonObject = new JSONObject(json);
                                    if (jsonObject.getString("result").equals("error"))
                                        publishProgress(jsonObject.getString("message"));
                                    else
                                        upgradable = true;
                                }
                            } else
                                publishProgress(jsonObject.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loading.setVisibility(View.GONE);
                replace.setEnabled(true);
                if (upgradable) {
                    Intent userIntent = new Intent(MainActivity.this, ExpiredActivity.class);
                    userIntent.putExtra("username", username);
                    userIntent.putExtra("invoice_id", invoiceId);
                    MainActivity.this.startActivity(userIntent);
                }
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    @SuppressLint("StaticFieldLeak")
    public void processFreeProduct() {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                replace.setEnabled(false);
                loading = (Typewriter) dialog.findViewById(R.id.sim_card_dialog_optional_text);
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
                mytoast(values[0]);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // update cloud
                    new CloudOption().execute("updateAccountStatus", cloudUserId, "0");

                    // update user details
                    UserDetails userDetails = new UserDetails(MainActivity.this);
                    userDetails.updateUserDetails("clientId", Integer.parseInt(clientId), "SET paidAccount=0");

                    // cancel order
                    JsonParser jsonParser = new JsonParser();
                    jsonParser.request(new String[]
                                    {"order_id", "username"},
                            new String[]{orderid, username});
                    json = jsonParser.makeHttpRequest(CANCEL_ORDER);
                    System.out.println("Cancel Order: " + json);

                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("result").equals("error"))
                        publishProgress(jsonObject.getString("message"));
                    else {
                        String firebase_token = FirebaseInstanceId.getInstance().getToken();
                        // add order
                        jsonParser = new JsonParser();
                        jsonParser.request(new String[]
                                        {"iccid", "client_id", "pid", "config_id", "firebase_token", "device"},
                                new String[]{URLEncoder.encode(mSimICCID, "UTF-8"), URLEncoder.encode(clientId, "UTF-8"), URLEncoder.encode(productId, "UTF-8"), URLEncoder.encode(configId.get(ammountId), "UTF-8"), URLEncoder.encode(firebase_token, "UTF-8"), URLEncoder.encode("Android", "UTF-8")});
                        json = jsonParser.makeHttpRequest(ADD_ORDER);
                        System.out.println("Add Order: " + json);
                        jsonObject = new JSONObject(json);
                        orderId = jsonObject.getString("orderid");
                        invoiceId = jsonObject.getString("invoiceid");
                        if (jsonObject.getString("result").equals("error"))
                            publishProgress(jsonObject.getString("message"));
                        else if (jsonObject.getString("result").equals("success")) {
                            // get service id
                            jsonParser = new JsonParser();
                            jsonParser.request(new String[]
                                    {"order_id"}, new String[]{URLEncoder.encode(orderId, "UTF-8")});
                            json = jsonParser.makeHttpRequest(GET_SERVICE_ID);
                            System.out.println("Get Service Id: " + json);
                            serviceId = json;
                            if (!serviceId.equals("")) {
                                // update credentials
                                jsonParser = new JsonParser();
                                jsonParser.request(new String[]
                                                {"service_id", "email", "password", "encrypted_serial_key", "product_id"}, new String[]
                                                {URLEncoder.encode(serviceId, "UTF-8"), URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), URLEncoder.encode("", "UTF-8"), URLEncoder.encode(productId, "UTF-8")});
                                json = jsonParser.makeHttpRequest(UPDATE_CREDENTIALS);
                                System.out.println("Update Credentials: " + json);
                                jsonObject = new JSONObject(json);
                                if (jsonObject.getString("result").equals("error"))
                                    publishProgress(jsonObject.getString("message"));
                                else {
                                    // accept order
                                    jsonParser = new JsonParser();
                                    jsonParser.request(new String[]
                                                    {"order_id"}, new String[]
                                                    {URLEncoder.encode(orderId, "utf-8")});
                                    json = jsonParser.makeHttpRequest(ACCEPT_ORDER);
                                    System.out.println("Accept Order: " + json);

                                    jsonObject = new JSONObject(json);
                                    if (jsonObject.getString("result").equals("error"))
                                        publishProgress(jsonObject.getString("message"));
                                    else
                                        upgradable = true;
                                }
                            } else
                                publishProgress(jsonObject.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loading.setVisibility(View.GONE);
                replace.setEnabled(true);
                if (upgradable) {
                    Intent userIntent = new Intent(MainActivity.this, Login.class);
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(userIntent);
                }
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    public void showTypes() {

        type = preferences.getString("type", "monthly");

        for (int x = 0; x < options.size(); x++) {
            if (x != 0) {
                RadioButton radioButton = new RadioButton(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.START | Gravity.CENTER;
                layoutParams.topMargin = 20;
                layoutParams.leftMargin = 20;

                radioButton.setPadding(0, 30, 0, 30);
                radioButton.setLayoutParams(layoutParams);
                radioButton.setGravity(Gravity.START | Gravity.CENTER);
                radioButton.setBackgroundResource(R.drawable.account_fields_background);
                radioButton.setButtonDrawable(R.drawable.custom_radiobutton);
                radioButton.setScaleX((float) 0.8);
                radioButton.setScaleY((float) 0.8);
                radioButton.setTextSize(15);
                radioButton.setTextColor(Color.parseColor("#79869a"));

                if (type.equals("monthly")) {
                    if (preferences.getString("selected_package_space", "2GB").equals(options.get(x)))
                        radioButton.setVisibility(View.GONE);
                    else
                        radioButton.setText(String.format(getResources().getString(R.string.retail_product_label), options.get(x), monthly.get(x), type));
                } else if (type.equals("annually")) {
                    if (preferences.getString("selected_package_space", "2GB").equals(options.get(x)))
                        radioButton.setVisibility(View.GONE);
                    else
                        radioButton.setText(String.format(getResources().getString(R.string.retail_product_label), options.get(x), annually.get(x), type));
                }

                radioButton.setId(x);
                radioButton.setTag(options.get(x));

                radioButton.setOnClickListener(this);
                paidRadioGroup.addView(radioButton);
            }
        }

    }

    public void showRadioButton() {

        lastRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        lastRadioGroup.setVisibility(View.VISIBLE);

        monthlyRadio = new RadioButton(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 20;
        layoutParams.leftMargin = 30;

        monthlyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
        monthlyRadio.setScaleX((float) 0.8);
        monthlyRadio.setScaleY((float) 0.8);
        monthlyRadio.setTextColor(Color.parseColor("#79869a"));
        monthlyRadio.setVisibility(View.INVISIBLE);

        annuallyRadio = new RadioButton(this);
        annuallyRadio.setButtonDrawable(R.drawable.custom_radiobutton);
        annuallyRadio.setScaleX((float) 0.8);
        annuallyRadio.setScaleY((float) 0.8);
        annuallyRadio.setTextColor(Color.parseColor("#79869a"));
        annuallyRadio.setVisibility(View.INVISIBLE);

        lastRadioGroup.addView(monthlyRadio);
        lastRadioGroup.addView(annuallyRadio);
        lastRadioGroup.setLayoutParams(layoutParams);

    }

    @Override
    public void onClick(View v) {
        ammountId = v.getId();
        space = v.getTag().toString();

        type = preferences.getString("type", "");
        monthlyRadio.setVisibility(View.VISIBLE);
        annuallyRadio.setVisibility(View.VISIBLE);

        monthlyRadio.setTag(monthly.get(v.getId()));
        annuallyRadio.setTag(annually.get(v.getId()));

        monthlyRadio.setVisibility(View.INVISIBLE);
        annuallyRadio.setVisibility(View.INVISIBLE);

        if (type.equals("monthly")) {
            monthlyRadio.setText(String.format(getResources().getString(R.string.billing_cycle_monthly_label), monthly.get(v.getId())));

            annuallyRadio.setEnabled(false);
            annuallyRadio.setVisibility(View.INVISIBLE);
        } else if (type.equals("annually")) {
            annuallyRadio.setText(String.format(getResources().getString(R.string.billing_cycle_annually_label), annually.get(v.getId())));

            monthlyRadio.setEnabled(false);
            monthlyRadio.setVisibility(View.INVISIBLE);
        }

        monthlyRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                type = "monthly";

                Log.v("Price: ", buttonView.getTag().toString());

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", buttonView.getTag().toString());
                editor.commit();
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", "");
                editor.commit();
            }
        });
        annuallyRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                type = "annually";

                Log.v("Price: ", buttonView.getTag().toString());

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", buttonView.getTag().toString());
                editor.commit();
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", "");
                editor.commit();
            }
        });
    }

    public void showInputTypeDialog(String type) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }

        dialog.setContentView(R.layout.sim_card_name_dialog);

        ImageButton simCardInfoButton = (ImageButton) dialog.findViewById(R.id.sim_card_name_info_button);
        simCardInfoButton.setOnClickListener(v -> {
            v.setEnabled(false);
            @SuppressLint("WrongViewCast")
            TextView simCardInfo = (TextView) dialog.findViewById(R.id.sim_card_name_info);
            simCardInfo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            simCardInfo.setVisibility(View.VISIBLE);

            ObjectAnimator scaleUp = ObjectAnimator.ofFloat(simCardInfo, "scaleY", 0.0f, 1.0f);
            scaleUp.setDuration(400);
            scaleUp.setInterpolator(new LinearInterpolator());
            scaleUp.start();
        });


        EditText edit = (EditText) dialog.findViewById(R.id.sim_card_dialog_name);
        edit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Button dialogButton = (Button) dialog.findViewById(R.id.sim_card_dialog_okay);
        dialogButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, Void>() {

                    @SuppressLint("StaticFieldLeak")
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        simCardName = edit.getText().toString();
                    }

                    @SuppressLint("HardwareIds")
                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {

                            String service_id = settings.getString("service_id", null);
                            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                return null;
                            }
                            String tmSERIAL;
                            tmSERIAL = tm != null ? tm.getSimSerialNumber() : null;

                            JsonParser jsonParser = new JsonParser();
                            jsonParser.request(new String[]
                                            {"service_id", "iccid", "card_name"},
                                    new String[]{URLEncoder.encode(service_id, "UTF-8"), URLEncoder.encode(tmSERIAL, "UTF-8"), URLEncoder.encode(simCardName, "UTF-8")});
                            String json = jsonParser.makeHttpRequest(SET_SIM_CARD_NAME);
                            System.out.println("Set Sim Card Name: " + json);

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

        Button cancelButton = (Button) dialog.findViewById(R.id.sim_card_dialog_cancel);
        cancelButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // check if dialog is cancelable
        if (type.equals("cancelable")) {
            dialog.setCancelable(true);

            cancelButton.setEnabled(true);
        } else {
            dialog.setCancelable(false);

            cancelButton.setEnabled(false);
        }

        cancelButton.setOnClickListener(v -> dialog.dismiss());


        dialog.show();
    }
}
