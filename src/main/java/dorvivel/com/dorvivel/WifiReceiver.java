/*
 * On every broadcast, checks connectivity once through Internet, then calls networkAvailable or
 * networkUnavailable on each registered listener in the order they were added.
 */
package dorvivel.com.dorvivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Registered for connectivity changes, tells its listeners whether a network is now available.
 */
public class WifiReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private ArrayList<NetworkStateReceiverListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = new Internet(context).isAvailable();
        for (NetworkStateReceiverListener listener : listeners) {
            if (available) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    void addListener(NetworkStateReceiverListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice, and no method here
        // removes a listener.
        listeners.add(listener);
    }
}
