/*
 * Robolectric tests for MainActivity, the home screen, as it runs after sign-in. They cover the
 * capacity text and the Backup and Retrieve buttons driven by total_size, the pull-down refresh
 * that sums cloud objects and reports them to the back end, the refresh_space flag read on resume,
 * the hub buttons, the connectivity banner, and ending the app. Each test signs in either through
 * BackEnd.signIn or through SignedIn.user plus home(float), which builds the intent Login would
 * send. The tests and the activity share state through the myPrefs preferences and the key file
 * under files/.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

import standin.device.Device;

/** The home screen as Login opens it: the dashboard, the storage refresh, the hubs, the network banner, exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The same Application the activities run in, so myPrefs written or read here is the one
     * MainActivity uses.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /**
     * Login's first sign-in on a new phone leaves the name, the picture and the plan; the home screen makes the
     * encoded key and uploads it, and tells the cloud the plan's space.
     */
    @Test
    public void dashboardShowsTheNameThePictureAndTheSpaceUsed() throws Exception {
        // The last argument picks the plan: with 0 the screen shows 2.00 GB and the back end
        // records 2000 as cloud space.
        String email = BackEnd.account(BackEnd.sim(application), "Dashboard", 0);
        File key = new File("data/data/" + application.getPackageName() + "/files/secret.key.txt");
        // Deleting the key first means the later isFile check shows the home screen wrote it
        // during this test, not an earlier one.
        key.delete();
        // setup() runs create, start and resume, so the dashboard is filled before the asserts
        // read it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup().get();

        assertEquals("Ada Dashboard", text(home, R.id.textViewDeviceName));
        assertEquals("0.00 MB of 2.00 GB used", text(home, R.id.data_capacity));
        assertTrue(home.findViewById(R.id.backup_main_button).isEnabled());
        ImageView picture = home.findViewById(R.id.profile_main);
        // The picture loads off the main thread, so it is polled for rather than asserted at once.
        Wait.until("the profile picture", () -> picture.getDrawable() != null);
        // 2000 here matches the 2.00 GB shown above.
        assertEquals("2000", BackEnd.post("https://backend.example/standin/cloud_space", "username", email));
        assertTrue(key.isFile());
        String cloudUserId = application.getSharedPreferences("myPrefs", 0).getString("cloud_user_id", "");
        // The key's upload is also asynchronous; the test polls the download action until the
        // server answers 1.
        Wait.until("the key's upload", () -> BackEnd.post("https://cloud.storage-host.example/app_files/encoded_key.php",
                "userId", cloudUserId, "action", "download").equals("1"));
    }

    /** Login's total_size at the plan's space: Backup is off; Retrieve stays on. */
    @Test
    public void aFullSpaceTurnsBackupOff() throws Exception {
        SignedIn.user(application, "full");
        // A total_size of 2000 equals the plan's 2000 MB, so used equals capacity.
        MainActivity home = home(2000f);

        assertEquals("2000.00 MB of 2.00 GB used", text(home, R.id.data_capacity));
        assertFalse(home.findViewById(R.id.backup_main_button).isEnabled());
        assertTrue(home.findViewById(R.id.retrieve_main_button).isEnabled());
    }

    /**
     * A pull down the screen sums the camera's pictures (2 MB) and the other objects (3 MB), tells the back end,
     * and shows the purchased plan (10 GB).
     */
    @Test
    public void pullingDownRefreshesTheStorageUsed() throws Exception {
        String iccid = BackEnd.sim(application);
        // Plan 1 is the paid plan, which the refresh later shows as 10.00 GB.
        String email = BackEnd.paidAccount(iccid, "Refresh", 1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup().get();
        // A 3 MB object under Photos/backup plus cameraPicture's 2 MB is the 5 MB the refresh
        // should find (3 + 2 = 5).
        BackEnd.putObject(application, cameraPicture(email) + "/Photos/backup", 3 * 1024 * 1024);
        TextView capacity = home.findViewById(R.id.data_capacity);

        // A 300-pixel drag is too short to refresh: the text stays at Login's 0.00 MB and the view
        // stays visible.
        pull(home, 300);
        assertEquals(View.VISIBLE, capacity.getVisibility());
        assertEquals("0.00 MB of 10.00 GB used", capacity.getText().toString());
        // A 900-pixel drag triggers the refresh. Its result arrives asynchronously, so the test
        // waits for the 5.00 prefix.
        pull(home, 900);
        Wait.until("the refreshed storage", () -> capacity.getText().toString().startsWith("5.00"));

        assertEquals("5.00 MB of 10.00 GB used", capacity.getText().toString());
        // camera_size counts whole megabytes: the 2 * 1024 * 1024 bytes registered by
        // cameraPicture become 2.
        assertEquals(2, application.getSharedPreferences("myPrefs", 0).getLong("camera_size", 0));
        assertEquals(5.0, BackEnd.state(iccid).getJSONObject("service").getDouble("disk_usage"), 0.001);
    }

    /**
     * A refresh whose S3 size request fails keeps the last total (Login's 0 MB) though the camera's 2 MB were
     * summed: on the screen, in myPrefs and at the back end.
     */
    @Test
    public void aRefreshWhoseSizeRequestFailsKeepsTheLastTotal() throws Exception {
        String iccid = BackEnd.sim(application);
        String email = BackEnd.account(iccid, "Unsized", 0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup().get();
        // Only the 2 MB picture and its registration matter here; the returned folder is not
        // needed.
        cameraPicture(email);
        // Pointing GET_S3_SIZE at an address with no size script makes the size request fail,
        // while the camera sum still succeeds.
        home.GET_S3_SIZE = "https://cloud.storage-host.example/no_such_size.php";
        TextView capacity = home.findViewById(R.id.data_capacity);

        pull(home, 900);
        // The capacity view becoming visible again is taken as the end of the refresh.
        Wait.until("the refresh", () -> capacity.getVisibility() == View.VISIBLE);
        assertEquals("0.00 MB of 2.00 GB used", capacity.getText().toString());
        // The default of -1 makes an absent key fail, so 0 proves Login's total was kept.
        assertEquals(0f, application.getSharedPreferences("myPrefs", 0).getFloat("total_size", -1), 0.001);
        assertEquals(0.0, BackEnd.state(iccid).getJSONObject("service").getDouble("disk_usage"), 0.001);
    }

    /** A refresh for a user the back end has no purchased plan for shows the plan's space that Login gave. */
    @Test
    public void aRefreshWithoutAPurchasedPlanShowsThePlansSpace() throws Exception {
        SignedIn.user(application, "unplanned");
        // This user has no purchased plan, so the 2.00 GB shown must come from what Login gave.
        MainActivity home = home(0f);
        TextView capacity = home.findViewById(R.id.data_capacity);

        pull(home, 900);
        Wait.until("the refresh", () -> capacity.getVisibility() == View.VISIBLE);
        assertEquals("0.00 MB of 2.00 GB used", capacity.getText().toString());
    }

    /** Another screen asks for a refresh through refresh_space: the home screen does it on its return, once. */
    @Test
    public void returningWithRefreshSpaceRefreshesOnce() throws Exception {
        String email = BackEnd.account(BackEnd.sim(application), "Return", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                BackEnd.signIn(application, BackEnd.launcher(application))).setup();
        // The user's cloud folder is the AES-encoded cloud_user_id plus email, keyed by the email,
        // as cameraPicture computes it.
        String folder = new AesEncryption("AES").encodeAesString(
                application.getSharedPreferences("myPrefs", 0).getString("cloud_user_id", "") + email, email);
        // A 1 MB object makes the refreshed text start with 1.00.
        BackEnd.putObject(application, folder + "/Contacts/backup", 1024 * 1024);
        // commit() writes synchronously, so the flag is set before resume reads it.
        application.getSharedPreferences("myPrefs", 0).edit().putBoolean("refresh_space", true).commit();
        TextView capacity = controller.get().findViewById(R.id.data_capacity);

        // Pausing and then resuming stands for coming back from another screen; the flag is read
        // on resume.
        controller.pause().resume();
        Wait.until("the refreshed storage", () -> capacity.getText().toString().startsWith("1.00"));
        // The default of true means this passes only if the screen wrote false, clearing the flag
        // so the refresh happens once.
        assertFalse(application.getSharedPreferences("myPrefs", 0).getBoolean("refresh_space", true));
    }

    /** Backup and Retrieve open with the encoded key (else a toast), Cloud and Products open; Backup needs a network. */
    @Test
    public void theHubsOpenFromTheHomeScreen() throws Exception {
        SignedIn.user(application, "hubs");
        MainActivity home = home(0f);

        assertEquals(BackUpMainActivity.class.getName(), opened(home, R.id.backup_main_button));
        assertEquals(RetrieveMainActivity.class.getName(), opened(home, R.id.retrieve_main_button));
        assertEquals(CloudActivity.class.getName(), opened(home, R.id.sftp_main_button));
        home.findViewById(R.id.product_icon_button).performClick();
        Intent products = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), products.getComponent().getClassName());
        // Products receives the signed-in username from myPrefs as an extra.
        assertEquals(application.getSharedPreferences("myPrefs", 0).getString("username", null),
                products.getStringExtra("username"));

        File key = new File("data/data/" + application.getPackageName() + "/files/secret.key.txt");
        // assertTrue on the delete proves sign-in had written the key; both hubs must then refuse
        // to open.
        assertTrue(key.delete());
        for (int hub : new int[]{R.id.backup_main_button, R.id.retrieve_main_button}) {
            home.findViewById(hub).performClick();
            // Each click replaces the latest toast, so the check sits inside the loop.
            assertEquals(application.getString(R.string.encoded_key_missing_label), ShadowToast.getTextOfLatestToast());
        }
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        home.findViewById(R.id.backup_main_button).performClick();
        // The offline message is read from the custom toast's toast_text view.
        assertEquals(application.getString(R.string.no_internet_connection),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // Each earlier opened() call consumed its intent, so null proves none of the refused
        // clicks started a screen.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /** Offline: six buttons off and the red banner; back online: the buttons on and the green banner. */
    @Test
    public void theBannerShowsOfflineThenOnline() throws Exception {
        SignedIn.user(application, "banner");
        MainActivity home = home(0f);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        View banner = home.findViewById(R.id.activity_main_network_listener_frame);
        TextView label = home.findViewById(R.id.activity_main_network_listener_label);
        int[] buttons = {R.id.backup_main_button, R.id.retrieve_main_button, R.id.camera_icon_button,
                R.id.insurance_main_button, R.id.sftp_main_button, R.id.product_icon_button};

        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        // Setting the shadow network alone notifies no one; the broadcast makes the screen's
        // receiver react.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("the offline banner", () ->
                label.getText().toString().equals(application.getString(R.string.no_network_access_label)));
        // The banner's background is a ColorDrawable, whose colour is compared with the red
        // resource.
        assertEquals(application.getColor(R.color.Red), ((ColorDrawable) banner.getBackground()).getColor());
        for (int button : buttons) {
            assertFalse(home.findViewById(button).isEnabled());
        }

        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("the online banner", () ->
                label.getText().toString().equals(application.getString(R.string.online_label)));
        assertEquals(application.getColor(R.color.text_green), ((ColorDrawable) banner.getBackground()).getColor());
        for (int button : buttons) {
            assertTrue(home.findViewById(button).isEnabled());
        }
    }

    /** Exit in the drawer, and Back on the home screen, end the app: the screen finishes, then the process. */
    @Test
    public void exitAndBackEndTheApp() throws Exception {
        SignedIn.user(application, "exit");
        MainActivity drawer = home(0f);
        MainActivity back = home(0f);
        // The current manager is saved so the finally block can restore it for later tests.
        SecurityManager system = System.getSecurityManager();
        // checkExit throws instead of letting System.exit stop the test JVM. The empty
        // checkPermission allows everything else, including restoring the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException();
            }
        });
        try {
            try {
                ((NavigationView) drawer.findViewById(R.id.activity_main_navigation_view)).getMenu()
                        .performIdentifierAction(R.id.menu_exit, 0);
            } catch (ExitException exit) {
                // Catching the exit here shows the drawer's Exit called finish before System.exit.
                assertTrue(drawer.isFinishing());
            }
            back.onBackPressed();
            try {
                // Back's exit runs from the main looper, so idling it for two seconds lets the
                // exit happen.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            } catch (ExitException exit) {
                assertTrue(back.isFinishing());
            }
        } finally {
            System.setSecurityManager(system);
        }
        // This is repeated outside the catch blocks so a test in which no exit happens still
        // checks both screens finished.
        assertTrue(drawer.isFinishing() && back.isFinishing());
    }

    /**
     * Extending SecurityException lets the exit propagate out of checkExit, while its own type
     * keeps the catch blocks from hiding other security failures.
     */
    private static class ExitException extends SecurityException {
    }

    /** The home screen as Login opens it for the signed-in user with this much used of its 2000 MB. */
    private MainActivity home(float totalSize) {
        // These extras mirror what Login passes for an active, unexpired account; cloud_user_id
        // comes from what SignedIn.user stored.
        Intent intent = new Intent(application, MainActivity.class).putExtra("expired", "false")
                .putExtra("status", "active").putExtra("total_size", totalSize).putExtra("cloud_user_id",
                        application.getSharedPreferences("myPrefs", 0).getString("cloud_user_id", ""));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Puts a 2 MB picture of the camera in the signed-in user's cloud; returns the user's folder. */
    private String cameraPicture(String email) throws Exception {
        String folder = new AesEncryption("AES").encodeAesString(
                application.getSharedPreferences("myPrefs", 0).getString("cloud_user_id", "") + email, email);
        BackEnd.putObject(application, folder + "/Cloud/picture", 2 * 1024 * 1024);
        BackEnd.post("https://cloud.filevault.example/app_files/upload_update_camera.php", "username", email,
                "filename", "picture.jpg", "folder", folder + "/Cloud", "object", "picture", "filesize",
                String.valueOf(2 * 1024 * 1024), "short_url", "ABC", "date_time", "2024-01-01 1:00:00");
        return folder;
    }

    /** Drags a finger down the screen by the distance. */
    private static void pull(MainActivity home, float distance) {
        View screen = home.findViewById(R.id.main_linear_layout);
        // Touch down at y = 100, move halfway at 10 ms, and lift at 100 + distance at 20 ms. A
        // distance of 900 ends at y = 1000.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100 + distance / 2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
    }

    private static String opened(MainActivity home, int button) {
        home.findViewById(button).performClick();
        // Returns and consumes the next started intent, so a later call sees only later starts.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static NetworkInfo network(NetworkInfo.State state) {
        // The detailed state is chosen to match the given state, so a connected Wi-Fi network
        // reports both consistently.
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }
}
