/*
 * Exports every calendar event to an encrypted text file and uploads it to the user's S3 folder.
 * onCreate reads the S3 settings and the user's credentials from the "myPrefs" preferences, then
 * starts a background task. onPreExecute spins the ring from RotatingWhiteArrow, and
 * doInBackground writes calendar.txt through encrypted and uploads it. onPostExecute stores the
 * backup time and hands over to BackUpMainActivity with the number of events. The field progress
 * is shared between the background writing and the summary shown afterwards.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Backs up the calendar events into calendar.txt, one line per field, each line encrypted with
 * the user's password, in the layout RetrieveCalendarActivity reads, and uploads it to
 * E/CALENDARS/encoded("calendar.txt").
 */
public class BackUpCalendarActivity extends Activity {

    /**
     * Projection of the events query. Its order fixes the cursor column numbers used below, so
     * column 3 is the end date, and each index must stay aligned with TAGS.
     */
    private static final String[] EVENT = {CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE, CalendarContract.Events.DURATION};
    /**
     * The line tag of each EVENT column but the first (the calendar id, which opens the event);
     * RetrieveCalendarActivity matches them.
     */
    private static final String[] TAGS = {null, "name=", "start date=", "end date=", "description=",
            "location=", "timezone=", "all day=", "recurrence=", "duration="};

    ImageView loader;
    SharedPreferences settings;
    String endpoint;
    String key;
    String secret;
    String bucketName;
    String user = null;
    String pwd = null;
    /**
     * Number of events written. onPostExecute reads it for the summary, so it counts only the
     * events written before any failure.
     */
    int progress = 0;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Draws a dashed white ring on a 320x320 bitmap, spun while the backup runs.
     */
    public Bitmap RotatingWhiteArrow() {

        Bitmap canvasBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(12);
        mPaint.setColor(ContextCompat.getColor(BackUpCalendarActivity.this, R.color.white));
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));
        // The 24-pixel inset leaves room for the 12-pixel stroke: the oval spans 24 to 296, and
        // with half the stroke on each side the ring covers 18 to 302, inside the 320-pixel
        // bitmap.
        canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), mPaint);

        return canvasBitmap;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        // Installed as the default handler for every thread of the process, so a crash during this
        // backup goes to the UnCaughtException built with BackUpMainActivity and the calendar
        // error text.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(BackUpCalendarActivity.this, BackUpMainActivity.class, getResources().getString(R.string.exception_calendar)));

        loader = findViewById(R.id.calendar_background_loader);
        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // Missing S3 settings read as empty strings, while a missing username or password stays
        // null.
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        user = settings.getString("username", null);
        pwd = settings.getString("password", null);

        Window window = this.getWindow();
        // The status and navigation bar colours below take effect only when system-bar backgrounds
        // are drawn and translucent status is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(BackUpCalendarActivity.this, R.color.Black));
        window.setNavigationBarColor(ContextCompat.getColor(BackUpCalendarActivity.this, R.color.Black));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                loader.setImageBitmap(RotatingWhiteArrow());
                Animation arrowAnimation = AnimationUtils.loadAnimation(BackUpCalendarActivity.this, R.anim.upload_rotation);
                loader.startAnimation(arrowAnimation);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Opening the stream truncates the file, so each run replaces the previous
                    // export in the app's private files folder.
                    File file = new File(getFilesDir(), "calendar.txt");
                    PrintWriter printWriter = new PrintWriter(new FileOutputStream(file));
                    Cursor cur = getContentResolver().query(CalendarContract.Events.CONTENT_URI, EVENT, null, null, null);
                    if (cur != null) {
                        while (cur.moveToNext()) {
                            // "(&&sc)" opens the event with its calendar id and "(&&fc)" closes it.
                            // Empty fields are left out, but the restore needs both dates: an
                            // event without an end (a repeating one) says "empty".
                            printWriter.println(encrypted("calendar id=(&&sc)" + cur.getString(0) + "(&&f)"));
                            // Example: take an event titled Dentist with a start, no end, no
                            // description and timezone UTC. Before encryption it gives
                            // "name=(&&s)Dentist(&&f)", then "start date=(&&s)" with the start
                            // millis, then "end date=(&&s)empty(&&f)", then the timezone, all-day
                            // and other non-null fields; the description line is skipped.
                            for (int column = 1; column < EVENT.length; column++) {
                                String value = cur.getString(column);
                                if (value == null && column == 3) {
                                    value = "empty";
                                }
                                if (value != null) {
                                    printWriter.println(encrypted(TAGS[column] + "(&&s)" + value + "(&&f)"));
                                }
                            }
                            printWriter.println(encrypted("(&&fc)"));
                            progress++;
                        }
                        cur.close();
                    }
                    printWriter.close();

                    // cloudUserId + user is the key for both encoded names. A different id or
                    // username yields different names, so an earlier backup is found again only
                    // under the same pair.
                    String cloudUserId = settings.getString("cloud_user_id", "");
                    AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + user);
                    String fileLocation = aesEncryption.encodeAesString(cloudUserId + user, user) + "/" + aesEncryption.CALENDARS + "/" + aesEncryption.encodeAesString(cloudUserId + user, "calendar.txt");
                    S3Uploader s3Uploader = new S3Uploader(BackUpCalendarActivity.this, endpoint, key, secret, bucketName);
                    // The region is fixed here rather than read from the settings.
                    s3Uploader.setRegion("us-east-1");
                    s3Uploader.uploadFile(fileLocation, file);
                } catch (Exception e) {
                    // Any failure, from the query to the upload, is only printed. onPostExecute
                    // still runs and reports the events counted so far.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                loader.clearAnimation();
                loader.setImageBitmap(null);
                loader.setVisibility(View.INVISIBLE);

                SharedPreferences.Editor editor = settings.edit();
                // The backup time is stored as day-month-year with a 12-hour clock hour and no
                // AM/PM marker.
                editor.putString("dateCalendar", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
                editor.apply();

                Intent i = new Intent(BackUpCalendarActivity.this, BackUpMainActivity.class);
                i.putExtra("action", progress + " calendar events have been backed up");
                i.putExtra("icon", R.drawable.new_calendars_icon);
                // finish comes before startActivity so this screen leaves the back stack. A back
                // press finishes the screen without cancelling the task, which still opens
                // BackUpMainActivity when it ends.
                finish();
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
            }
        }.execute();
    }

    /**
     * A line the password cannot encrypt (none set) is written empty.
     */
    private String encrypted(String line) {
        try {
            return Constants.encrypt(pwd, line);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
