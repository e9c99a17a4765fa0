package dorvivel.com.dorvivel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The form the default SMS app shows for SENDTO sms:/smsto: (and SEND): a recipient, filled in
 * from the address, and a text, sent with SmsManager.
 */
public class ComposeSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_sms);

        EditText recipient = findViewById(R.id.compose_sms_recipient);
        EditText text = findViewById(R.id.compose_sms_text);
        // For "smsto:12345" the scheme-specific part is "12345".
        if (getIntent().getData() != null) {
            recipient.setText(getIntent().getData().getSchemeSpecificPart());
        }
        // SENDTO carries the text as "sms_body", SEND as EXTRA_TEXT.
        String body = getIntent().getStringExtra("sms_body");
        text.setText(body != null ? body : getIntent().getStringExtra(Intent.EXTRA_TEXT));

        Button send = findViewById(R.id.compose_sms_send);
        send.setOnClickListener(v -> {
            // Both fields must be filled in. Otherwise the tap does nothing and the form stays
            // open.
            if (recipient.getText().length() > 0 && text.getText().length() > 0) {
                sendSms(this, recipient.getText().toString(), text.getText().toString());
                Toast.makeText(this, getResources().getString(R.string.sms_sent_label), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Sends the text and keeps it in the sent folder, which the system leaves to the default SMS
     * app.
     */
    static void sendSms(Context context, String recipient, String text) {
        // No sent or delivery intents are passed, so the copy below is written whether or not the
        // send succeeds.
        SmsManager.getDefault().sendTextMessage(recipient, null, text, null, null);

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.Sent.ADDRESS, recipient);
        values.put(Telephony.Sms.Sent.BODY, text);
        values.put(Telephony.Sms.Sent.DATE, System.currentTimeMillis());
        // Since Android 4.4, only the default SMS app can write to this provider.
        context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
    }
}
