/*
 * Runs a full-screen restore with a spinning dashed ring. onCreate reads the storage settings and
 * credentials from the shared preferences. An AsyncTask then downloads the contacts file into the
 * app's files directory and feeds each decrypted line to restoreLine. restoreLine collects one
 * batch of ContentProviderOperations per contact, opening it on a name line and applying it on the
 * closing line. Each closing line advances the percentage; when the task ends, the fetched size is
 * reported and RetrieveMainActivity opens with action "Contacts", whether or not anything was
 * restored.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Restores the contacts BackUpContactsActivity uploads: downloads E/CONTACTS/encoded("contacts.txt"),
 * decrypts it line by line with the user's password, and adds each contact whose name the phone
 * does not have yet, with its phones, emails, IMs, addresses, websites, company, note and
 * nickname.
 */
public class RetrieveContactsActivity extends Activity {

    public static String UPDATE_DOWNLOAD_SIZE = "https://cloud.example/update_download_size.php";

    ImageView loader;
    TextView percentTextView;
    SharedPreferences settings;
    String endpoint;
    String key;
    String secret;
    String bucketName;
    String username = "";
    String password = "";
    String serviceId = "";
    /**
     * Holds the value getFile returned, integer-divided by 1024 (5000 becomes 4); it stays 0 when
     * the download throws.
     */
    long downloadedSize = 0;
    int numberOfContacts = 0;
    /**
     * Counts the closing lines read so far, whether their contacts were restored or skipped as
     * duplicates.
     */
    int progress = 0;

    /**
     * Name of the contact being read; it is null between contacts, which makes restoreLine ignore
     * lines.
     */
    String name;
    /**
     * Company and title arrive on separate lines but go into one Organization row, so both are
     * held until the contact closes.
     */
    String company;
    String companyTitle;
    /**
     * Operations of the current contact; index 0 is always the raw contact insert that the data
     * rows refer back to.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // The back key ends the screen with a bottom-in, top-out transition.
        finish();
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Draws a dashed white ring on a 320x320 bitmap, spun while the restore runs.
     */
    public Bitmap RotatingWhiteArrow() {

        // The 12 px stroke is centred on the oval, so the 24 px inset keeps the whole ring inside
        // the 320 px square; dashes are 5 px on and 8 px off.
        Bitmap mbitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mbitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(ContextCompat.getColor(this, R.color.white));
        paint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));
        canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), paint);

        return mbitmap;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the default handler for every thread of the process, replacing any earlier default.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerRetrieve(this));

        setContentView(R.layout.retrieve_contacts);
        loader = findViewById(R.id.contacts_background_loader);
        percentTextView = findViewById(R.id.percent_text_view);
        percentTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        username = settings.getString("username", "");
        password = settings.getString("password", "");
        serviceId = settings.getString("service_id", "");
        // The number of contacts the last backup wrote is the restore's 100 %.
        numberOfContacts = settings.getInt("contacts_uploaded_last", 0);

        Window window = this.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and the translucent status flag cleared,
        // for the bar colours below to apply.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.Black));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                loader.setImageBitmap(RotatingWhiteArrow());
                Animation anim = AnimationUtils.loadAnimation(RetrieveContactsActivity.this, R.anim.upload_rotation);
                loader.startAnimation(anim);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (numberOfContacts > 0) {
                    // Integer arithmetic: 3 closing lines out of 8 backed-up contacts show 300 / 8
                    // = 37; with no recorded count nothing is shown.
                    percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol), String.valueOf(values[0] * 100 / numberOfContacts)));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                File file = new File(getFilesDir(), "contacts.txt");
                // An earlier download must not be restored when this one finds nothing.
                file.delete();
                try {
                    String cloudUserId = settings.getString("cloud_user_id", "");
                    AesEncryption aes = new AesEncryption("AES", cloudUserId + username);
                    // The object key joins the username and the file name, each passed through
                    // encodeAesString with cloudUserId + username, around aes.CONTACTS; it has to
                    // match the key the file was stored under.
                    String path = aes.encodeAesString(cloudUserId + username, username) + "/" + aes.CONTACTS + "/"
                            + aes.encodeAesString(cloudUserId + username, "contacts.txt");
                    S3GetObject s3GetObject = new S3GetObject(endpoint, key, secret, bucketName);
                    s3GetObject.setRegion("us-east-1");
                    downloadedSize = s3GetObject.getFile(path, file) / 1024;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without a file nothing is restored, but onPostExecute still reports the size and
                // moves on.
                if (!file.isFile()) {
                    return null;
                }
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        try {
                            // Each line is decrypted on its own with the stored password, so one
                            // bad line loses only that line.
                            line = Constants.decrypt(password, line).trim();
                        } catch (Exception e) {
                            // an empty or foreign line
                            e.printStackTrace();
                            continue;
                        }
                        restoreLine(line);
                        // Counted after restoreLine, so the percentage includes the contact just
                        // applied or skipped.
                        if (line.equals("(&&fc)")) {
                            progress++;
                            publishProgress(progress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Reports the kilobytes fetched to the server without waiting for the answer.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        JsonParser jsonParser = new JsonParser();
                        // Sends service_id together with the kilobyte figure taken from
                        // downloadedSize.
                        jsonParser.request(new String[]{"service_id", "data_download"}, new String[]{serviceId, String.valueOf(downloadedSize)});
                        String json = jsonParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);
                        System.out.println("Update Download Size: " + json);
                        return null;
                    }
                }.execute();

                loader.clearAnimation();
                loader.setImageBitmap(null);
                loader.setVisibility(View.INVISIBLE);

                Intent intent = new Intent(RetrieveContactsActivity.this, RetrieveMainActivity.class);
                intent.putExtra("action", "Contacts");
                intent.putExtra("icon", R.drawable.new_contacts);
                // finish comes before startActivity, so this screen leaves the back stack as the
                // next one opens.
                finish();
                startActivity(intent);
            }
        }.execute();
    }

    /**
     * One decrypted line of BackUpContactsActivity's file: "contact name=(&&sc)…(&&f)" opens a
     * contact, "(&&fc)" closes it, and each line between holds one "tag=(&&s)value(&&f)", phones,
     * emails, IMs and addresses as "value type=code". The profile picture line names a photo of
     * the old phone and is left out.
     */
    private void restoreLine(String line) {
        // A new name line discards the operations of any contact left unclosed, and starts the
        // batch with a raw contact insert that has no account.
        if (line.startsWith("contact name=(&&sc)")) {
            name = getContent(line, "(&&sc)");
            company = null;
            companyTitle = null;
            operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            addData(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, null);
        } else if (name == null) {
            return;
        } else if (line.startsWith("phone=(&&s)")) {
            addData(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, getContent(line, "(&&s)"), Phone.TYPE);
        } else if (line.startsWith("email=(&&s)")) {
            addData(Email.CONTENT_ITEM_TYPE, Email.DATA, getContent(line, "(&&s)"), Email.TYPE);
        } else if (line.startsWith("IM=(&&s)")) {
            addData(Im.CONTENT_ITEM_TYPE, Im.DATA, getContent(line, "(&&s)"), Im.PROTOCOL);
        } else if (line.startsWith("address=(&&s)")) {
            addData(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, getContent(line, "(&&s)"), StructuredPostal.TYPE);
        } else if (line.startsWith("website=(&&s)")) {
            addData(Website.CONTENT_ITEM_TYPE, Website.URL, getContent(line, "(&&s)"), null);
        } else if (line.startsWith("company=(&&s)")) {
            company = getContent(line, "(&&s)");
        } else if (line.startsWith("company title=(&&s)")) {
            companyTitle = getContent(line, "(&&s)");
        } else if (line.startsWith("note=(&&s)")) {
            addData(Note.CONTENT_ITEM_TYPE, Note.NOTE, getContent(line, "(&&s)"), null);
        } else if (line.startsWith("nickname=(&&s)")) {
            addData(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, getContent(line, "(&&s)"), null);
        } else if (line.equals("(&&fc)")) {
            // One Organization row is added only when a company or a title was read; the missing
            // one is written as null.
            if (company != null || companyTitle != null) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, company)
                        .withValue(Organization.TITLE, companyTitle)
                        .build());
            }
            // A contact whose exact display name the phone already has is skipped whole; a failed
            // batch is only printed.
            if (!isContactOnPhone(name)) {
                try {
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing the name closes the contact, so the lines that follow wait for the next
            // name line.
            name = null;
        }
    }

    /**
     * Adds a data row to the contact being read. With a type column, the value ends in
     * " type=code" (the code "null" when the phone had none, which leaves the type out).
     */
    private void addData(String mimeType, String column, String value, String typeColumn) {
        // withValueBackReference points RAW_CONTACT_ID at the result of operation 0, the raw
        // contact insert, whose id is known only when the batch runs.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
        // E.g. "555 01 type=2" stores 555 01 with type 2, while "x type=null" stores x with no
        // type, since null is not a number. The last " type=" in the value is the one split off.
        if (typeColumn != null && value.contains(" type=")) {
            String type = value.substring(value.lastIndexOf(" type=") + " type=".length());
            value = value.substring(0, value.lastIndexOf(" type="));
            if (type.matches("-?\\d+")) {
                builder.withValue(typeColumn, Integer.valueOf(type));
            }
        }
        operations.add(builder.withValue(column, value).build());
    }

    private boolean isContactOnPhone(String contactName) {
        boolean exists = false;
        // Compares the display name exactly; a null cursor counts as not found.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{contactName}, null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * The text between the opening marker and the first "(&&f)" after it (a note may span lines);
     * "" when there is none.
     */
    private String getContent(String text, String opening) {
        // The match is non-greedy, so the first closing marker ends it: "phone=(&&s)555
        // type=2(&&f)" with opening "(&&s)" gives "555 type=2". Pattern.quote makes the markers'
        // brackets and ampersands match literally.
        Matcher matcher = Pattern.compile(Pattern.quote(opening) + "(.*?)" + Pattern.quote("(&&f)"), Pattern.DOTALL).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
