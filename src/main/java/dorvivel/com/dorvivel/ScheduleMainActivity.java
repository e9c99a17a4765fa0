/*
 * Lets the user pick which kinds of data to back up, a repeat period and a time of day, and turns
 * that choice into a repeating wake-up alarm that broadcasts to AlarmReciever. onCreate binds the
 * views and wires each switch to recolour its label. For contacts, messages, calendars and call
 * logs the switches also ask for the needed permissions. onCreate then restores the last saved
 * choices from the BACKUP preferences. A network receiver keeps has_connection current, and the
 * submit button only schedules while it is true. Scheduling runs from onClick to scheduleWhen,
 * which reads the widgets, then to scheduleAlarm, which saves the flags and sets the alarm from
 * today's date plus the picked hour and minute.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Application backup schedule screen
 */
public class ScheduleMainActivity extends Activity implements View.OnClickListener, WifiReceiver.NetworkStateReceiverListener {

    /* shared preferences name used for storing backup and scheduler settings */
    public static final String BACKUP_PREFS = "BACKUP";

    /**
     * Opened in onCreate and used for the folder path, schedule flags, time and first-time flag;
     * onRememberBackUpContent opens the same file by name instead.
     */
    SharedPreferences backUpPrefs;

    /**
     * Registered in onCreate for connectivity broadcasts and unregistered in onDestroy; it reports
     * back through networkAvailable and networkUnavailable.
     */
    private WifiReceiver networkStateReceiver;

    /**
     * Starts true, so scheduling is allowed until the receiver reports the network as lost.
     */
    boolean has_connection = true;

    private TextView tvDisplayTime;

    /**
     * Raw picker values; the picker listener writes them and copies them straight into HOUR and
     * MINUTE, which are the ones saved and scheduled.
     */
    private int hour;
    /**
     * HOUR and MINUTE are what scheduleAlarm and scheduleWhen read. They hold the time saved with
     * the last schedule until the time picker sets them, and 0 before any, so without a pick the
     * first alarm is set for 00:00.
     */
    private int HOUR;
    private int minute;
    private int MINUTE;
    /**
     * Today's date from setCurrentDateOnView, fixed when the screen is created; MONTH is
     * zero-based as Calendar returns it, and scheduleAlarm puts all three back into a Calendar.
     */
    private int DAY;
    private int MONTH;
    private int YEAR;
    TimePickerDialog.OnTimeSetListener listener;
    Button btnChangeTime;

    // check boxes
    Switch checkbox_schedule_contacts, checkbox_schedule_messages, checkbox_schedule_calendars,
            checkbox_schedule_photos, checkbox_schedule_documents, checkbox_schedule_call_log, whatsAppCheckbox;
    // text labels colored by the state of their switches
    TextView contactsLabel, photosLabel, calendarsLabel, documentsLabel, messagesLabel, callLogsLabel, whatsAppLabel;

    RadioButton none_schedule;
    // radio buttons
    RadioButton radiobutton_schedule_daily, radiobutton_schedule_weekly, radiobutton_schedule_monthly;

    Button btnSchedule;

    /**
     * Nothing assigns or reads this field: the click listener of the folder dialog writes through
     * the local editor of the same name that showFoldersListDialog declares.
     */
    SharedPreferences.Editor editor;

    /**
     * Copies of the saved flags, filled only by onRememberBackUpContent to decide which widgets to
     * check on entry.
     */
    boolean  nDaily, nWeekly, nMonthly, nContacts, nMessages, nCalendars, nPhotos, nDocuments, nCall_log, nWhatsApp;

    /**
     * scheduleWhen sets these flags afresh from the switches and radio buttons each time it runs.
     */
    boolean contacts, messages, calendars, photos, applications, documents, call_log;
    boolean daily, weekly, monthly;

    TextView shedule;

    Typeface pacifico;
    //-----------------------------------------------------

    @Override
    public void onBackPressed() {
        // The slide animation pair is applied after finish so it governs this activity's exit; the
        // superclass handler is not called.
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
    }

    @Override
    public void networkAvailable() {
        Log.d("internet connection:","true");
        has_connection = true;
    }

    @Override
    public void networkUnavailable() {
        Log.d("internet connection:","false");
        // Read by onClick; while this is false the submit button shows a toast instead of
        // scheduling.
        has_connection = false;
    }

    /**
     * Returns false on the first permission not granted. Below Android M, or with a null context
     * or array, it returns true without checking anything, since below M permissions are granted
     * at install.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called when the activity is created for first time which shows application
     * backup schedule screen
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);

        // Both the system-bar flag and clearing the translucent status flag are needed before
        // setStatusBarColor takes effect; these window APIs exist only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        pacifico = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");

        none_schedule = findViewById(R.id.none_schedule_radio);

        shedule = findViewById(R.id.shedule_title);
        shedule.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        backUpPrefs = getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE);

        // check network connection
        networkStateReceiver = new WifiReceiver();
        networkStateReceiver.addListener(this);
        // The receiver stays registered for the life of the activity; onDestroy undoes this.
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        tvDisplayTime = findViewById(R.id.tvTime);

        // labels
        contactsLabel = findViewById(R.id.activity_schedule_contacts_label);
        photosLabel = findViewById(R.id.activity_schedule_photos_label);
        calendarsLabel = findViewById(R.id.activity_schedule_calendars_label);
        documentsLabel = findViewById(R.id.activity_schedule_documents_label);
        messagesLabel = findViewById(R.id.activity_schedule_messages_label);
        callLogsLabel = findViewById(R.id.activity_schedule_call_logs_label);
        whatsAppLabel = findViewById(R.id.activity_schedule_whats_app_label);

        btnSchedule = findViewById(R.id.schedule_submit_button);
        // This is the only view routed to onClick, which compares against it by identity.
        btnSchedule.setOnClickListener(this);

        //-------------------------------------------------------

        checkbox_schedule_contacts = findViewById(R.id.contacts_checkBox);
        // Recolours the label on every change. When either contacts permission is missing, it asks
        // for both with request code 2 and switches itself back off. That runs this listener again
        // with isChecked false, which repaints the label in the unchecked colour.
        checkbox_schedule_contacts.setOnCheckedChangeListener((buttonView, isChecked) -> {
            contactsLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked)));
            String[] CONTACTS = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            if (!hasPermissions(this, CONTACTS)) {
                ActivityCompat.requestPermissions(this, CONTACTS, 2);
                buttonView.setChecked(false);

            }
        });

        checkbox_schedule_messages = findViewById(R.id.messages_checkBox);
        // Same pattern as the contacts switch, for the SMS read and send permissions.
        checkbox_schedule_messages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            messagesLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked)));
            String[] SMS = new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};
            if (!hasPermissions(this, SMS)) {
                ActivityCompat.requestPermissions(this, SMS, 2);
                buttonView.setChecked(false);
            }
        });

        checkbox_schedule_calendars = findViewById(R.id.calendars_checkBox);
        // Same pattern again, for calendar read and write.
        checkbox_schedule_calendars.setOnCheckedChangeListener((buttonView, isChecked) -> {
            calendarsLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked)));
            String[] CALENDAR = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
            if (!hasPermissions(this, CALENDAR)) {
                ActivityCompat.requestPermissions(this, CALENDAR, 2);
                buttonView.setChecked(false);
            }

        });
        checkbox_schedule_photos = findViewById(R.id.photos_checkBox);
        // Photos and WhatsApp only recolour their labels; they ask for no permission here.
        checkbox_schedule_photos.setOnCheckedChangeListener((buttonView, isChecked) -> photosLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked))));

        checkbox_schedule_call_log = findViewById(R.id.call_logs_checkBox);
        // Same pattern again, for call log read and write.
        checkbox_schedule_call_log.setOnCheckedChangeListener((buttonView, isChecked) -> {
            callLogsLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked)));
            String[] CALLLOG = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
            if (!hasPermissions(this, CALLLOG)) {
                ActivityCompat.requestPermissions(this, CALLLOG, 2);
                buttonView.setChecked(false);

            }
        });

        whatsAppCheckbox = findViewById(R.id.whatsapp_checkBox);
        whatsAppCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> whatsAppLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked))));

        checkbox_schedule_documents = findViewById(R.id.documents_checkBox);
        // The folder dialog opens on every change, unchecking included. It also opens when
        // onRememberBackUpContent restores a saved documents choice on entry.
        checkbox_schedule_documents.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showFoldersListDialog();
            documentsLabel.setTextColor(ContextCompat.getColor(this, paintText(isChecked)));
        });

        //-------------------------------------------------------

        radiobutton_schedule_daily = findViewById(R.id.daily_schedule_radio);
        radiobutton_schedule_weekly = findViewById(R.id.weekly_schedule_radio);
        radiobutton_schedule_monthly = findViewById(R.id.monthly_schedule_radio);

        // applications is assigned only here, so scheduleAlarm always receives false for it.
        contacts = false;
        messages = false;
        calendars = false;
        photos = false;
        applications = false;
        documents = false;
        call_log = false;
        daily = false;
        weekly = false;
        monthly  = false;

        final ImageButton back_to_main_screen = findViewById(R.id.back_button);
        back_to_main_screen.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });

        // The date and the time button are set up before the restore step, so the fields it relies
        // on are ready.
        setCurrentDateOnView();
        addListenerOnTimeButton();

        // Runs last so the switch listeners above already exist. Checking a restored switch fires
        // them, so permission checks, label colours and the folder dialog all run on entry.
        onRememberBackUpContent();
    }

    /**
     * Path of the documents folder; showFoldersListDialog loads it from preferences each time it
     * opens and replaces it when a row is picked.
     */
    String selectedFolder = "";

    // show folder list
    private void showFoldersListDialog() {
        // the folder chosen before, else the Download folder
        selectedFolder = backUpPrefs.getString("backup_folder_path", Environment.getExternalStorageDirectory() + "/Download");
        // save user selected folder path
        SharedPreferences.Editor editor = backUpPrefs.edit();
        // Writing the value back stores the Download default the first time, so the key exists
        // even if the user closes the dialog without choosing.
        editor.putString("backup_folder_path", selectedFolder);
        editor.apply();
        // retrieve number of sub folders and their info
        // set main folder path
        File directory = new File(Environment.getExternalStorageDirectory().toString());
        // FILES and files_sizes are filled in step, one entry each per subfolder. Index j in one
        // matches index j in the other and the row position in the dialog.
        ArrayList<String> FILES = new ArrayList<>();
        ArrayList<String> files_sizes = new ArrayList<>();

        File[] fList = directory.listFiles();
        // unreadable storage gives no listing
        if (fList == null) {
            fList = new File[0];
        }
        // Only folders directly under external storage are listed; plain files there are skipped.
        for (File file : fList) {
            if (file.isDirectory()) {
                FILES.add(file.getAbsolutePath());

                float size = 0;
                String which = "KB";

                // The size counts just the direct children of each folder, not deeper levels.
                File[] child_folder = file.listFiles();
                // unreadable folders count as empty
                if (child_folder == null) {
                    child_folder = new File[0];
                }
                for (File aChild_folder : child_folder) {
                    // The division is on long values, so each child is rounded down to whole KB
                    // before adding: a 1500-byte file adds 1 and a 900-byte file adds 0.
                    size += (float) (aChild_folder.length() / 1024);
                }
                // Once the whole sum passes 1024 KB it is shown in MB.
                if (size > 1024) {
                    // For example, 3072 KB becomes 3.0 MB, while exactly 1024 KB fails the strict
                    // test and shows as 1024 KB.
                    size = size / 1024;
                    which = "MB";
                }

                // KB sizes print with no decimals and MB with one, using English formatting
                // whatever the device locale.
                switch (which) {
                    case "KB":
                        files_sizes.add(String.format(Locale.ENGLISH, "%.0f KB", size));
                        break;
                    case "MB":
                        files_sizes.add(String.format(Locale.ENGLISH, "%.1f MB", size));
                        break;
                    default:
                        files_sizes.add(String.format(Locale.ENGLISH, "%.0f KB", size));
                        break;
                }
            }
        }

        // folders' names & sizes
        ArrayList<HashMap<String, String>> FILES_FOLDERS = new ArrayList<>();
        // Each map feeds one row: the folder's last path part under folder_name and its size text
        // under folder_size.
        for (int j = 0; j < FILES.size(); j++) {
            // query the path to retrieve its name
            String folder_name = new File(FILES.get(j)).getName();

            HashMap<String, String> item = new HashMap<>();
            item.put("folder_name", folder_name);
            item.put("folder_size", files_sizes.get(j));

            FILES_FOLDERS.add(item);
        }

        // The keys map in order to the two TextViews of the row layout.
        String[] folder_listKeys = new String[] {"folder_name", "folder_size"};
        SimpleAdapter list_of_folder_adapter = new SimpleAdapter(this, FILES_FOLDERS,
                R.layout.backup_documents_list_view, folder_listKeys,
                new int[]{R.id.backup_documents_list_view_name, R.id.backup_documents_list_view_size});

        // create dialog to show folders' names and their sizes
        final Dialog dialog = new Dialog(this);
        // The title feature must be requested before setContentView, which comes below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(R.layout.dialog_backup_documents);
        dialog.setCancelable(true);

        TextView info = dialog.findViewById(R.id.backup_documents_dialog_info);
        // append keeps any text the layout already gives this view and adds the default-folder
        // note after it.
        info.append(getResources().getString(R.string.backup_documents_default_folder));


        ListView list_of_folders_names = dialog.findViewById(R.id.backup_documents_dialog_list_view);
        list_of_folders_names.setAdapter(list_of_folder_adapter);

        // position indexes FILES directly because the adapter rows were built in the same order.
        // The pick is saved right away; closing the dialog instead keeps the earlier path.
        list_of_folders_names.setOnItemClickListener((parent, view, position, id) -> {

            dialog.dismiss();
            // set user selected folder full path
            selectedFolder = FILES.get(position);
            // save user selected folder path
            editor.putString("backup_folder_path", selectedFolder);
            editor.apply();
        });

        Button close_button = dialog.findViewById(R.id.backup_documents_dialog_close);
        close_button.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Sets today date as default date
     */
    public void setCurrentDateOnView() {
        int year, month, day;
        // get a calendar instance, which defaults to "now"
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Only the date is kept here; the hour and minute come from the picker or the saved time.
        this.YEAR = year;
        this.MONTH = month;
        this.DAY = day;
    }


    /**
     * Restores the last saved backup choices so they are shown again
     * when the user returns to the backup schedule screen
     */
    public void onRememberBackUpContent() {

        // Opens the same BACKUP file that backUpPrefs points to.
        SharedPreferences preferences = getSharedPreferences(BACKUP_PREFS, MODE_PRIVATE);

        nDaily = preferences.getBoolean("daily", false);
        nWeekly = preferences.getBoolean("weekly", false);
        nMonthly = preferences.getBoolean("monthly", false);
        nContacts = preferences.getBoolean("contacts", false);
        nMessages = preferences.getBoolean("messages", false);
        nPhotos = preferences.getBoolean("photos", false);
        nDocuments = preferences.getBoolean("documents", false);
        nCall_log = preferences.getBoolean("call_log", false);
        nCalendars = preferences.getBoolean("calendars", false);
        nWhatsApp = preferences.getBoolean("whats_app", false);
        HOUR = preferences.getInt("hour", 0);
        MINUTE = preferences.getInt("minute", 0);
        // The time label is filled only once a schedule has been saved, because scheduleWhen is
        // what writes the hour key. Before that, the layout's own text stays.
        if (preferences.contains("hour")) {
            tvDisplayTime.setText(String.format(getResources().getString(R.string.displayed_schedule_date),
                    String.valueOf(HOUR), String.valueOf(MINUTE)));
        }

        // Only true values are applied, so a false flag leaves the widget in its layout state.
        if (nDaily) {
            radiobutton_schedule_daily.setChecked(true);
        }
        if (nWeekly) {
            radiobutton_schedule_weekly.setChecked(true);
        }
        if (nMonthly) {
            radiobutton_schedule_monthly.setChecked(true);
        }
        if (nContacts) {
            checkbox_schedule_contacts.setChecked(true);
        }
        if (nMessages) {
            checkbox_schedule_messages.setChecked(true);
        }
        if (nCalendars) {
            checkbox_schedule_calendars.setChecked(true);
        }
        if (nPhotos) {
            checkbox_schedule_photos.setChecked(true);
        }
        if (nDocuments) {
            checkbox_schedule_documents.setChecked(true);
        }
        if (nCall_log) {
            checkbox_schedule_call_log.setChecked(true);
        }
        if (nWhatsApp) {
            whatsAppCheckbox.setChecked(true);
        }

        // Labels are repainted here because setChecked fires a listener only on a real change. A
        // switch already in the restored state would otherwise keep a stale colour.
        contactsLabel.setTextColor(ContextCompat.getColor(this, paintText(checkbox_schedule_contacts.isChecked())));
        photosLabel.setTextColor(ContextCompat.getColor(this, paintText(checkbox_schedule_photos.isChecked())));
        calendarsLabel.setTextColor(ContextCompat.getColor(this, paintText(checkbox_schedule_calendars.isChecked())));
        documentsLabel.setTextColor(ContextCompat.getColor(this, paintText(checkbox_schedule_documents.isChecked())));
        messagesLabel.setTextColor(ContextCompat.getColor(this, paintText(checkbox_schedule_messages.isChecked())));
        callLogsLabel.setTextColor(ContextCompat.getColor(this, paintText(checkbox_schedule_call_log.isChecked())));
        whatsAppLabel.setTextColor(ContextCompat.getColor(this, paintText(whatsAppCheckbox.isChecked())));
    }

    /**
     * Saves the user's backup choices and schedules the backup using alarm manager and the set time.
     *
     * @param daily     user daily backup schedule
     * @param weekly    user weekly backup schedule
     * @param monthly   user monthly backup schedule
     * @param contacts  whether to backup user contacts
     * @param messages  whether to backup user messages
     * @param calendars whether to backup user calendars
     * @param photos    whether to backup user photos
     */
    public void scheduleAlarm(boolean daily, boolean weekly, boolean monthly, boolean contacts,
                              boolean messages, boolean calendars, boolean photos, boolean applications,
                              boolean documents, boolean call_log, boolean whatsAppCheckbox) {

        // 86,400,000 ms per day; the int product fits. The week and month values are computed in
        // long from it: 604,800,000 and 2,678,400,000 ms. The month is a fixed 31 days, not a
        // calendar month.
        final long interval_day = 24 * 60 * 60 * 1000;
        final long interval_week = 7 * interval_day;
        final long interval_month = 31 * interval_day;

        Intent intent = new Intent(this, AlarmReciever.class);

        // Request code 0 and the same plain intent give the same PendingIntent on every call. So
        // each setRepeating below replaces the alarm set before rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // write to shared preferences
        SharedPreferences.Editor editor = backUpPrefs.edit();

        // The flags are saved before the alarm is set, so the choices persist even when no period
        // is checked and no alarm call follows.
        editor.putBoolean("daily", daily);
        editor.putBoolean("weekly", weekly);
        editor.putBoolean("monthly", monthly);
        editor.putBoolean("contacts", contacts);
        editor.putBoolean("messages", messages);
        editor.putBoolean("calendars", calendars);
        editor.putBoolean("photos", photos);
        editor.putBoolean("applications", applications);
        editor.putBoolean("documents", documents);
        editor.putBoolean("call_log", call_log);
        editor.putBoolean("whats_app", whatsAppCheckbox);
        editor.apply();

        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds stay from the current moment: at 10:15:42 with HOUR 22 and
        // MINUTE 30, the first trigger is 22:30:42 today. A time already past today gives a past
        // trigger, which the system fires at once before repeating.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.YEAR, YEAR);
        cal.set(Calendar.MONTH, MONTH);
        cal.set(Calendar.DAY_OF_MONTH, DAY);
        cal.set(Calendar.HOUR_OF_DAY, HOUR);
        cal.set(Calendar.MINUTE, MINUTE);

        // getSystemService can return null; then the flags are saved but nothing is scheduled.
        if (alarmManager != null) {
            // With several periods true, each later call replaces the earlier one, so monthly
            // beats weekly beats daily. With none true, no alarm call is made.
            if (daily) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval_day, pendingIntent);
            }
            if (weekly) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval_week, pendingIntent);
            }
            if (monthly) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval_month, pendingIntent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener.
        if (view == btnSchedule) {

            if (!has_connection) {
                Toast.makeText(this,
                        getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

            } else {
                // The key defaults to true, so the warning dialog shows until the user accepts it
                // once. Cancelling leaves the flag as it is, and the dialog appears again on the
                // next tap.
                if (backUpPrefs.getBoolean("scheduleFirstTime", true)) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    dialog.setContentView(R.layout.warning_dialog);

                    TextView title_dialog = dialog.findViewById(R.id.sim_card_dialog_title);
                    title_dialog.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    title_dialog.setTextSize(12);
                    title_dialog.setText(getResources().getString(R.string.schedule_charging_info));

                    Button okButton = dialog.findViewById(R.id.sim_card_dialog_pay_order);
                    okButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    okButton.setText(getResources().getString(R.string.yes));
                    // The flag is written before scheduling, so later taps skip the dialog.
                    okButton.setOnClickListener(v -> {
                        // save not first time opening
                        SharedPreferences.Editor editor = backUpPrefs.edit();
                        editor.putBoolean("scheduleFirstTime", false);
                        editor.apply();

                        dialog.dismiss();
                        scheduleWhen();
                        Toast.makeText(ScheduleMainActivity.this,
                                getResources().getString(R.string.backup_schedule), Toast.LENGTH_SHORT).show();
                    });

                    Button cancelButton = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
                    cancelButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    cancelButton.setText(getResources().getString(R.string.cancel));
                    cancelButton.setOnClickListener(v -> dialog.dismiss());

                    dialog.show();
                } else {
                    scheduleWhen();

                    Toast.makeText(ScheduleMainActivity.this,
                            getResources().getString(R.string.backup_schedule), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Collects the user's backup schedule choices, calls the scheduling method
     * to store and schedule them, then stores the chosen time
     */
    public void scheduleWhen() {
        daily = weekly = monthly = contacts = messages = calendars = photos = documents = call_log = false;
        if (radiobutton_schedule_daily.isChecked()) {
            daily = true;
        }
        if (radiobutton_schedule_weekly.isChecked()) {
            weekly = true;
        }
        if (radiobutton_schedule_monthly.isChecked()) {
            monthly = true;
        }
        if (checkbox_schedule_contacts.isChecked()) {
            contacts = true;
        }
        if (checkbox_schedule_messages.isChecked()) {
            messages = true;
        }
        if (checkbox_schedule_calendars.isChecked()) {
            calendars = true;
        }
        if (checkbox_schedule_photos.isChecked()) {
            photos = true;
        }
        if (checkbox_schedule_documents.isChecked()) {
            documents = true;
        }
        if (checkbox_schedule_call_log.isChecked()) {
            call_log = true;
        }
        Log.d("daily: ", String.valueOf(daily));
        Log.d("weekly: ", String.valueOf(weekly));
        Log.d("monthly: ", String.valueOf(monthly));
        System.out.println("Hour: " + HOUR + "\n" + "Minute: " + MINUTE);

        // WhatsApp is read straight from its switch rather than through a field.
        scheduleAlarm(daily, weekly, monthly, contacts, messages, calendars, photos, applications, documents, call_log, whatsAppCheckbox.isChecked());

        // -- Need to remember time for later on seeing it again
        SharedPreferences.Editor editor = backUpPrefs.edit();
        // Saved after the alarm, from HOUR and MINUTE; onRememberBackUpContent checks for the hour
        // key to decide whether to show the time label.
        editor.putInt("hour", HOUR);
        editor.putInt("minute", MINUTE);
        editor.apply();
    }

    /**
     * Helps client to pick exact preferred time from time picker dialog to
     * change backup schedule time
     */
    public void addListenerOnTimeButton() {
        btnChangeTime = findViewById(R.id.btnChangeTime);
        // A new listener is built on each tap. The picker always opens at 12:12 in 24-hour form,
        // not at the saved time.
        btnChangeTime.setOnClickListener(v -> {

            // The lambda parameters hide the hour and minute fields, hence the qualified
            // assignments. Values print without padding, so 9:05 passes 9 and 5 to the display
            // format.
            listener = (view, hour, minute) -> {
                tvDisplayTime.setText(
                        String.format(
                                getResources().getString(R.string.displayed_schedule_date),
                                String.valueOf(hour), String.valueOf(minute)
                        )
                );
                ScheduleMainActivity.this.hour = hour;
                ScheduleMainActivity.this.minute = minute;
                HOUR = ScheduleMainActivity.this.hour;
                MINUTE = ScheduleMainActivity.this.minute;
            };

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Theme_AppCompat_Dialog_Alert, listener, 12, 12, true);
            timePickerDialog.show();
        });
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the catch keeps that from
        // stopping super.onDestroy.
        try {
            if (networkStateReceiver != null) {
                unregisterReceiver(networkStateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns a colour resource id, not a colour; callers resolve it with ContextCompat.getColor.
     */
    private int paintText(boolean isChecked) {
        if (isChecked) {
            return R.color.screen_blue;
        }
        return R.color.colorPrimary;
    }
}
