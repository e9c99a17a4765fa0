// Stand-in for Firebase messaging (com.google.firebase:firebase-messaging of the support-library era),
// which no registry serves in a form that runs without a configured Firebase app: the service the app
// extends to receive pushes. A start intent with extras is a push message (see RemoteMessage) and is
// handed to onMessageReceived; a start without extras delivers nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
