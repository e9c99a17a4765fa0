/*
 * Handles a token refresh. It reads the new token and the stored service_id and username, and
 * returns when no username is stored. Otherwise it posts service_id, the token, the device name
 * "Android" and the URL-encoded username from a new thread, and prints the reply.
 */
package dorvivel.com.dorvivel;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends a refreshed Firebase token to the back end, as Login's updateFirebaseToken sends it at sign-in.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static String PREFS_NAME = "myPrefs";
    String UPDATE_FIREBASE_TOKEN = "https://cloud.backup-service.example/update_firebase_token.php";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String serviceId = settings.getString("service_id", "");
        String username = settings.getString("username", "");
        if (username.equals("")) {
            // Not signed in yet: Login sends the token at sign-in.
            return;
        }

        // The request runs on its own thread, so the callback returns at once.
        new Thread(() -> {
            try {
                JsonParser jsonParser = new JsonParser();
                jsonParser.request(new String[]{"service_id", "token", "device", "username"},
                        new String[]{serviceId, refreshedToken, "Android", URLEncoder.encode(username, "UTF-8")});
                System.out.println("Update Firebase Token: " + jsonParser.makeHttpRequest(UPDATE_FIREBASE_TOKEN));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
