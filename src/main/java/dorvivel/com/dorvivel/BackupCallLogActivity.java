/*
 * Exports the call log to an encrypted text file and uploads it to the user's call-log folder.
 * onCreate reads the S3 settings and credentials and starts a background task. doInBackground
 * queries the calls, writes six encrypted lines per call through encrypted and direction,
 * publishes a percentage after each call, and uploads the file. onPostExecute records the number
 * of calls and the backup time, then opens BackUpMainActivity with that number.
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
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Backs up the call log into call_log.txt, one line per field, each line encrypted with the
 * user's password, in the layout RetrieveCallLogsActivity reads, and uploads it to
 * E/CALL_LOGS/encoded("call_log.txt").
 */
public class BackupCallLogActivity extends Activity {

    ImageView loader;
    TextView callLogsPercent;
    SharedPreferences settings;
    String endpoint;
    String key;
    String secret;
    String bucketName;
    String user = null;
    String pwd = null;
    /**
     * Number of rows in the call-log query, set in doInBackground before the first progress
     * update. It is the percentage's denominator.
     */
    int count = 0;
    /**
     * Calls written so far. It drives the percentage and becomes call_logs_uploaded_last and the
     * summary.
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
        mPaint.setColor(ContextCompat.getColor(BackupCallLogActivity.this, R.color.white));
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));
        // The ring is inset 24 pixels so the 12-pixel stroke stays inside the 320-pixel bitmap.
        canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), mPaint);

        return canvasBitmap;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_call_logs);

        // Process-wide default handler: an uncaught crash during this backup is passed to
        // UnCaughtException with BackUpMainActivity and the call-log error text.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(BackupCallLogActivity.this, BackUpMainActivity.class, getResources().getString(R.string.exception_call_logs)));

        loader = findViewById(R.id.call_logs_background_loader);
        callLogsPercent = findViewById(R.id.activity_backup_call_logs_percent);
        callLogsPercent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // Missing S3 settings read as empty strings.
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        user = settings.getString("username", null);
        pwd = settings.getString("password", null);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(BackupCallLogActivity.this, R.color.Black));
        window.setNavigationBarColor(ContextCompat.getColor(BackupCallLogActivity.this, R.color.Black));

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                loader.setImageBitmap(RotatingWhiteArrow());
                Animation arrowAnimation = AnimationUtils.loadAnimation(BackupCallLogActivity.this, R.anim.upload_rotation);
                loader.startAnimation(arrowAnimation);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (count > 0) {
                    // For 200 calls, the 50th gives 50*100/200 = 25. The count > 0 check keeps an
                    // empty log from dividing by zero.
                    callLogsPercent.setText(String.format(getResources().getString(R.string.escape_percent_symbol), String.valueOf(values[0] * 100 / count)));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    File file = new File(getFilesDir(), "call_log.txt");
                    // Opening the stream truncates the file, so each run replaces the previous
                    // call_log.txt.
                    PrintWriter printWriter = new PrintWriter(new FileOutputStream(file));
                    // The projection order fixes the column numbers below: 0 is the number, 1 the
                    // type, 2 the date in milliseconds and 3 the duration.
                    Cursor cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION}, null, null, null);
                    if (cur != null) {
                        // Set on the background thread before any publishProgress, so
                        // onProgressUpdate sees the final count.
                        count = cur.getCount();
                        while (cur.moveToNext()) {
                            // "(&&sc)" opens a call with its number, and "(&&fc)" after its
                            // direction closes it.
                            String callDate = cur.getString(2);
                            printWriter.println(encrypted("phNumber=(&&sc)" + cur.getString(0) + "(&&f)"));
                            printWriter.println(encrypted("callType=(&&s)" + cur.getString(1) + "(&&f)"));
                            printWriter.println(encrypted("callDate=(&&s)" + callDate + "(&&f)"));
                            // Unlike the others, this tag has no "=", and it is written exactly
                            // so.
                            printWriter.println(encrypted("callDayTime(&&s)" + new Date(Long.parseLong(callDate)) + "(&&f)"));
                            printWriter.println(encrypted("callDuration=(&&s)" + cur.getString(3) + "(&&f)"));
                            // Example before encryption: an outgoing call's type maps to the line
                            // "dir=(&&s)OUTGOING(&&fc)", which closes the call.
                            printWriter.println(encrypted("dir=(&&s)" + direction(cur.getInt(1)) + "(&&fc)"));
                            progress++;
                            publishProgress(progress);
                        }
                        cur.close();
                    }
                    printWriter.close();

                    String cloudUserId = settings.getString("cloud_user_id", "");
                    AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + user);
                    // Both encoded names use the same key, cloud_user_id joined to the username,
                    // so a later backup by the same account gets the same object name.
                    String fileLocation = aesEncryption.encodeAesString(cloudUserId + user, user) + "/" + aesEncryption.CALL_LOGS + "/" + aesEncryption.encodeAesString(cloudUserId + user, "call_log.txt");
                    S3Uploader s3Uploader = new S3Uploader(BackupCallLogActivity.this, endpoint, key, secret, bucketName);
                    s3Uploader.setRegion("us-east-1");
                    s3Uploader.uploadFile(fileLocation, file);
                } catch (Exception e) {
                    // Any failure is only printed. onPostExecute still runs, so
                    // call_logs_uploaded_last and the summary hold the calls written before the
                    // failure.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                loader.clearAnimation();
                loader.setImageBitmap(null);
                loader.setVisibility(View.INVISIBLE);

                // The number of calls backed up is the restore's 100 %.
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("call_logs_uploaded_last", progress);
                // The backup time is stored as day-month-year with a 12-hour clock hour and no
                // AM/PM marker.
                editor.putString("dateCallLog", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
                editor.apply();

                Intent i = new Intent(BackupCallLogActivity.this, BackUpMainActivity.class);
                i.putExtra("action", progress + " call logs have been backed up");
                i.putExtra("icon", R.drawable.new_call_logs_icon);
                // Finishing first keeps this screen off the back stack behind BackUpMainActivity.
                finish();
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
            }
        }.execute();
    }

    /**
     * Turns a call type into the direction word for the dir line. Outgoing, incoming and missed
     * each have their own word, and any other code becomes OTHER.
     */
    private String direction(int type) {
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE:
                return "OUTGOING";
            case CallLog.Calls.INCOMING_TYPE:
                return "INCOMING";
            case CallLog.Calls.MISSED_TYPE:
                return "MISSED";
            default:
                return "OTHER";
        }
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
