/*
 * Robolectric tests drive CloudActivity's navigation drawer. setUp signs a user in, builds one
 * activity and waits until its first sync stops refreshing, so started intents from that sync
 * can't mix with the ones the tests read. drawer() fires an item and idles the main looper, and
 * opens() then takes the next started intent. The tests check where items lead and with what
 * extras, the dialogs, the profile picture round trip through FilePickerActivity and
 * ImageActivity, picker row recycling, the add-folder card's drawing, and the network banner.
 * Native graphics mode gives the card test real pixels.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.device.Device;

/** CloudActivity's drawer: what each item opens, the profile picture, and the network banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudDrawerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * userId comes from sign-in; username is read from the preferences afterwards for the server
     * checks.
     */
    private String userId, username;
    private ActivityController<CloudActivity> controller;
    private CloudActivity cloud;

    @Before
    public void setUp() throws Exception {
        Device.setUp(application);
        userId = SignedIn.user(application, "drawer");
        username = application.getSharedPreferences("myPrefs", 0).getString("username", "");
        // Disk usage must pass this value on as its "camera_size" extra.
        application.getSharedPreferences("myPrefs", 0).edit().putLong("camera_size", 2048).commit();
        CloudFixture.clearMirror(application);
        // Kept as a controller so the profile test can pause and resume the same activity.
        controller = Robolectric.buildActivity(CloudActivity.class, new Intent(application, CloudActivity.class));
        controller.setup();
        cloud = controller.get();
        // The swipe layout stops refreshing once the first sync ends; only then do the tests read
        // intents.
        Wait.until("the sync", () -> !((SwipeRefreshLayout) cloud.findViewById(
                R.id.activity_cloud_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void itemsOpenTheirScreensAndFindDeviceOnlyForAPaidAccount() throws Exception {
        assertEquals(SettingsActivity.class.getName(), opens(R.id.menu_settings).getComponent().getClassName());
        Intent diskUsage = opens(R.id.menu_disk_usage);
        assertEquals(Account.class.getName(), diskUsage.getComponent().getClassName());
        assertEquals(2048, diskUsage.getLongExtra("camera_size", 0));
        assertEquals(VideoActivity.class.getName(), opens(R.id.menu_promo_video).getComponent().getClassName());
        // Share wraps its intent in a chooser; EXTRA_INTENT holds the inner intent with the store
        // link.
        Intent share = opens(R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=dorvivel.com.dorvivel",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With no paid details the item only shows the purchase message.
        drawer(R.id.menu_find_device);
        assertTrue(CloudFixture.shows(cloud, application.getString(R.string.available_on_purchase_label)));
        // After a user-details row is inserted for this user, the same item opens LocationActivity
        // with the user id.
        new UserDetails(application).insertUserDetails(1, Integer.parseInt(userId), username, "secret", "2000", 1);
        Intent find = opens(R.id.menu_find_device);
        assertEquals(LocationActivity.class.getName(), find.getComponent().getClassName());
        assertEquals(userId, find.getStringExtra("cloud_user_id"));

        Intent home = opens(R.id.menu_storage_homepage);
        assertEquals(CloudActivity.class.getName(), home.getComponent().getClassName());
        // The homepage item restarts CloudActivity and finishes this one.
        assertTrue(cloud.isFinishing());
    }

    @Test
    public void itemsShowTheirDialogs() throws Exception {
        // Each pair is a drawer item and a view id that only its dialog contains, which tells the
        // dialogs apart.
        int[][] dialogs = {{R.id.menu_review, R.id.review_dialog_post}, {R.id.menu_name_sim_card,
                R.id.sim_card_dialog_okay}, {R.id.menu_report_problem, R.id.problem_dialog_report},
                {R.id.menu_upgrade_plan, R.id.sim_card_dialog_radio_group}};
        for (int[] item : dialogs) {
            drawer(item[0]);
            // Polls because a dialog may appear only after posted work runs.
            Wait.until("the dialog of " + application.getResources().getResourceEntryName(item[0]), () ->
                    ShadowDialog.getLatestDialog() != null
                            && ShadowDialog.getLatestDialog().findViewById(item[1]) != null);
            // Dismissed so the next item's dialog is checked on its own.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void theProfilePictureIsChangedThenViewed() throws Exception {
        Device.addPicture("me.jpg");

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                opens(R.id.menu_change_profile_picture)).setup().get();
        GridView pictures = picker.findViewById(R.id.activity_file_picker_grid_view);
        // The only picture, at position 0, is tapped, which finishes the picker.
        pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.file_picker_item_image_view).performClick();
        assertTrue(picker.isFinishing());
        // The resume stands for returning from the picker; the upload and the new sign-in follow
        // it.
        controller.pause().resume();

        // The activity finishes after the upload, and the next started intent is Login.
        Wait.until("the upload", cloud::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
        assertEquals("success", BackEnd.post("https://cloud.backup-service.example/check_user_profile_image.php",
                "username", username));
        String picture = application.getSharedPreferences("profile", 0).getString("picture", "");
        assertTrue(new File(picture).exists());

        // A fresh activity, since the old one has finished; its drawer header opens ImageActivity
        // with the stored path.
        cloud = CloudFixture.open(new Intent(application, CloudActivity.class));
        ((NavigationView) cloud.findViewById(R.id.activity_cloud_navigation_view)).getHeaderView(0)
                .findViewById(R.id.activity_main_navigation_drawer_profile).performClick();
        Intent view = shadowOf(cloud).getNextStartedActivity();
        assertEquals(picture, view.getStringExtra("profile_picture_path"));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, view).setup().get();
        assertNotNull(((ImageView) image.findViewById(R.id.activity_image_view)).getDrawable());
    }

    @Test
    public void aRecycledPickerRowShowsItsOwnTickAndIcon() throws Exception {
        Device.addPicture("beach.jpg");
        String party = Device.addPicture("party.gif").getAbsolutePath();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, new Intent(application,
                FilePickerActivity.class).putExtra("type", "images").putExtra("action", "selectMultiple")).setup().get();
        GridView pictures = picker.findViewById(R.id.activity_file_picker_grid_view);
        FilePickerAdapter adapter = (FilePickerAdapter) pictures.getAdapter();
        // The grid's order isn't fixed, so the checkbox tag, which holds the file path, shows
        // whether the GIF is row 0 or row 1.
        int gif = party.equals(adapter.getView(0, null, pictures).findViewById(R.id.file_picker_item_checkbox).getTag())
                ? 0 : 1;

        View row = adapter.getView(gif, null, pictures);
        CheckBox tick = row.findViewById(R.id.file_picker_item_checkbox);
        tick.setChecked(true);
        // Reusing the row for the other position must clear the tick, so a tick follows the
        // position and not the recycled view.
        adapter.getView(1 - gif, row, pictures);
        assertFalse(tick.isChecked());
        // Back at the GIF's position the tick returns, and the selection list holds only the GIF's
        // path.
        adapter.getView(gif, row, pictures);
        assertTrue(tick.isChecked());
        assertEquals(Collections.singletonList(party), adapter.getMultipleArray());

        // Attaches the row to a window so that image loading for it can run.
        picker.addContentView(row, new ViewGroup.LayoutParams(200, 200));
        // For three real seconds, sleeping lets work off the main thread progress and idling runs
        // what it posts back; the GIF must end with the generic file icon.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ImageView icon = row.findViewById(R.id.file_picker_item_image_view);
        assertEquals(R.drawable.unknown_file_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theAddFolderCardIsDrawnAtItsNewSizeAlone() throws Exception {
        drawer(R.id.menu_storage_add_folder);
        // The card view is found inside the dialog's decor view so it can be laid out and drawn
        // directly.
        FirstLevelDialog card = CloudFixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                FirstLevelDialog.class);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);

        // Drawn at 300 × 300, erased, then drawn at 150 × 150: the centre pixel (75, 75) must be
        // white and (200, 200) transparent, so nothing from the larger size is drawn again.
        card.layout(0, 0, 300, 300);
        card.draw(new Canvas(picture));
        picture.eraseColor(Color.TRANSPARENT);
        card.layout(0, 0, 150, 150);
        card.draw(new Canvas(picture));

        assertEquals(Color.WHITE, picture.getPixel(75, 75));
        assertEquals(Color.TRANSPARENT, picture.getPixel(200, 200));
    }

    @Test
    public void theBannerSaysWhenTheNetworkGoesAndComesBack() throws Exception {
        TextView banner = cloud.findViewById(R.id.activity_cloud_network_listener_label);

        // Offline, the banner shows the no-network text and the search button is disabled.
        network(null);
        Wait.until("the offline banner", () ->
                banner.getText().toString().equals(application.getString(R.string.no_network_access_label)));
        assertFalse(cloud.findViewById(R.id.activity_cloud_search_button).isEnabled());

        // A connected Wi-Fi network must bring back both the online text and the search button.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        Wait.until("the online banner", () ->
                banner.getText().toString().equals(application.getString(R.string.online_label))
                && cloud.findViewById(R.id.activity_cloud_search_button).isEnabled());
    }

    private void network(NetworkInfo network) {
        // Setting the network alone changes nothing on screen; the broadcast makes the activity's
        // receiver react.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void drawer(int item) {
        ((NavigationView) cloud.findViewById(R.id.activity_cloud_navigation_view)).getMenu()
                .performIdentifierAction(item, 0);
        // Runs what the item posted, so its dialog or started intent can be read at once.
        ShadowLooper.idleMainLooper();
    }

    private Intent opens(int item) {
        drawer(item);
        // Removes and returns the oldest intent the activity has started and nobody has read.
        return shadowOf(cloud).getNextStartedActivity();
    }
}
