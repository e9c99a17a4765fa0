/*
 * Links the SIM card in this phone to an existing account, then returns to Login. onCreate wires
 * the back, forgot-password and sign-in controls, and sign-in calls linkSimCard. linkSimCard
 * checks the form on the UI thread, reads the ICCID, and posts the e-mail, password and ICCID from
 * a background task. onPostExecute parses the JSON reply: "success" opens Login and closes this
 * screen, and any other reply shows its message or a connection error.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For an existing client whose SIM card the service does not know yet (Login's "already client"): the back end
 * links this SIM's ICCID to the account of the e-mail and password given, or answers why not; then Login signs
 * in by the ICCID. Also opens ForgotPassword.
 */
public class AlreadyClient extends Activity {

    /**
     * Endpoint that linkSimCard posts to. It answers with a JSON object holding "result" and, when
     * that is not "success", a "message" to show.
     */
    String LINK_ICCID = "https://cloud.backup-service.example/app_files/link_iccid.php";
    EditText email, password;
    Button signIn;
    TextView message;
    AVLoadingIndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_client);

        email = findViewById(R.id.activity_already_client_email);
        password = findViewById(R.id.activity_already_client_password);
        message = findViewById(R.id.activity_already_client_message);
        indicatorView = findViewById(R.id.activity_already_client_indicator);
        // The indicator stays hidden until a request is running.
        indicatorView.hide();

        ImageButton back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> finish());

        TextView forgotPassword = findViewById(R.id.activity_already_client_forgot_password);
        forgotPassword.setOnClickListener(view -> startActivity(new Intent(this, ForgotPassword.class)));

        signIn = findViewById(R.id.activity_already_client_sign_in);
        signIn.setOnClickListener(view -> linkSimCard());
    }

    @SuppressLint({"StaticFieldLeak", "HardwareIds"})
    private void linkSimCard() {
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();
        // Only the e-mail is trimmed, so a password made only of spaces passes this check and is
        // sent as typed.
        if (emailText.equals("") || passwordText.equals("")) {
            message.setText(getResources().getString(R.string.enter_email_password_label));
            return;
        }

        // The ICCID stays null when there is no telephony service or READ_PHONE_STATE is not
        // granted, and it is then sent as null.
        String simIccid = null;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            simIccid = telephonyManager.getSimSerialNumber();
        }
        // simIccid is reassigned above, so it is copied into a final local that the anonymous
        // AsyncTask can capture.
        String iccid = simIccid;

        // The button stays disabled until onPostExecute, so repeated taps cannot send a second
        // request while one is running.
        signIn.setEnabled(false);
        message.setText("");
        indicatorView.show();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    JsonParser parser = new JsonParser();
                    // The e-mail and password are URL-encoded here, while the ICCID is passed as
                    // read.
                    parser.request(new String[]{"email", "password", "sim_iccid"},
                            new String[]{URLEncoder.encode(emailText, "UTF-8"), URLEncoder.encode(passwordText, "UTF-8"), iccid});
                    return parser.makeHttpRequest(LINK_ICCID);
                } catch (UnsupportedEncodingException e) {
                    // This text is not JSON, so onPostExecute falls into its JSONException branch
                    // and shows the connection message.
                    return "Exception: " + e;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                indicatorView.hide();
                signIn.setEnabled(true);
                try {
                    // A reply that is not JSON, or that lacks "result" or "message", throws
                    // JSONException and also ends in the connection message.
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("result").equals("success")) {
                        startActivity(new Intent(AlreadyClient.this, Login.class));
                        finish();
                    } else {
                        message.setText(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.setText(getResources().getString(R.string.exception_connection_message));
                }
            }
        }.execute();
    }
}
