package dorvivel.com.dorvivel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

/**
 * Sends the quick reply the phone app asks for (RESPOND_VIA_MESSAGE, e.g. when a call is
 * declined with a message), which the default SMS app must handle.
 */
public class HeadlessSmsSendService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())
                && intent.getData() != null) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                // For an smsto: URI the scheme-specific part is the recipient, so "smsto:5551234"
                // gives "5551234".
                ComposeSmsActivity.sendSms(this, intent.getData().getSchemeSpecificPart(), text);
            }
        }
        // stopSelf(startId) stops only if no later start has arrived. START_NOT_STICKY means no
        // restart with a null intent after the process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
