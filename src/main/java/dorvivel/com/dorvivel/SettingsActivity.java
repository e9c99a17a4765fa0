/*
 * Binds the screen's two switches to boolean preferences in the private "myPrefs" store, and wires
 * three buttons to other screens. Each switch is set from its stored value before its listener is
 * attached. The camera size arrives as a long extra and is passed on unchanged to the disk-usage
 * screen.
 */
package dorvivel.com.dorvivel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;

/**
 * The settings: backing up and restoring over mobile data ("data_state", the hubs' Wi-Fi gate) and restoring
 * earlier versions of documents ("versioning_state", RetrieveDocumentsActivity), and the way to the backup
 * schedule, About and the disk usage (Account, with the "camera_size" extra).
 */
public class SettingsActivity extends Activity {

    public static String PREFS_NAME = "myPrefs";
    SharedPreferences settings;
    long cameraSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Without a camera_size extra this is 0, and 0 is what the disk-usage screen then
        // receives.
        cameraSize = getIntent().getLongExtra("camera_size", 0);

        ImageButton back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> {
            finish();
            // Calling overridePendingTransition right after finish() sets the animation used for
            // this exit instead of the default one.
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });

        Switch dataSwitch = findViewById(R.id.activity_settings_data_switch);
        // setChecked runs before the listener exists, so loading the stored value does not write
        // it back; a missing key shows as off.
        dataSwitch.setChecked(settings.getBoolean("data_state", false));
        dataSwitch.setOnCheckedChangeListener((button, checked) ->
                settings.edit().putBoolean("data_state", checked).apply());

        Switch versioningSwitch = findViewById(R.id.activity_settings_versioning_switch);
        versioningSwitch.setChecked(settings.getBoolean("versioning_state", false));
        versioningSwitch.setOnCheckedChangeListener((button, checked) ->
                settings.edit().putBoolean("versioning_state", checked).apply());

        Button schedule = findViewById(R.id.activity_settings_schedule);
        schedule.setOnClickListener(view -> startActivity(new Intent(this, ScheduleMainActivity.class)));

        Button about = findViewById(R.id.activity_settings_about);
        about.setOnClickListener(view -> startActivity(new Intent(this, About.class)));

        // The size read in onCreate is forwarded as a long under the same key, so Account gets the
        // value this screen was started with.
        Button diskUsage = findViewById(R.id.activity_settings_disk_usage);
        diskUsage.setOnClickListener(view -> {
            Intent account = new Intent(this, Account.class);
            account.putExtra("camera_size", cameraSize);
            startActivity(account);
        });
    }
}
