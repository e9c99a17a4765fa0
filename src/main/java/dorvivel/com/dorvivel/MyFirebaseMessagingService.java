/*
 * Turns a push message into a notification. Title and body come from the data payload, replaced by
 * the notification payload when the message carries one. A message without a body is dropped, and
 * a missing title becomes the app name. On Android O and later the channel is created before
 * posting, and tapping the notification opens Login.
 */
package dorvivel.com.dorvivel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

/**
 * Shows a received push message as a notification that opens the app.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        if (remoteMessage.getNotification() != null) {
            // Both fields are replaced, even by null, so a notification payload with no title
            // falls back to the app name below.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        if (body == null) {
            return;
        }
        if (title == null) {
            title = getResources().getString(R.string.app_name);
        }

        String channelId = getResources().getString(R.string.messages_channel);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's name is also its id; creating it again on each message leaves an
            // existing channel unchanged.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_HIGH));
        }

        Intent intent = new Intent(this, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every message uses request code 0; FLAG_ONE_SHOT lets the pending intent be sent only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.dorvivel_logo_m)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Ids fall in 0 to 99, so a new notification replaces a shown one that drew the same id.
        manager.notify(new Random().nextInt(100), builder.build());
    }
}
