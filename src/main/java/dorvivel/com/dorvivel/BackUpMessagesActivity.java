/*
 * Exports the SMS inbox, drafts and sent messages to three encrypted text files and uploads each
 * to the user's message folder. onCreate reads the S3 settings and credentials, counts the
 * messages of the three folders to size the percentage, and starts a background task.
 * doInBackground calls writeMessages once per folder and uploads each result in turn.
 * writeMessages publishes the running total after every message, which onProgressUpdate turns into
 * a percentage. onPostExecute stores the backup time and opens BackUpMainActivity with the total.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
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
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Backs up the SMS inbox, drafts and sent messages. Each folder goes to its own file, one line per
 * field, each line encrypted with the user's password, in the layout RetrieveMessagesActivity
 * reads, and is uploaded to E/MESSAGES/INBOX, E/MESSAGES/DRAFT and E/MESSAGES/SENT.
 */
public class BackUpMessagesActivity extends Activity {

    ImageView loader;
    TextView percentTextView;
    SharedPreferences settings;
    String endpoint;
    String key;
    String secret;
    String bucketName;
    String user = null;
    String pwd = null;
    /**
     * Total of the messages in the three folders, counted once in onCreate before the task starts.
     * It is the percentage's denominator.
     */
    int count = 0;
    /**
     * Running total over all three folders. It is never reset between files, so the percentage
     * climbs across the whole backup rather than restarting for each folder.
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
        mPaint.setColor(ContextCompat.getColor(BackUpMessagesActivity.this, R.color.white));
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));
        // Dashes of 5 pixels with gaps of 8 run around the ring, which is what makes its rotation
        // visible.
        canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), mPaint);

        return canvasBitmap;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_messages);

        // Process-wide default handler: an uncaught crash here is passed to UnCaughtException with
        // BackUpMainActivity and the messages error text.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(BackUpMessagesActivity.this, BackUpMainActivity.class, getResources().getString(R.string.exception_messages)));

        loader = findViewById(R.id.messages_background_loader);
        percentTextView = findViewById(R.id.activity_backup_messages_percent);
        percentTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        user = settings.getString("username", null);
        pwd = settings.getString("password", null);
        // Runs three queries on the UI thread before the task starts, so count is final before
        // onProgressUpdate can read it.
        count = countOf(Telephony.Sms.Inbox.CONTENT_URI) + countOf(Telephony.Sms.Draft.CONTENT_URI) + countOf(Telephony.Sms.Sent.CONTENT_URI);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(BackUpMessagesActivity.this, R.color.Black));
        window.setNavigationBarColor(ContextCompat.getColor(BackUpMessagesActivity.this, R.color.Black));

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                loader.setImageBitmap(RotatingWhiteArrow());
                Animation arrowAnimation = AnimationUtils.loadAnimation(BackUpMessagesActivity.this, R.anim.upload_rotation);
                loader.startAnimation(arrowAnimation);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (count > 0) {
                    // The product is taken before dividing so integer division does not drop it to
                    // zero. For example, 30 inbox, 5 draft and 15 sent messages give count 50, and
                    // after the 10th message 10*100/50 = 20 is shown. The count > 0 check avoids
                    // dividing by zero when every folder is empty.
                    percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol), String.valueOf(values[0] * 100 / count)));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String cloudUserId = settings.getString("cloud_user_id", "");
                    AesEncryption aesEncryption = new AesEncryption("AES", cloudUserId + user);
                    // Messages go under encoded(username)/Messages/. The three object names below
                    // are the plain category names, not encoded ones.
                    String folder = aesEncryption.encodeAesString(cloudUserId + user, user) + "/" + aesEncryption.MESSAGES + "/";
                    S3Uploader s3Uploader = new S3Uploader(BackUpMessagesActivity.this, endpoint, key, secret, bucketName);
                    s3Uploader.setRegion("us-east-1");
                    // Each file is fully written before its upload call, because writeMessages
                    // runs as the argument. The whole sequence shares one try, so an exception in
                    // one folder skips the folders after it.
                    s3Uploader.uploadFile(folder + aesEncryption.INBOX, writeMessages(Telephony.Sms.Inbox.CONTENT_URI, "inbox.txt"));
                    s3Uploader.uploadFile(folder + aesEncryption.DRAFT, writeMessages(Telephony.Sms.Draft.CONTENT_URI, "draft.txt"));
                    s3Uploader.uploadFile(folder + aesEncryption.SENT, writeMessages(Telephony.Sms.Sent.CONTENT_URI, "sent.txt"));
                } catch (Exception e) {
                    // Failures are only printed. onPostExecute still stores the date and reports
                    // progress, the number of messages written before the failure.
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Writes each message of the folder as six lines: id, address, datetime, type,
             * protocol, and the body line, whose "(&&fs)" ends the message.
             */
            private File writeMessages(Uri uri, String fileName) throws IOException {
                // The stream truncates the file, so each run replaces the previous export of that
                // folder.
                File file = new File(getFilesDir(), fileName);
                PrintWriter printWriter = new PrintWriter(new FileOutputStream(file));
                Cursor cur = getContentResolver().query(uri, new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS,
                        Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.PROTOCOL, Telephony.Sms.BODY}, null, null, null);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        // Before encryption a message reads, for example, "id=(&&ss)42(&&f)", then
                        // "address=(&&s)" with the number, then datetime, type and protocol as
                        // stored, ending with "body=(&&s)Hello(&&fs)". Only the id tag uses
                        // "(&&ss)", which opens a message.
                        printWriter.println(encrypted("id=(&&ss)" + cur.getString(0) + "(&&f)"));
                        printWriter.println(encrypted("address=(&&s)" + text(cur, 1) + "(&&f)"));
                        printWriter.println(encrypted("datetime=(&&s)" + cur.getString(2) + "(&&f)"));
                        printWriter.println(encrypted("type=(&&s)" + cur.getString(3) + "(&&f)"));
                        printWriter.println(encrypted("protocol=(&&s)" + cur.getString(4) + "(&&f)"));
                        printWriter.println(encrypted("body=(&&s)" + text(cur, 5) + "(&&fs)"));
                        progress++;
                        // Published after every message, not once per folder, so onProgressUpdate
                        // sees the total across folders.
                        publishProgress(progress);
                    }
                    cur.close();
                }
                printWriter.close();
                return file;
            }

            @Override
            protected void onPostExecute(Void result) {

                loader.clearAnimation();
                loader.setImageBitmap(null);
                loader.setVisibility(View.INVISIBLE);

                SharedPreferences.Editor editor = settings.edit();
                // The backup time is kept under "dateMessages" as day-month-year with a 12-hour
                // clock hour.
                editor.putString("dateMessages", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
                editor.apply();

                Intent i = new Intent(BackUpMessagesActivity.this, BackUpMainActivity.class);
                i.putExtra("action", progress + " messages have been backed up");
                i.putExtra("icon", R.drawable.new_messages_icon);
                // Finishing first keeps this screen off the back stack behind BackUpMainActivity.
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

    /**
     * A draft may have no address, and a message no body: those are written empty.
     */
    private String text(Cursor cur, int column) {
        String value = cur.getString(column);
        return value == null ? "" : value;
    }

    private int countOf(Uri uri) {
        int number = 0;
        // A null projection is enough here, since only the row count is read. A null cursor counts
        // as zero.
        Cursor cur = getContentResolver().query(uri, null, null, null, null);
        if (cur != null) {
            number = cur.getCount();
            cur.close();
        }
        return number;
    }
}
