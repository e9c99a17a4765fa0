package dorvivel.com.dorvivel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.File;

import standin.device.Device;

/** A user as a sign-in leaves one: the cloud user, S3 settings, key file and myPrefs values that Login writes. */
final class SignedIn {

    static final String PASSWORD = "secret1";

    private SignedIn() {
    }

    /** Signs up a new cloud user named after the test and returns its cloud user id. */
    static String user(Context context, String name) throws Exception {
        // nanoTime makes each call a new cloud user, so repeated runs against the same back end
        // never sign up a name twice.
        String username = name + System.nanoTime() + "@example.com";
        new S3ClientCredentials(context);
        JsonParser parser = new JsonParser();
        parser.request(new String[]{"name"}, new String[]{username});
        String cloudUserId = new JSONObject(parser.makeHttpRequest("https://cloud.backup-service.example/user_add2.php"))
                .getString("userId");
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", 0).edit();
        editor.putString("username", username);
        editor.putString("password", PASSWORD);
        editor.putString("cloud_user_id", cloudUserId);
        // Both keys get the serial that Device.setUp gives the SIM.
        editor.putString("iccid", Device.ICCID);
        editor.putString("sim_iccid", Device.ICCID);
        editor.putBoolean("firstTime", false);
        editor.putString("service_id", "1");
        editor.putString("package_space", "2000");
        editor.commit();
        // This is the same relative files folder that Device.setUp creates, so Device.setUp must
        // run first.
        File files = new File("data/data/" + context.getPackageName() + "/files");
        // The key is a 256-bit AES key.
        new SymmetricKeyGenerator(files.getPath(), 256, "AES", cloudUserId, username).generateSymmetricKey();
        return cloudUserId;
    }
}
