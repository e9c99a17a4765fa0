package dorvivel.com.dorvivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A signed-in user's restores: backups in the S3 stand-in where Login and the backup screens put them, the
 * Retrieve hub as the home screen opens it, and the amounts the back end was told.
 */
final class Restores {

    /**
     * The application whose myPrefs the constructor writes and whose hub intents are built on.
     */
    final Application application;
    final String serviceId;
    final String aesKey;
    /** The user's encoded root folder, E of E/<CATEGORY>/…. */
    final String root;
    private final AmazonS3Client s3;
    private final String bucket;

    /**
     * A user as sign-in leaves one, with the service id and package space Login keeps, whose first sign-in made
     * the root folders (Login.createRootS3Folder).
     */
    Restores(Application application, String name) throws Exception {
        this.application = application;
        String cloudUserId = SignedIn.user(application, name);
        SharedPreferences prefs = application.getSharedPreferences("myPrefs", 0);
        serviceId = "service-" + cloudUserId;
        // The screens read service_id and package_space from myPrefs; downloaded() asks the back
        // end by the same service id.
        prefs.edit().putString("service_id", serviceId).putString("package_space", "5").commit();
        String username = prefs.getString("username", "");
        // The key is the cloud user id followed by the username: id "42" and username "ann" give
        // "42ann".
        aesKey = cloudUserId + username;
        // The same value encoded(username) returns, so every object key put, delete and size build
        // starts with it.
        root = new AesEncryption("AES", aesKey).encodeAesString(aesKey, username);
        bucket = prefs.getString("s3_bucket", "");
        s3 = new AmazonS3Client(new BasicAWSCredentials(prefs.getString("s3_api_key", ""),
                prefs.getString("s3_secret_key", "")));
        // Path-style access puts the bucket in the URL path (endpoint/bucket/key) rather than in
        // the host name.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3.setEndpoint(prefs.getString("s3_endpoint", ""));
        // Built without setup, so onCreate never runs; the fields it would need are set by hand
        // before the folders are made.
        Login login = Robolectric.buildActivity(Login.class).get();
        login.endpoint = prefs.getString("s3_endpoint", "");
        login.key = prefs.getString("s3_api_key", "");
        login.secret = prefs.getString("s3_secret_key", "");
        login.bucketName = bucket;
        login.username = username;
        login.createRootS3Folder(cloudUserId);
    }

    /** The name as the uploads encode it under the user's key. */
    String encoded(String name) throws Exception {
        return new AesEncryption("AES", aesKey).encodeAesString(aesKey, name);
    }

    /** Uploads the bytes to E/<path>. */
    void put(String path, byte[] content) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(content.length);
        // The path is used as given: callers pass file names through encoded() themselves where
        // the screens expect them encoded. The length is set so the SDK need not read the stream
        // to learn it.
        s3.putObject(bucket, root + "/" + path, new ByteArrayInputStream(content), metadata);
    }

    /** Deletes the object E/<path>. */
    void delete(String path) {
        s3.deleteObject(bucket, root + "/" + path);
    }

    /** The size in bytes of the object E/<path>. */
    long size(String path) {
        return s3.getObjectMetadata(bucket, root + "/" + path).getContentLength();
    }

    /** Runs the screen on the intent until it finishes; returns the intent of the screen it then starts. */
    static Intent run(Intent intent) throws Exception {
        // The screen class comes from the intent's component; an intent without one fails here
        // with a NullPointerException.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Wait.until(intent.getComponent().getShortClassName() + " to finish", activity::isFinishing);
        // Consumes the intent; null if the screen finished without starting another.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The hub as the home screen opens it (no extras), once it has sized the backups. */
    RetrieveMainActivity hub() throws Exception {
        return hub(new Intent(application, RetrieveMainActivity.class));
    }

    static RetrieveMainActivity hub(Intent intent) throws Exception {
        RetrieveMainActivity hub = Robolectric.buildActivity(RetrieveMainActivity.class, intent).setup().get();
        View loading = hub.findViewById(R.id.activity_retrieve_loading_label);
        // Both must hold, so the sizes are on screen and the long-click info dialogs are in place
        // before a test reads them.
        Wait.until("the backups' sizes", () -> loading.getVisibility() == View.INVISIBLE
                && hub.findViewById(R.id.retrieve_contacts_button).hasOnLongClickListeners());
        return hub;
    }

    /** Chooses the kind (its checkbox) on the hub and starts the restore; returns the screen the hub starts. */
    static Intent choose(RetrieveMainActivity hub, int checkbox) throws Exception {
        ((CheckBox) hub.findViewById(checkbox)).performClick();
        hub.findViewById(R.id.activity_retrieve_floating_button_retrieve).performClick();
        // Peek leaves the intent in place for the get below.
        Wait.until("the hub to start a screen", () -> shadowOf(hub).peekNextStartedActivity() != null);
        return shadowOf(hub).getNextStartedActivity();
    }

    /** The message of the hub the restore screen goes back to, once shown. */
    static String message(Intent back) throws Exception {
        // A new hub built on the intent the restore screen sent back; its snackbar carries the
        // outcome.
        RetrieveMainActivity hub = Robolectric.buildActivity(RetrieveMainActivity.class, back).setup().get();
        TextView text = hub.findViewById(R.id.snackbar_main_text);
        Wait.until("the hub's message", () -> text.getText().length() > 0);
        return text.getText().toString();
    }

    /** What the back end was told the service downloaded, once a restore reported it. */
    long downloaded() throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        JSONObject[] answer = new JSONObject[1];
        Wait.until("update_download_size.php", () -> {
            try (InputStream in = new URL("https://backend.example/standin/download_size.php?service_id="
                    + serviceId).openStream()) {
                answer[0] = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The answer is fetched again on every poll; one without data_download means no
            // restore has reported yet.
            return answer[0].has("data_download");
        });
        return answer[0].getLong("data_download");
    }
}
