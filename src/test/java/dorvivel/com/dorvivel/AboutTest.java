/*
 * Reaches About as a user would, by clicking the About button on a built SettingsActivity and
 * building the intent it started. It then checks the version label, the support button's mail
 * chooser and the terms list. The terms load asynchronously, so the test waits before counting
 * them. Opening a term swaps the buttons for a back button and the term's text, and that back
 * button restores the list.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

/** About, opened from the settings: the version, the support mail, the service's terms. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from the same prepared application.
        Device.setUp(application);
    }

    @Test
    public void aboutShowsTheVersionMailsSupportAndReadsEachTerm() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.activity_settings_about).performClick();
        // Building About from the started intent keeps any extras Settings put on it, instead of
        // using a bare intent.
        About about = Robolectric.buildActivity(About.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.settings_about_version)).getText().toString());

        about.findViewById(R.id.settings_about_support).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the recipient and subject are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Reviews for Vendor ICCID", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        LinearLayout terms = about.findViewById(R.id.activity_about_terms_linear_layout);
        Wait.until("the terms", () -> terms.getChildCount() > 0);
        // Three term buttons, with the privacy policy second; that index-1 button is clicked
        // below.
        assertEquals(3, terms.getChildCount());
        assertEquals("Privacy policy", ((Button) terms.getChildAt(1)).getText().toString());

        terms.getChildAt(1).performClick();
        // After a term opens there are two children: the back ImageButton at index 0 and the body
        // TextView at index 1.
        assertEquals(2, terms.getChildCount());
        String body = ((TextView) terms.getChildAt(1)).getText().toString();
        assertTrue(body, body.startsWith("Your data is encrypted on the phone before it is uploaded."));
        // The body must be rendered text, so no raw tag or entity character may remain.
        assertFalse(body, body.contains("<") || body.contains("&"));

        ((ImageButton) terms.getChildAt(0)).performClick();
        // Back restores all three buttons, with the terms of use first.
        assertEquals(3, terms.getChildCount());
        assertEquals("Terms of use", ((Button) terms.getChildAt(0)).getText().toString());

        about.findViewById(R.id.back_button).performClick();
        // isFinishing shows the back button called finish().
        assertTrue(about.isFinishing());
    }
}
