/*
 * Restores backed-up SMS messages from an S3-compatible bucket into the device's SMS provider
 * while a dotted ring spins on screen. onCreate loads credentials and keys from the "myPrefs"
 * preferences, then an AsyncTask runs restoreSms on a background thread. restoreSms downloads the
 * inbox, draft and sent objects, decrypts each line, collects tagged lines into the message fields
 * and calls create_new_sms whenever a body end tag closes a message. restoreFailed and
 * downloadedSize are written during the restore and read in onPostExecute, which reports the size
 * to a web endpoint, warns when this app is not the default SMS app and opens
 * RetrieveMainActivity.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetrieveMessagesActivity extends Activity {

    /**
     * Empty until onCreate copies the stored value; username is combined with cloud_user_id to
     * build the object key prefix in restoreSms.
     */
    String username = "";
    /**
     * Passed as the key to Constants.decrypt for every line read from the three objects.
     */
    String password = "";
    /**
     * Sent together with downloadedSize to UPDATE_DOWNLOAD_SIZE after the restore.
     */
    String serviceId = "";
    /**
     * endpoint, key and secret are the S3 endpoint and access key pair read in onCreate; a
     * preference that was never stored leaves an empty string.
     */
    String endpoint;
    String key;
    String secret;
    Dialog dialog;
    SharedPreferences settings;

    ImageView dialogBar;
    ImageView loader;
    ProgressBar horizontal;
    TextView message;
    File root;

    /**
     * Total kilobytes of the fetched objects, summed per object with integer division, so an
     * object under 1024 bytes adds 0 and a 2,500-byte object adds 2.
     */
    long downloadedSize = 0;
    // a folder that could not be read to its end, or a restore ended by an exception
    boolean restoreFailed = false;

    /**
     * Receives service_id and data_download through JsonParser once the restore task finishes; it
     * is public static and not final.
     */
    public static String UPDATE_DOWNLOAD_SIZE = "https://cloud.example/update_download_size.php";

    @Override
    public void onBackPressed() {
        // The restore task is not cancelled here, so its onPostExecute still runs later and still
        // calls startActivity for the hub.
        finish();
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Builds the loading ring: a 320 by 320 bitmap with a white dashed circle of stroke 12, inset
     * 24 px per side, so the oval spans 24 to 296 (272 px across). onPreExecute puts it in loader
     * and spins it with upload_rotation.
     */
    public Bitmap RotatingWhiteArrow() {

        int wicon = 320;
        int hicon = 320;

        Bitmap mbitmap = Bitmap.createBitmap(wicon, hicon, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mbitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(ContextCompat.getColor(this, R.color.white));
        // Dashes alternate 5 px drawn and 8 px blank along the ring.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));
        canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24 , canvas.getHeight() - 24 ), paint);

        return mbitmap;
    }

    /**
     * settings and the S3 and account fields must be assigned before the AsyncTask starts, because
     * restoreSms reads them on the background thread. StaticFieldLeak is suppressed for the
     * anonymous tasks, which keep a reference to this activity.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the default handler for uncaught exceptions on every thread of the process, not
        // only this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerRetrieve(this));

        setContentView(R.layout.retrieve_messages);

        loader = findViewById(R.id.messages_background_loader);

        // Shows the 20, 50, 70 and 100 percent steps posted from restoreSms.
        percentTextView = findViewById(R.id.activity_backup_messages_percent);
        percentTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // All connection and account values come from the private "myPrefs" file; missing entries
        // become empty strings.
        settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        username = settings.getString("username", "");
        password = settings.getString("password", "");
        serviceId = settings.getString("service_id", "");

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.Black));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));

        // onPreExecute and onPostExecute run on the main thread; onPostExecute runs only after
        // restoreSms has returned, so restoreFailed and downloadedSize hold their final values by
        // then.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                loader.setImageBitmap(RotatingWhiteArrow());
                Animation anim = AnimationUtils.loadAnimation(RetrieveMessagesActivity.this, R.anim.upload_rotation);
                loader.startAnimation(anim);
            }

            @Override
            protected Void doInBackground(Void... params) {

                restoreSms();

                return null;

            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The size report runs on its own background task because onPostExecute is on the
                // main thread, where Android rejects network calls; the response is only printed.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {

                        JsonParser jsonParser = new JsonParser();
                        jsonParser.request(new String[]{"service_id","data_download"}, new String[]{serviceId,String.valueOf(downloadedSize)});
                        String json = jsonParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);
                        System.out.println("Update Download Size: " + json);

                        return null;
                    }


                }.execute();

                // Stops the spinner and drops its bitmap.
                loader.clearAnimation();
                loader.setImageBitmap(null);
                loader.setVisibility(View.INVISIBLE);

                // On Android 4.4 and later only the default SMS app can write to the SMS provider,
                // so when this package is not the default the inserts made during the restore are
                // not stored and the user is told why.
                String myPackageName = getPackageName();
                String defaultSmsAppPackage = Telephony.Sms.getDefaultSmsPackage(RetrieveMessagesActivity.this);
                if (!myPackageName.equals(defaultSmsAppPackage)) {
                    mytoast("Messages couldn't be restored, make sure Skyvault is your default messaging app!");
                }

                // The hub gets the action name and icon; the error string is added only when
                // restoreFailed was set by a read error or by an exception that ended restoreSms.
                final Intent intent = new Intent(RetrieveMessagesActivity.this, RetrieveMainActivity.class);
                intent.putExtra("action", "Messages");
                intent.putExtra("icon", R.drawable.new_messages_icon);
                if (restoreFailed) {
                    intent.putExtra("error", getResources().getString(R.string.exception_connection_message));
                }
                // finish runs before startActivity, so back from the hub does not return to this
                // screen.
                finish();
                startActivity(intent);

            }
        }.execute();

    }

    /**
     * Takes the text between "(&&ss)" and "(&&f)" on one line, for example "id=(&&ss)42(&&f)"
     * gives "42". The first pair found wins; without it the result is "0".
     */
    private String getSmsId(String text) {
        final Pattern pattern = Pattern.compile(Pattern.quote("(&&ss)") + "(.*?)" + Pattern.quote("(&&f)"));

        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "0";
        }
    }

    /**
     * Same as getSmsId with "(&&s)" as the opening tag, used for address, datetime, type and
     * protocol lines: "address=(&&s)5551234(&&f)" gives "5551234". "(&&ss)" does not contain
     * "(&&s)" and "(&&fs)" is not "(&&f)", so id and body end tags are not matched here.
     */
    private String getPlainText(String text) {
        final Pattern pattern = Pattern.compile(Pattern.quote("(&&s)") + "(.*?)" + Pattern.quote("(&&f)"));

        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "0";
        }
    }

    /**
     * Captures the text between "(&&s)" and the body end marker. It is non-greedy, so a body that
     * itself contains "(&&fs)" is cut at the first occurrence. A body may span lines. Returns "0"
     * when the markers are absent.
     */
    private String getEndPlainText(String text) {
        final Pattern pattern = Pattern.compile(Pattern.quote("(&&s)") + "(.*?)" + Pattern.quote(parse_is_body), Pattern.DOTALL);

        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "0";
        }
    }

    /**
     * Tags that mark each line's field. Matching lowercases both the line and the tag, so
     * "ID=(&&ss)" counts as an id line; the extractors use only the bracketed parts. The body tag
     * closes a message.
     */
    String parse_is_id = "id=(&&ss)";
    String parse_is_address = "address=(&&s)";
    String parse_is_timestamp = "datetime=(&&s)";
    String parse_is_type = "type=(&&s)";
    String parse_is_protocol = "protocol=(&&s)";
    String parse_is_body = "(&&fs)";

    /**
     * Fields of the message being assembled, shared by all three folder loops. They are reset only
     * after an insert, so values read after a folder's last body tag are still set when the next
     * folder starts.
     */
    String id;
    String address;
    String timestamp;
    String type;
    String protocol;
    String body;
    String date;

    /**
     * Called after each insert; a following message that omits a line then has null for that
     * field.
     */
    private void clear_all_fields()
    {
        id = null;
        address = null;
        timestamp = null;
        type = null;
        protocol = null;
        body = null;
        date = null;
    }

    /**
     * Built in restoreSms from key, secret and endpoint; bucketName is read in onCreate.
     */
    AmazonS3Client s3 ;
    BasicAWSCredentials credentials ;
    TransferUtility transferUtility;
    TransferObserver observer;
    String bucketName;

    /**
     * Restores the inbox, draft and sent folders from the bucket, in that order, into the SMS
     * provider. It runs on a background thread and posts progress to percentTextView through
     * runOnUiThread. Any exception not caught inside ends the whole restore, and folders not yet
     * reached are skipped; the hub is then told the restore failed.
     */
    public void restoreSms() {

        // Makes a Messages folder under external storage if absent; this local root hides the
        // field of the same name, and a failed mkdirs does not stop the restore.
        File root = new File(Environment.getExternalStorageDirectory(), "/Messages");
        if (!root.exists()) {
            if (root.mkdirs()) {
                System.out.println(root + " Folder Created");
            }
        }
        try {

            // Each object key starts with a prefix made by AesEncryption from cloud_user_id plus
            // username, then the MESSAGES folder and one of INBOX, DRAFT or SENT; a different
            // stored user id or username points at different objects.
            String dorvivelID = settings.getString("cloud_user_id", "");
            AesEncryption aes = new AesEncryption("AES", dorvivelID+username);
            String inbox = aes.encodeAesString(dorvivelID+username, username) + "/" + aes.MESSAGES + "/" + aes.INBOX;
            String draft = aes.encodeAesString(dorvivelID+username, username) + "/" + aes.MESSAGES + "/" + aes.DRAFT;
            String sent = aes.encodeAesString(dorvivelID+username, username) + "/" + aes.MESSAGES + "/" + aes.SENT;

            BufferedReader reader;


            // HTTPS with path-style access, so the bucket name goes in the URL path of the stored
            // endpoint rather than in the host name.
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setProtocol(Protocol.HTTPS);

            s3 = new AmazonS3Client(new BasicAWSCredentials(key, secret), clientConfiguration);
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            s3.setEndpoint(endpoint);
            transferUtility = new TransferUtility(s3, this);


            // INBOX

            S3Object inboxS3Object = null;
            String inboxString;
            try {
                // An AmazonS3Exception, such as for a missing key, only logs the error code and
                // leaves this object null, so the folder is skipped without setting restoreFailed.
                // Network failures raise other exceptions that reach the outer catch before any
                // folder is parsed.
                inboxS3Object = s3.getObject(new GetObjectRequest(bucketName, inbox));
                // Content length is in bytes and each object is divided separately, so two
                // 600-byte objects add 0, not 1.
                downloadedSize = downloadedSize + (inboxS3Object.getObjectMetadata().getContentLength() / 1024);
            } catch (AmazonS3Exception ex) {
                String ls_errorCode = ex.getErrorCode();
                System.out.println("AMAZON ErrorCode: " + ls_errorCode);
            }

            // DRAFT

            S3Object draftS3Object = null;
            String draftString;
            try {
                draftS3Object = s3.getObject(new GetObjectRequest(bucketName, draft));
                downloadedSize = downloadedSize + (draftS3Object.getObjectMetadata().getContentLength() / 1024);
            } catch (AmazonS3Exception ex) {
                String ls_errorCode = ex.getErrorCode();
                System.out.println("AMAZON ErrorCode: " + ls_errorCode);
            }

            // SENT

            S3Object sentS3Object = null;
            String sentString;
            try {
                sentS3Object = s3.getObject(new GetObjectRequest(bucketName, sent));
                downloadedSize = downloadedSize + (sentS3Object.getObjectMetadata().getContentLength() / 1024);
            } catch (AmazonS3Exception ex) {
                String ls_errorCode = ex.getErrorCode();
                System.out.println("AMAZON ErrorCode: " + ls_errorCode);
            }


            // Fixed four-second pause after the three requests and before 20 percent is shown; an
            // interrupt ends it early and only prints the trace.
            try
            {
                Thread.sleep(4000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }


            // Views may only change on the main thread, so progress goes through runOnUiThread;
            // escape_percent_symbol is a format string that takes the number as text.
            super.runOnUiThread(() -> percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol),String.valueOf(20))));


            // The object is read one line at a time, and every line is decrypted and parsed on its
            // own.
            if (inboxS3Object != null) {


                reader = new BufferedReader(new InputStreamReader(inboxS3Object.getObjectContent()));


                // A read error gives a null line, so the loop below is skipped and nothing from
                // this folder is inserted.
                try {

                    inboxString = reader.readLine();

                } catch (IOException e) {
                    e.printStackTrace();
                    inboxString = null;
                    restoreFailed = true;

                }

                try {

                    inboxString = Constants.decrypt(password, inboxString);

                } catch (Exception e) {

                    e.printStackTrace();

                }

                // Ends when readLine returns null at the end of the object or after a read error.
                while (inboxString != null) {

                    // When Constants.decrypt throws, the assignment does not happen, so the line
                    // keeps its previous text and is still parsed below.
                    try {

                        inboxString = Constants.decrypt(password, inboxString);

                    } catch (Exception e) {

                        System.out.println("Exception Line: " + inboxString);
                        e.printStackTrace();
                    }

                    if (inboxString != null) {

                        // One line fills at most one field: the tags are tried in this order and
                        // the first found wins, so a line holding both the id and address tags
                        // sets only id.
                        if (inboxString.toLowerCase().contains(parse_is_id.toLowerCase())) {
                            id = getSmsId(inboxString);

                        } else if (inboxString.toLowerCase().contains(parse_is_address.toLowerCase())) {
                            address = getPlainText(inboxString);

                        } else if (inboxString.toLowerCase().contains(parse_is_timestamp.toLowerCase())) {
                            timestamp = getPlainText(inboxString);

                        } else if (inboxString.toLowerCase().contains(parse_is_type.toLowerCase())) {
                            type = getPlainText(inboxString);

                        } else if (inboxString.toLowerCase().contains(parse_is_protocol.toLowerCase())) {
                            protocol = getPlainText(inboxString);

                        } else if (inboxString.toLowerCase().contains(parse_is_body.toLowerCase())) {
                            body = getPlainText(inboxString);

                        }



                        if (inboxString.toLowerCase().contains(parse_is_body.toLowerCase())) {

                            body = getEndPlainText(inboxString);

                            create_new_sms("inbox");
                            clear_all_fields();
                        }

                    }

                    try {
                        inboxString = reader.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                        inboxString = null;
                        restoreFailed = true;
                    }
                }
            }

            // The draft and sent blocks below repeat the inbox parsing with their own folder
            // names.
            super.runOnUiThread(() -> percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol),String.valueOf(50))));


            if (draftS3Object != null) {

                reader = new BufferedReader(new InputStreamReader(draftS3Object.getObjectContent()));


                try {

                    draftString = reader.readLine();

                } catch (IOException e) {
                    e.printStackTrace();
                    draftString = null;
                    restoreFailed = true;

                }

                try {

                    draftString = Constants.decrypt(password, draftString);

                } catch (Exception e) {

                    e.printStackTrace();

                }

                while (draftString != null) {

                    try {

                        draftString = Constants.decrypt(password, draftString);

                    } catch (Exception e) {

                        System.out.println("Exception Line: " + draftString);
                        e.printStackTrace();
                    }

                    if (draftString != null) {

                        if (draftString.toLowerCase().contains(parse_is_id.toLowerCase())) {
                            id = getSmsId(draftString);

                        } else if (draftString.toLowerCase().contains(parse_is_address.toLowerCase())) {
                            address = getPlainText(draftString);

                        } else if (draftString.toLowerCase().contains(parse_is_timestamp.toLowerCase())) {
                            timestamp = getPlainText(draftString);

                        } else if (draftString.toLowerCase().contains(parse_is_type.toLowerCase())) {
                            type = getPlainText(draftString);

                        } else if (draftString.toLowerCase().contains(parse_is_protocol.toLowerCase())) {
                            protocol = getPlainText(draftString);

                        } else if (draftString.toLowerCase().contains(parse_is_body.toLowerCase())) {
                            body = getPlainText(draftString);

                        }

                        if (draftString.toLowerCase().contains(parse_is_body.toLowerCase())) {

                            body = getEndPlainText(draftString);

                            create_new_sms("draft");
                            clear_all_fields();
                        }

                    }

                    try {
                        draftString = reader.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                        draftString = null;
                        restoreFailed = true;
                    }
                }
            }

            super.runOnUiThread(() -> percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol),String.valueOf(70))));


            if (sentS3Object != null) {

                reader = new BufferedReader(new InputStreamReader(sentS3Object.getObjectContent()));

                try {

                    sentString = reader.readLine();

                } catch (IOException e) {
                    e.printStackTrace();
                    sentString = null;
                    restoreFailed = true;

                }

                try {

                    sentString = Constants.decrypt(password, sentString);

                } catch (Exception e) {

                    e.printStackTrace();

                }

                while (sentString != null) {

                    try {

                        sentString = Constants.decrypt(password, sentString);

                    } catch (Exception e) {

                        System.out.println("Exception Line: " + sentString);
                        e.printStackTrace();
                    }

                    if (sentString != null) {

                        if (sentString.toLowerCase().contains(parse_is_id.toLowerCase())) {
                            id = getSmsId(sentString);

                        } else if (sentString.toLowerCase().contains(parse_is_address.toLowerCase())) {
                            address = getPlainText(sentString);

                        } else if (sentString.toLowerCase().contains(parse_is_timestamp.toLowerCase())) {
                            timestamp = getPlainText(sentString);

                        } else if (sentString.toLowerCase().contains(parse_is_type.toLowerCase())) {
                            type = getPlainText(sentString);

                        } else if (sentString.toLowerCase().contains(parse_is_protocol.toLowerCase())) {
                            protocol = getPlainText(sentString);

                        } else if (sentString.toLowerCase().contains(parse_is_body.toLowerCase())) {
                            body = getPlainText(sentString);

                        }

                        if (sentString.toLowerCase().contains(parse_is_body.toLowerCase())) {

                            body = getEndPlainText(sentString);

                            create_new_sms("sent");

                            clear_all_fields();
                        }

                    }

                    try {
                        sentString = reader.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                        sentString = null;
                        restoreFailed = true;
                    }
                }
            }

            // Reached only when no exception left the try block; otherwise the text stays at the
            // last step shown.
            super.runOnUiThread(() -> percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol),String.valueOf(100))));

        } catch (Exception e) {

            // A message without a numeric datetime line makes create_new_sms throw
            // NumberFormatException, which arrives here; messages inserted before it stay in the
            // provider.
            e.printStackTrace();
            restoreFailed = true;
        }

    }

    public void create_new_sms(String folder) {

        // Long.parseLong throws NumberFormatException when timestamp is null (no datetime line) or
        // not all digits; a datetime line without its closing tag gives "0", which parses to the
        // epoch.
        date = getDate(Long.parseLong(timestamp), "dd/MM/yyyy hh:mm:ss");

        ContentValues values = new ContentValues();

        values.put("address", address);
        values.put("body", body);
        // The date column gets the raw millisecond string, for example "1500000000000", not the
        // formatted text.
        values.put("date", timestamp);
        values.put("type", type);

        getContentResolver().insert(Uri.parse("content://sms/" + folder), values);
        values.clear();

    }

    /**
     * Formats a millisecond time in the device's default time zone with English names. "hh" is the
     * 12-hour clock and the pattern used above has no AM/PM field, so 0 ms in UTC gives
     * "01/01/1970 12:00:00".
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    TextView percentTextView;

    /**
     * Shows the text in the toast_layout view at the bottom centre; nothing is shown if the
     * inflater service is missing.
     */
    @SuppressLint("InflateParams")
    void mytoast(String mymessage){

        Context context = getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.toast_layout, null);

            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            // This second setDuration replaces LENGTH_LONG, so the toast uses the short duration.
            toast.setDuration(Toast.LENGTH_SHORT);
            TextView textMessage = layout.findViewById(R.id.toast_text);
            textMessage.setText(mymessage);

            toast.show();
        }
    }

    /**
     * Draws a blue arc sized to dialogBar with stroke 18, a black shadow of radius 4 and a 24 px
     * inset. It starts at 270 degrees, the top, since angles run clockwise from three o'clock, and
     * sweeps 135 degrees to the lower right. dialogBar must already be measured, because
     * Bitmap.createBitmap rejects a zero width or height.
     */
    public Bitmap RotatingArrow() {

        int wicon = dialogBar.getWidth();
        int hicon = dialogBar.getHeight();

        Bitmap mbitmap = Bitmap.createBitmap(wicon, hicon, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mbitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(18);

        paint.setColor(Color.parseColor("#0C7EC0"));
        paint.setShadowLayer(4, 0, 0, Color.BLACK);

        canvas.drawArc(new RectF(24, 24, canvas.getWidth() - 24 , canvas.getHeight() - 24 ), 270, 135, false, paint);


        return mbitmap;
    }

}
