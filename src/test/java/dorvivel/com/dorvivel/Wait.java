/*
 * Checks the condition first, so one that already holds returns at once. Otherwise each round
 * sleeps 20 ms of real time and advances the main looper by 20 ms, and the test fails once about
 * 60 seconds have passed.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Lets the app's background work and main-looper callbacks run until a condition holds. */
final class Wait {

    private Wait() {
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting: " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }
}
