/*
 * Stand-in for a phone's SMS provider (sms), which Robolectric lacks: one table of messages under the
 * Telephony.Sms column names, read through content://sms (all), /inbox, /sent, /draft and /outbox (by type),
 * newest first. An insert into a folder takes that folder's type; into content://sms the type given (inbox if
 * none). Messages of one address share a thread. Reading needs READ_SMS; as on a phone, only the default SMS
 * app's writes take effect (others insert nothing and get null).
 */
package standin.device;

import android.Manifest;
import android.provider.Telephony;

public class SmsProvider extends DeviceProvider {

    public SmsProvider() {
        // The trigger threads messages by their exact address text, where a phone puts differently
        // written forms of one number in one thread.
        super(Telephony.Sms.CONTENT_URI.getAuthority(), Manifest.permission.READ_SMS, null,
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " person INTEGER, date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER) * 1000),"
                        + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER DEFAULT " + Telephony.Sms.MESSAGE_TYPE_INBOX
                        + ", reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                        + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
                "CREATE TRIGGER sms_added AFTER INSERT ON sms WHEN new.thread_id IS NULL BEGIN"
                        + " UPDATE sms SET thread_id = COALESCE((SELECT thread_id FROM sms WHERE address = new.address"
                        + " AND thread_id IS NOT NULL LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))"
                        + " WHERE _id = new._id; END");
        defaultSort = Telephony.Sms.DEFAULT_SORT_ORDER;
        route("", "sms", "sms", null, null);
        folder("inbox", Telephony.Sms.MESSAGE_TYPE_INBOX);
        folder("sent", Telephony.Sms.MESSAGE_TYPE_SENT);
        folder("draft", Telephony.Sms.MESSAGE_TYPE_DRAFT);
        folder("outbox", Telephony.Sms.MESSAGE_TYPE_OUTBOX);
    }

    private void folder(String path, int type) {
        route(path, "sms", "sms", "type", String.valueOf(type));
    }

    @Override
    boolean writes() {
        return getContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getContext()));
    }
}
