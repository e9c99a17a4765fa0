package dorvivel.com.dorvivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The alarm ScheduleMainActivity sets: starts the backup screen of each kind chosen there (its
 * "BACKUP" preferences). Each screen runs its backup on its own and ends on BackUpMainActivity.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only kinds stored as true are started. A missing key counts as not chosen. With none
        // chosen, nothing is posted.
        SharedPreferences backUpPrefs = context.getSharedPreferences("BACKUP", Context.MODE_PRIVATE);
        ArrayList<Intent> backups = new ArrayList<>();

        if (backUpPrefs.getBoolean("contacts", false)) {
            backups.add(new Intent(context, BackUpContactsActivity.class));
        }
        if (backUpPrefs.getBoolean("messages", false)) {
            backups.add(new Intent(context, BackUpMessagesActivity.class));
        }
        if (backUpPrefs.getBoolean("calendars", false)) {
            backups.add(new Intent(context, BackUpCalendarActivity.class));
        }
        if (backUpPrefs.getBoolean("call_log", false)) {
            backups.add(new Intent(context, BackupCallLogActivity.class));
        }
        if (backUpPrefs.getBoolean("photos", false)) {
            backups.add(new Intent(context, UploadPhotosActivity.class));
        }
        if (backUpPrefs.getBoolean("documents", false)) {
            // This is the folder chosen on the schedule screen. Without one, it is the Download
            // folder of external storage.
            backups.add(new Intent(context, AesUploadDocumentsActivity.class).putExtra("folder_path",
                    backUpPrefs.getString("backup_folder_path", Environment.getExternalStorageDirectory() + "/Download")));
        }
        if (backUpPrefs.getBoolean("whats_app", false)) {
            backups.add(new Intent(context, WhatsAppActivity.class).putExtra("keyalias", "upload"));
        }

        // Activities started in one go are only created once they come to the front, so each
        // screen is started 2 s after the one before: it begins its backup at once and carries on
        // behind the next.
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < backups.size(); i++) {
            // An activity started from a receiver's context, outside any activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            Intent backup = backups.get(i).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The delay counts from 0, so the first screen starts at once. With three kinds, the
            // delays are 0, 2000 and 4000 ms.
            handler.postDelayed(() -> context.getApplicationContext().startActivity(backup), i * 2000L);
        }
    }
}
