package dorvivel.com.dorvivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.device.Device;

/**
 * The start: does the host's part of running the app, here in Robolectric. It puts the device stand-ins in place
 * (a SIM card whose serial is the system property sim.serial, default Device.ICCID, and the permissions), launches
 * the manifest's launcher Activity, lets its work run, follows each Activity it starts and saves a PNG of every
 * screen (and dialog) it reaches under target/screens. The back end and S3 stand-ins are started by StandIns.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** How long the app runs with no new screen before the start stops, and at most in all. */
    private static final long QUIET_MILLIS = 15000, MOST_MILLIS = 120000;

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Device.setUp(application);
        shadowOf(application.getSystemService(TelephonyManager.class))
                .setSimSerialNumber(System.getProperty("sim.serial", Device.ICCID));
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // This resolves to a screens folder beside standin.dir. If the property is unset, the
        // parent is null and the path is taken from the working directory.
        File screens = new File(System.getProperty("standin.dir"), "../screens").getCanonicalFile();
        screens.mkdirs();
        Activity activity = null;
        Dialog dialog = null;
        boolean unsaved = false;
        int saved = 0;
        long start = System.currentTimeMillis(), changed = start;
        // The run ends after QUIET_MILLIS with no new screen or dialog, or after MOST_MILLIS in
        // all, whichever comes first.
        while (System.currentTimeMillis() - changed < QUIET_MILLIS && System.currentTimeMillis() - start < MOST_MILLIS) {
            if (intent != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                System.out.println("Start: " + activity.getClass().getSimpleName());
                changed = System.currentTimeMillis();
                unsaved = true;
            }
            // The real sleep gives background threads time. idleFor then advances the main
            // looper's clock, so callbacks posted up to 200 ms ahead run.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog counts once; seeing the same one again neither resets the quiet time nor
            // saves it twice.
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                changed = System.currentTimeMillis();
                unsaved = true;
            }
            // Only the current Activity's starts are followed.
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent with no component, such as an implicit one, cannot be built here and is
            // dropped.
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
            // A screen is saved just before it is left, or once it has been quiet for 3 s so late
            // content is drawn. For example, the third save of SettingsActivity is
            // 03-SettingsActivity.png.
            if (unsaved && (intent != null || System.currentTimeMillis() - changed > 3000)) {
                String name = String.format("%02d-%s", ++saved, activity.getClass().getSimpleName());
                save(activity.getWindow().getDecorView(), new File(screens, name + ".png"));
                if (dialog != null && dialog.isShowing()) {
                    save(dialog.getWindow().getDecorView(), new File(screens, name + "-dialog.png"));
                }
                unsaved = false;
            }
        }
        System.out.println("Start: screens saved in " + screens);
    }

    private static void save(View view, File file) throws Exception {
        // Bitmap.createBitmap throws on a zero width or height, which a view not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: saved " + file.getName());
    }
}
