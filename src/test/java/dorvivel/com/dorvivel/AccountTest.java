/*
 * Drives Account two ways: from BackUpMainActivity's drawer with a signed-in user and a profile
 * picture, and directly with a camera_size extra. Both tests seed myPrefs through usage() before
 * building anything, then wait for the labels or ring, which Account fills asynchronously. The
 * first test also follows the profile picture into ImageActivity. The second renders natively and
 * samples the ring's bitmap with pixel() at chosen angles.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.device.Device;

/** The disk usage, opened from a hub's drawer: the space ring and its labels, the name, the profile picture. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp(application);
    }

    /** 760.1 MB used of 2000 MB, the camera's 100 MB among them (Login's total_size holds it). */
    @Test
    public void diskUsageShowsTheUsedAndFreeSpaceTheNameAndThePicture() throws Exception {
        SignedIn.user(application, "account");
        File picture = Device.addPicture("profile.jpg");
        // commit() writes synchronously, so the path is stored before any activity is built.
        application.getSharedPreferences("profile", 0).edit().putString("picture", picture.getPath()).commit();
        usage(760.1f, 100);
        application.getSharedPreferences("myPrefs", 0).edit()
                .putString("first_name", "Ada").putString("last_name", "Lovelace").commit();
        BackUpMainActivity hub = Robolectric.buildActivity(BackUpMainActivity.class).setup().get();
        ((NavigationView) hub.findViewById(R.id.activity_backup_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_disk_usage, 0);
        Account account = Robolectric.buildActivity(Account.class, shadowOf(hub).getNextStartedActivity()).setup().get();

        assertEquals("Ada Lovelace", text(account, R.id.account_username));
        TextView used = account.findViewById(R.id.account_backup_used_space);
        // The labels appear only after Account computes the usage, so the test polls until the
        // used label has text.
        Wait.until("the space ring", () -> used.getText().length() > 0);
        // Two decimals are shown, so 760.1 MB prints as 760.10. Free space is 2000 − 760.1 =
        // 1239.9 MB, which is 1.2399 once divided by 1000.
        assertEquals("Used: 760.10 MB", used.getText().toString());
        // 1.2399 GB free, rounded down
        assertEquals("Free: 1.23 GB", text(account, R.id.account_backup_free_space));

        account.findViewById(R.id.account_profile).performClick();
        Intent full = shadowOf(account).getNextStartedActivity();
        // The profile click hands the stored picture path to the full-size viewer as
        // profile_picture_path.
        assertEquals(picture.getPath(), full.getStringExtra("profile_picture_path"));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, full).setup().get();
        ImageView shown = image.findViewById(R.id.activity_image_view);
        // A non-null bitmap shows the file was actually decoded, not only that some drawable was
        // set.
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
        shown.performClick();
        // A tap on the full image closes the viewer.
        assertTrue(image.isFinishing());
    }

    /** The ring's blue part is the used share of the plan, clockwise from the top: 760.1 of 2000 MB, 136.8 degrees. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ringShowsTheUsedShareOfThePlan() throws Exception {
        usage(760.1f, 100);
        // The extra is sent as a long, 100L, the same type SettingsActivity reads with
        // getLongExtra.
        Intent intent = new Intent(application, Account.class).putExtra("camera_size", 100L);
        Account account = Robolectric.buildActivity(Account.class, intent).setup().get();
        ImageView graphic = account.findViewById(R.id.account_graphic_image_backup);
        Wait.until("the space ring", () -> graphic.getDrawable() != null);

        Bitmap ring = ((BitmapDrawable) graphic.getDrawable()).getBitmap();
        // 68° lies about halfway along the used arc, while 145° sits just past its end and 350°
        // near the close of the grey remainder.
        assertEquals(ContextCompat.getColor(application, R.color.screen_blue), pixel(ring, 68));
        assertEquals(Color.parseColor("#E0E0E0"), pixel(ring, 145));
        assertEquals(Color.parseColor("#E0E0E0"), pixel(ring, 350));
    }

    /** The used space (camera included) and the plan's size, in MB, as sign-in leaves them. */
    private void usage(float totalSize, long cameraSize) {
        // Each value is stored with its own type: the plan as a string, the used total as a float,
        // the camera size as a long.
        application.getSharedPreferences("myPrefs", 0).edit().putString("package_space", "2000")
                .putFloat("total_size", totalSize).putLong("camera_size", cameraSize).commit();
    }

    private static String text(Account account, int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    /** The colour of the ring half way out from its centre, at this many degrees clockwise from the top. */
    private static int pixel(Bitmap ring, double degrees) {
        // Subtracting 90° turns clockwise-from-top into the canvas angle, where 0 points right and
        // y grows downward. So 0° maps straight up and 90° to the right.
        double angle = Math.toRadians(degrees - 90);
        // This is half of (half-width − 30), so for a 400-pixel-wide ring the sample lies (200 −
        // 30) / 2 = 85 pixels from the centre.
        double radius = (ring.getWidth() / 2.0 - 30) / 2;
        // The casts truncate toward zero, so a sample can sit one pixel off the exact point.
        return ring.getPixel((int) (ring.getWidth() / 2.0 + radius * Math.cos(angle)),
                (int) (ring.getHeight() / 2.0 + radius * Math.sin(angle)));
    }
}
