/*
 * Stand-in for a phone's call log provider (call_log), which Robolectric lacks: one table of calls under the
 * CallLog.Calls column names, read and written through content://call_log/calls, newest first. Reading needs
 * READ_CALL_LOG and writing WRITE_CALL_LOG, as on a phone.
 */
package standin.device;

import android.Manifest;
import android.provider.CallLog;

public class CallLogProvider extends DeviceProvider {

    public CallLogProvider() {
        super(CallLog.AUTHORITY, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER,"
                        + " new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
                        + " is_read INTEGER)");
        defaultSort = CallLog.Calls.DEFAULT_SORT_ORDER;
        route("calls", "calls", "calls", null, null);
    }
}
