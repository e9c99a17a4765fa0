/*
 * Robolectric tests that start the Login activity on a simulated phone and check where each
 * sign-in path leads. Each test first seeds a SIM and, if needed, an account through BackEnd, then
 * builds Login from the launcher intent. Login's sign-in is asynchronous, so the tests wait on it
 * with Wait.until rather than assuming it has finished. They then check the started intent and its
 * extras, the saved preferences, the local user row, and the back end's stored state. The
 * application and the "myPrefs" preferences are shared between the tests and Login, so anything a
 * test writes there before launching steers Login.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit makes a new test instance for each test method, and this field is read again for each
     * one, so every test gets the application of its own Robolectric environment.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. Tests read these preferences to check what Login saved, and
     * write to them before launch to set the state Login starts from.
     */
    private final SharedPreferences settings = application.getSharedPreferences("myPrefs", 0);

    @Before
    public void setUp() {
        // This runs before every test, so Device.setUp always comes before any Login a test
        // builds.
        Device.setUp(application);
    }

    /** The start: the launcher opens Login's loading screen, then the back end's answer for an unknown SIM. */
    @Test
    public void launcherOpensTheLoadingScreenThenTheBackEndsAnswer() throws Exception {
        // The intent is the package manager's launcher intent, so Login starts the way the home
        // screen would start it. The cast on the next line only holds while Login is the launcher
        // activity.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() takes the activity through create, start and resume. Login begins its work
        // before the waits below.
        Login login = (Login) Robolectric.buildActivity(Login.class, launch).setup().get();
        TextView loading = login.findViewById(R.id.login_loading);

        // The wait only asks for some text. The next check accepts any leading part of the loading
        // string, so a label caught partway through showing its text still passes.
        Wait.until("the loading label", () -> loading.getText().length() > 0);
        assertTrue(application.getString(R.string.loading_label).startsWith(loading.getText().toString()));
        // No account is seeded in this test, so the dialog that appears should carry the
        // authorization-failed message.
        Wait.until("the back end's answer", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(application.getString(R.string.authorization_failed),
                ((TextView) dialog.findViewById(R.id.first_dialog_message)).getText().toString());
    }

    /** A SIM the back end knows signs in: account, sizes, key, preferences, the local row, then the home screen. */
    @Test
    public void knownSimSignsInAndOpensTheHomeScreenWithItsExtras() throws Exception {
        // BackEnd.sim returns the SIM's ICCID. account ties an account to it and returns the
        // account's email, which the later checks compare against.
        String iccid = BackEnd.sim(application);
        String email = BackEnd.account(iccid, "signin", 0);
        // This phone signed in before; the user's storage holds a 1 MB backup and the key another phone uploaded.
        String cloudUserId = signedInBeforeWithABackup(email);
        // The key is written, uploaded and then deleted locally. The final check on this file can
        // only pass if the sign-in writes it back.
        File key = new File("data/data/" + application.getPackageName() + "/files/secret.key.txt");
        Files.write(key.toPath(), "the user's key".getBytes("UTF-8"));
        // Form fields and the file part are given as parallel arrays. Field names pair with values
        // by index, and the file's field name, file name and path pair the same way.
        HttpParseFile upload = new HttpParseFile();
        upload.request(new String[]{"userId", "action"}, new String[]{cloudUserId, "upload"});
        upload.requestFile(new String[]{"encoded_secret_key"}, new String[]{"secret.key.txt"},
                new String[]{key.getPath()});
        upload.makeHttpRequest("https://cloud.storage-host.example/app_files/encoded_key.php");
        key.delete();

        // This waits for the sign-in to finish and returns the intent Login started.
        Intent main = BackEnd.signIn(application, BackEnd.launcher(application));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("false", main.getStringExtra("expired"));
        assertEquals("active", main.getStringExtra("status"));
        assertEquals(cloudUserId, main.getStringExtra("cloud_user_id"));
        // The backup object is 1024 × 1024 bytes and arrives here as 1, so sizes are counted in
        // megabytes.
        assertEquals(1f, main.getFloatExtra("total_size", 0), 0.001f);
        assertEquals(email, settings.getString("username", null));
        assertEquals(BackEnd.PASSWORD, settings.getString("password", null));
        assertEquals("free", settings.getString("account", null));
        assertEquals("2GB", settings.getString("selected_package_space", null));
        assertEquals("the user's key", new String(Files.readAllBytes(key.toPath()), "UTF-8"));
        // The local row is looked up by the client id Login saved. If no client_id was saved, the
        // default fails to parse and the test stops here.
        JSONObject row = new UserDetails(application).getUserObject("clientId",
                Integer.parseInt(settings.getString("client_id", "")));
        // The local row keeps the username URL-encoded, so the email is encoded the same way
        // before comparing.
        assertEquals(URLEncoder.encode(email, "UTF-8"), row.getString("username"));
        assertEquals(cloudUserId, row.getString("cloudUserId"));
        JSONObject service = BackEnd.state(iccid).getJSONObject("service");
        assertEquals(1.0, service.getDouble("disk_usage"), 0.001);
        // Besides disk usage, the sign-in must report this device's Firebase token to the back
        // end's service record.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), service.getString("firebase_token"));
    }

    /** This phone signed in before, and the user's storage holds a 1 MB backup; returns the cloud user id. */
    private String signedInBeforeWithABackup(String email) throws Exception {
        // commit() writes synchronously, so firstTime=false is already stored when Login reads it,
        // marking the phone as signed in before.
        settings.edit().putBoolean("firstTime", false).commit();
        // The back end's reply is JSON. Its userId becomes the cloud user id that the folder name
        // and the extras are checked against.
        String cloudUserId = new JSONObject(BackEnd.post("https://cloud.backup-service.example/user_add2.php",
                "name", email, "pass", BackEnd.PASSWORD)).getString("userId");
        // The user's storage folder is the AES encoding of cloudUserId+email under the email.
        // Every test derives it the same way to find the user's objects.
        String folder = new AesEncryption("AES").encodeAesString(cloudUserId + email, email);
        // 1024 * 1024 = 1,048,576 bytes, which is reported as a total of 1.
        BackEnd.putObject(application, folder + "/Photos/backup", 1024 * 1024);
        return cloudUserId;
    }

    /** An unknown SIM: the dialog's "create free account" opens CreateAccount, "already client" AlreadyClient. */
    @Test
    public void unknownSimsDialogOpensCreateAccountOrAlreadyClient() throws Exception {
        BackEnd.sim(application);
        assertEquals(CreateAccount.class.getName(), afterDialog(R.id.first_dialog_okay).getComponent().getClassName());
        assertEquals(AlreadyClient.class.getName(),
                afterDialog(R.id.first_dialog_cancel).getComponent().getClassName());
    }

    /**
     * The latest dialog is remembered before the new Login is built, so the wait passes only when
     * a different dialog appears. This keeps the second call from clicking the dialog left over
     * from the first. Login must finish after the click, and the activity it started is returned.
     */
    private Intent afterDialog(int button) throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        Login login = Robolectric.buildActivity(Login.class, BackEnd.launcher(application)).setup().get();
        Wait.until("the dialog", () -> ShadowDialog.getLatestDialog() != shown);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertTrue(login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * The first sign-in on a phone: the device's picture made the profile photo, the cloud user and its seven root
     * folders in S3; the introduction still showing, the home screen waits for its skip button.
     */
    @Test
    public void firstSignInOnAPhoneMakesTheCloudUserItsFoldersAndThePicture() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "first", 0);

        Login login = Robolectric.buildActivity(Login.class, BackEnd.launcher(application)).setup().get();
        // successfullLogin only shows the sign-in is done. While the introduction is still
        // showing, Login must not have started any activity yet.
        Wait.until("the sign-in", () -> login.successfullLogin);
        assertNull(shadowOf(login).getNextStartedActivity());
        // Clicking skip is what starts the home screen. The next started activity is read only
        // after this click.
        login.findViewById(R.id.view_flipper_skip).performClick();
        Intent main = shadowOf(login).getNextStartedActivity();

        String cloudUserId = main.getStringExtra("cloud_user_id");
        String folder = new AesEncryption("AES").encodeAesString(cloudUserId + email, email);
        // The seven expected keys are the user's folder plus its six subfolders. Each one must be
        // present, and other keys may exist too.
        assertTrue(BackEnd.objectKeys(application, folder).containsAll(Arrays.asList(folder + "/",
                folder + "/Photos/", folder + "/Documents/", folder + "/Calendars/", folder + "/Messages/",
                folder + "/CallLogs/", folder + "/Contacts/")));
        // The profile picture's path is saved in the separate "profile" preferences and must point
        // to an existing file.
        assertTrue(new File(application.getSharedPreferences("profile", 0).getString("picture", "")).isFile());
        // The upload runs in the background, so the test polls the back end until it answers
        // "success".
        Wait.until("the profile photo's upload", () -> BackEnd.post(
                "https://cloud.filevault.example/check_user_profile_image.php", "username", email).equals("success"));
    }

    /** Offline: the red banner and no sign-in; back online: the green banner, and the sign-in runs. */
    @Test
    public void offlineShowsTheRedBannerAndBackOnlineSignsIn() throws Exception {
        BackEnd.account(BackEnd.sim(application), "offline", 0);
        // This is stored before Login is built, so it is already in place when Login starts.
        settings.edit().putBoolean("slider_state", true).commit();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // The network is set to disconnected before the build, so Login starts offline and no
        // sign-in may start.
        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        Login login = Robolectric.buildActivity(Login.class, BackEnd.launcher(application)).setup().get();
        View banner = login.findViewById(R.id.activity_login_network_listener_frame);
        TextView label = login.findViewById(R.id.activity_login_network_listener_label);

        // The test sends the connectivity broadcast itself so that Login's receiver runs and reads
        // the active network set above.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("the offline banner", () ->
                label.getText().toString().equals(application.getString(R.string.no_network_access_label)));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(application.getColor(R.color.Red), ((ColorDrawable) banner.getBackground()).getColor());
        assertNull(shadowOf(login).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("the online banner", () ->
                label.getText().toString().equals(application.getString(R.string.online_label)));
        assertEquals(application.getColor(R.color.text_green), ((ColorDrawable) banner.getBackground()).getColor());
        // After the network returns, the sign-in must run on its own and end on MainActivity.
        assertEquals(MainActivity.class.getName(), BackEnd.next(login, "the sign-in").getComponent().getClassName());
    }

    /** Back online, the sign-in runs again and reports the storage once, not on top of the first run's. */
    @Test
    public void signInAgainBackOnlineCountsTheStorageOnce() throws Exception {
        String iccid = BackEnd.sim(application);
        signedInBeforeWithABackup(BackEnd.account(iccid, "again", 0));
        Login login = Robolectric.buildActivity(Login.class, BackEnd.launcher(application)).setup().get();
        Wait.until("the sign-in", () -> login.successfullLogin);
        // The back end's usage is reset to 0 after the first run. If the second run added on top
        // of the first, the wait would end at 2.0 instead of the expected 1.0.
        BackEnd.post("https://cloud.backup-service.example/update_disk_usage.php", "service_id",
                BackEnd.state(iccid).getJSONObject("service").getString("id"), "total_size", "0");

        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper handles the offline broadcast before the network comes back.
        // Otherwise both broadcasts could be handled while the state already reads connected.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Wait.until("the second report", () ->
                BackEnd.state(iccid).getJSONObject("service").getDouble("disk_usage") != 0);
        assertEquals(1.0, BackEnd.state(iccid).getJSONObject("service").getDouble("disk_usage"), 0.001);
    }

    /**
     * This builds a Wi-Fi NetworkInfo with subtype 0, marked available. Its detailed state follows
     * the given state: CONNECTED maps to CONNECTED, and anything else to DISCONNECTED.
     */
    private static NetworkInfo network(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /**
     * Backups of files gone from the phone, a name outside Latin-1 too: the sign-in after a backup reports them, the
     * next deletes their objects and records; backups of files still there stay.
     */
    @Test
    public void signInDeletesTheBackupsOfFilesGoneFromThePhone() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "terminate", 0);
        String cloudUserId = BackEnd.signIn(application, BackEnd.launcher(application)).getStringExtra("cloud_user_id");
        String folder = new AesEncryption("AES").encodeAesString(cloudUserId + email, email) + "/Photos/";
        // Only kept.jpg is placed on the device. The other two names have backups but no file on
        // the phone.
        Device.addPicture("kept.jpg");
        SQLiteDatabase database = application.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        // Each name gets a 10-byte object, a local backup_files row and a back-end record. This
        // gives all three sides something for the sign-in to compare.
        for (String name : new String[]{"kept.jpg", "gone.jpg", "γόνε.jpg"}) {
            BackEnd.putObject(application, folder + name, 10);
            database.execSQL("INSERT INTO backup_files(originalFilename,extension,fileSize,localFilePath,uploadedDate)"
                    + " VALUES(?,?,?,?,?)", new Object[]{name, "jpg", 10, folder + name, "2024-01-01"});
            BackEnd.post("https://backend.example/import_backup_file.php", "filename", name, "originalFilename", name,
                    "user", email, "filesize", "10", "localFilePath", folder + name);
        }
        // The database is closed before the sign-ins, so Login opens it with the rows already
        // written.
        database.close();

        // Two sign-ins are needed: the first reports the missing files and the second deletes
        // them.
        BackEnd.signIn(application, BackEnd.launcher(application));
        BackEnd.signIn(application, BackEnd.launcher(application));

        Wait.until("the deletion", () -> !BackEnd.objectKeys(application, folder).contains(folder + "gone.jpg")
                && !BackEnd.objectKeys(application, folder).contains(folder + "γόνε.jpg"));
        // kept.jpg still exists on the device, so its object has to survive both sign-ins.
        assertTrue(BackEnd.objectKeys(application, folder).contains(folder + "kept.jpg"));
        Wait.until("the record's deletion", () -> new JSONObject(BackEnd.post(
                "https://cloud.example/backup_date_delete.php", "username", email)).getInt("files") == 0);
    }

    /** An agent's expiry comes from its service (get_agent_expiration); a passed due date flags it expired. */
    @Test
    public void agentsAccountPastItsDueDateSignsInExpired() throws Exception {
        String iccid = BackEnd.sim(application);
        BackEnd.account(iccid, "agent", 0);
        // The account is moved into the Agents group with a due date that has already passed, so
        // its expiry comes from the agent's service.
        BackEnd.post("https://backend.example/standin/account", "iccid", iccid, "group_name", "Agents",
                "next_due_date", "2020-01-31");

        Intent main = BackEnd.signIn(application, BackEnd.launcher(application));

        assertEquals("true", main.getStringExtra("expired"));
        assertEquals("Agents", settings.getString("group_name", null));
    }

    /** A plan above the free 2 GB signs in as a paid account, in the preferences and the local row. */
    @Test
    public void paidPlanSignsInAsAPaidAccount() throws Exception {
        // BackEnd.paidAccount seeds an account whose plan is larger than the free 2 GB. The name
        // and the 1 are passed on as given.
        BackEnd.paidAccount(BackEnd.sim(application), "paid", 1);

        BackEnd.signIn(application, BackEnd.launcher(application));

        assertEquals("paid", settings.getString("account", null));
        assertEquals("10GB", settings.getString("selected_package_space", null));
        // The paid flag must also reach the local row, found by the client id Login saved in the
        // preferences.
        assertTrue(new UserDetails(application).isPaidAccount("clientId",
                Integer.parseInt(settings.getString("client_id", "")), "paidAccount"));
    }

    /** A phone without a SIM card: the back end refuses the request, and Login shows its red error banner. */
    @Test
    public void noSimCardShowsTheRedErrorBanner() throws Exception {
        // A null SIM serial means Login has no ICCID to send.
        shadowOf(application.getSystemService(TelephonyManager.class)).setSimSerialNumber(null);
        Login login = Robolectric.buildActivity(Login.class, BackEnd.launcher(application)).setup().get();
        View banner = login.findViewById(R.id.activity_login_network_listener_frame);
        TextView label = login.findViewById(R.id.activity_login_network_listener_label);

        // The refusal shows in the same banner view used for network state, with the error text
        // and a red background.
        Wait.until("the error banner", () ->
                label.getText().toString().equals(application.getString(R.string.null_pointer_exception_info)));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(application.getColor(R.color.Red), ((ColorDrawable) banner.getBackground()).getColor());
    }
}
