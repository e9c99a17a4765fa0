/*
 * Asks ConnectivityManager for the active network on every call, so the answer holds for that
 * moment only and nothing is cached.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
class Internet {

    private Context context;

    Internet(Context context) {
        this.context = context;
    }

    boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device that gives no connectivity service counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives false.
        return network != null && network.isConnected();
    }
}
