// Stand-in for the ConnectionBuddy library (com.zplesac:connectionbuddy), which no registry serves:
// an activity that, while started, listens for connectivity broadcasts and reports each one to
// onConnectionChange as connected or disconnected.
package com.zplesac.connectionbuddy.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;

import com.zplesac.connectionbuddy.models.ConnectivityEvent;

public class ConnectionBuddyActivity extends AppCompatActivity {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            boolean connected = network != null && network.isConnected();
            onConnectionChange(new ConnectivityEvent(connected
                    ? ConnectivityEvent.State.CONNECTED : ConnectivityEvent.State.DISCONNECTED));
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    public void onConnectionChange(ConnectivityEvent event) {
    }
}
