/*
 * Builds MainActivity through its home helper. The helper writes the package space and the client
 * and service ids into preferences and the local UserDetails store, starts the screen with Login's
 * extras, then advances the main looper five seconds. The paid flag, 1 or 0, picks a package space
 * of 5000 or 2000. The tests show that a paid account starts the location service and opens find
 * device, and a free one does neither. Started services and activities are taken from the shadows'
 * queues and built by hand. Remote state is polled with Wait.until through the app's own
 * JsonParser.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

import standin.device.Device;

/**
 * What the home screen opens besides the hubs: find device (paid accounts), the insurance page, the promo video,
 * sharing the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    @Test
    public void findDeviceShowsTheLocationThePhoneReported() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.6786);
        here.setLongitude(33.0413);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix with a known position and time, set as the last known location of an enabled
        // provider, is what the location service finds to report.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String cloudUserId = SignedIn.user(application, "location");
        MainActivity home = home(cloudUserId, 1);

        // The paid home screen starts LocationService; Robolectric only records the start, so the
        // test builds and starts the service itself.
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // Polls the location endpoint until it answers with status true.
        Wait.until("the location reported", () -> new JSONObject(getLocation(cloudUserId)).getBoolean("status"));

        ((NavigationView) home.findViewById(R.id.activity_main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_find_device, 0);
        LocationActivity find = Robolectric.buildActivity(LocationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView label = find.findViewById(R.id.activity_location_label);
        Wait.until("the location shown", () -> label.getText().length() > 0);
        // The label shows the coordinates as given and the fix's time as yyyy-MM-dd HH:mm:ss in
        // the default time zone.
        assertEquals(String.format(application.getString(R.string.last_location_label), "34.6786", "33.0413",
                android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", here.getTime())), label.getText().toString());
    }

    /**
     * A free account reports no location and has no find device, which says so; with none reported, the screen
     * says so.
     */
    @Test
    public void findDeviceIsForPaidAccountsOnly() throws Exception {
        String cloudUserId = SignedIn.user(application, "free");
        MainActivity home = home(cloudUserId, 0);

        // A free account starts no location service.
        assertNull(shadowOf(application).getNextStartedService());
        ((NavigationView) home.findViewById(R.id.activity_main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_find_device, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // No activity starts. Once the looper is idle, a snackbar in the window's decor view says
        // the feature comes with a purchase.
        assertEquals(application.getString(R.string.available_on_purchase_label), ((TextView) home.getWindow()
                .getDecorView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // Opens the screen directly for a user who has reported no location.
        Intent intent = new Intent(application, LocationActivity.class).putExtra("cloud_user_id", cloudUserId);
        LocationActivity find = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        TextView label = find.findViewById(R.id.activity_location_label);
        Wait.until("the answer", () -> label.getText().length() > 0);
        assertEquals(application.getString(R.string.no_location_label), label.getText().toString());
    }

    /**
     * A paid account without the location permission is offered it, with a link to the client area that carries
     * the name and not the password; once allowed, the location service starts.
     */
    @Test
    public void aPaidAccountIsAskedForTheLocation() throws Exception {
        // Both location permissions are denied, so the screen must ask before starting the
        // service.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity home = home(SignedIn.user(application, "ask"), 1);
        assertNull(shadowOf(application).getNextStartedService());

        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.extra_products_dialog_info);
        // The link carries the username, URL-encoded in UTF-8, as the only query parameter.
        assertEquals("https://insurance-portal.example/dologin.php?username=" + URLEncoder.encode(
                application.getSharedPreferences("myPrefs", 0).getString("username", ""), "UTF-8"),
                ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class)[0].getURL());

        ShadowDialog.getLatestDialog().findViewById(R.id.extra_products_dialog_accept).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        // The accept button asks with request code 3, the code later passed to
        // onRequestPermissionsResult.
        assertEquals(3, ask.requestCode);
        shadowOf(application).grantPermissions(ask.requestedPermissions);
        // Robolectric does not answer permission requests, so the test grants them and delivers
        // the result itself.
        home.onRequestPermissionsResult(3, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void insurancePromoVideoAndSharingOpenTheirPages() throws Exception {
        SignedIn.user(application, "pages");
        MainActivity home = home(application.getSharedPreferences("myPrefs", 0).getString("cloud_user_id", ""), 0);
        String username = application.getSharedPreferences("myPrefs", 0).getString("username", "");

        home.findViewById(R.id.insurance_main_button).performClick();
        MobInsurance insurance = Robolectric.buildActivity(MobInsurance.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        WebView page = insurance.findViewById(R.id.forgot_password_web_view);
        // The insurance page is loaded with the username URL-encoded into its query.
        assertEquals("https://insurance-portal.example/mobinsurance.php?username=" + URLEncoder.encode(username, "UTF-8"),
                shadowOf(page).getLastLoadedUrl());

        ((NavigationView) home.findViewById(R.id.activity_main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_promo_video, 0);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The video screen plays the promo video from its fixed address.
        assertEquals("https://cloud.vendor.example/files/promo_video.mp4",
                shadowOf((VideoView) video.findViewById(R.id.activity_video_player_video)).getVideoURIString());

        ((NavigationView) home.findViewById(R.id.activity_main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The chooser wraps an ACTION_SEND intent whose text is the app's store link.
        assertEquals("https://play.google.com/store/apps/details?id=dorvivel.com.dorvivel",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The home screen as Login opens it for this cloud user, its account paid (1) or free (0), after its 4 s. */
    private MainActivity home(String cloudUserId, int paid) {
        // 5000 is written for paid and 2000 for free, and the cloud user id serves as both the
        // client id and the service id.
        application.getSharedPreferences("myPrefs", 0).edit().putString("package_space", paid == 1 ? "5000" : "2000")
                .putString("client_id", cloudUserId).putString("service_id", cloudUserId).commit();
        // The same id, parsed as an int, fills both numeric ids in the local user table, so it
        // must be numeric or parseInt throws.
        new UserDetails(application).insertUserDetails(Integer.parseInt(cloudUserId), Integer.parseInt(cloudUserId),
                "user", "password", paid == 1 ? "5000" : "2000", paid);
        Intent intent = new Intent(application, MainActivity.class).putExtra("expired", "false")
                .putExtra("status", "active").putExtra("camera_size", 0L).putExtra("total_size", 0f)
                .putExtra("cloud_user_id", cloudUserId);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Five seconds of looper time, so the work the screen schedules on opening, including its
        // 4 s step, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return home;
    }

    private static String getLocation(String cloudUserId) {
        JsonParser parser = new JsonParser();
        // Sends userId as the request's only field.
        parser.request(new String[]{"userId"}, new String[]{cloudUserId});
        // Returns the raw reply, which the caller parses as JSON.
        return parser.makeHttpRequest("https://cloud.storage-host.example/app_files/get_location.php");
    }
}
