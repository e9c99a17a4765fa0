/*
 * Exercises the two push services under Robolectric. MyFirebaseInstanceIDService must send the
 * current token to the back end, for the service id kept in preferences.
 * MyFirebaseMessagingService must turn a received message into a notification, which the test
 * reads back from the shadow NotificationManager. Each message is delivered by starting the
 * service with an intent whose extras carry the payload, as receive builds it.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import standin.device.Device;

/** The push services: a new token goes to the back end, a message shows as a notification. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    @Test
    public void refreshedTokenIsSentToTheBackEnd() throws Exception {
        String iccid = BackEnd.sim(application);
        String email = BackEnd.account(iccid, "token", 0);
        String serviceId = BackEnd.state(iccid).getJSONObject("service").getString("id");
        // The refresh reads the service id and username from these preferences, so they are
        // written before it runs. commit makes them visible at once.
        application.getSharedPreferences("myPrefs", 0).edit().putString("service_id", serviceId)
                .putString("username", email).commit();

        // Calls onTokenRefresh directly on a created service instead of waiting for the platform
        // to fire it.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        // The upload completes after the call returns, so the test polls until the back end's
        // stored token equals the one the instance id reports.
        Wait.until("the token", () -> FirebaseInstanceId.getInstance().getToken()
                .equals(BackEnd.state(iccid).getJSONObject("service").getString("firebase_token")));
    }

    @Test
    public void receivedMessageShowsAsANotificationThatOpensTheApp() {
        // notification.title and notification.body are the extras of a notification message,
        // unlike the plain title and body of the data messages in the next test.
        receive(new Intent().putExtra("notification.title", "Backup done")
                .putExtra("notification.body", "Your contacts are backed up."));

        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Backup done", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your contacts are backed up.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a pending intent; its saved intent shows that a tap opens Login.
        assertEquals(Login.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A data message shows under the app's name when it has no title; a message with no text shows nothing. */
    @Test
    public void dataMessagesShowUnderTheAppsNameAndEmptyOnesNot() {
        // A title with no body: this message must raise no notification.
        receive(new Intent().putExtra("from", "server").putExtra("title", "Plan"));
        // A body with no title: it shows, titled with the app's name.
        receive(new Intent().putExtra("body", "Your plan renews tomorrow."));

        List<Notification> shown = notifications().getAllNotifications();
        // Only the second message shows, so there is exactly one notification.
        assertEquals(1, shown.size());
        assertEquals(application.getString(R.string.app_name),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your plan renews tomorrow.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void receive(Intent push) {
        // Setting the class makes the intent explicit. startCommand then hands it to the service's
        // start command, delivering the message on the test thread.
        push.setClass(application, MyFirebaseMessagingService.class);
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        // The shadow of the app's notification manager, which keeps the notifications posted to
        // it.
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
