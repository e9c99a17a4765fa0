// Stand-in for Firebase instance ids (com.google.firebase:firebase-iid of the support-library era),
// which no registry serves in a form that runs without a configured Firebase app: the service the app
// extends to hear of a new token. The stand-in's token is made once and never changes, so nothing
// here calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
