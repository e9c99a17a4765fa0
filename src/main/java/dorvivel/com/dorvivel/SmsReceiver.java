package dorvivel.com.dorvivel;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives SMS_DELIVER, which only the default SMS app gets, and stores the arriving message in
 * the inbox, as the default SMS app must (RetrieveMainActivity asks for that role so that
 * RetrieveMessagesActivity may write the restored messages).
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Without any message parts nothing is stored.
        if (messages == null || messages.length == 0) {
            return;
        }
        // A long message arrives in parts.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        ContentValues values = new ContentValues();
        // All parts of one message share the sender and the sent time, so the first part supplies
        // both.
        values.put(Telephony.Sms.Inbox.ADDRESS, messages[0].getOriginatingAddress());
        values.put(Telephony.Sms.Inbox.BODY, body.toString());
        // DATE is when the phone stored the message and DATE_SENT is the sender's timestamp.
        values.put(Telephony.Sms.Inbox.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.Inbox.DATE_SENT, messages[0].getTimestampMillis());
        // The message is stored as unread.
        values.put(Telephony.Sms.Inbox.READ, 0);
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }
}
