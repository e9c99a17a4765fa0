/*
 * Takes one photo with the system camera and, depending on the request code passed in the starting
 * intent, either uploads the photo straight away or turns it into a one-page PDF after asking for
 * a file name. The captured image is read back through a MediaStore row created in onCreate, then
 * downscaled, rotated to match its EXIF orientation and saved as a JPEG in the app's files folder.
 * Uploading runs in the FileUploader task: it copies the file into a local cloud folder, sends it
 * to object storage under an encrypted key, polls for progress, then registers the file with a web
 * service and records the returned row in a local SQLite table. The fields canClose, errorOccured
 * and pdfFile are shared between the dialog, the upload task and the back-button handler, and the
 * activity closes itself when the task ends.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class CameraActivity extends AppCompatActivity {

    ImageView fullImage;
    /**
     * Static, so it keeps the last value set by any instance; onCreate overwrites it only when the
     * intent has extras, and onActivityResult routes 90 to the PDF flow and 91 to the direct
     * upload.
     */
    static int CAMERA_REQUEST;
    TextView percentTextView;
    /**
     * Name of the private SharedPreferences file that supplies the password and the storage
     * settings read in onCreate.
     */
    public static String PREFS_NAME = "myPrefs";
    public static String UPDATE_CLOUD_URL = "https://cloud.app-files.example/app_files/upload_shared_files.php";

    String username = "";
    String password = "";
    String userId = "";
    /**
     * key, secret, endpoint and bucketName are read from preferences in onCreate and passed to
     * every S3Uploader this activity builds; missing entries become empty strings.
     */
    String key;
    String secret;
    String endpoint;
    String bucketName;
    /**
     * Content Uri of the MediaStore row the camera writes into; getRealPathFromURL turns it back
     * into a file path after capture.
     */
    Uri cameraUri;
    /**
     * Stays true until the name dialog is confirmed with a non-empty name; onBackPressed reads it.
     */
    boolean canClose = true;
    /**
     * Written by the background task and read in onPostExecute to decide between the success toast
     * and closing silently.
     */
    boolean errorOccured = false;
    S3Uploader s3Uploader;
    SharedPreferences preferences;

    AVLoadingIndicatorView indicatorView;
    /**
     * Set only by convertToPdf, so it stays null on the direct photo upload and onPostExecute then
     * has nothing to delete.
     */
    File pdfFile;

    @Override
    public void onResume() {
        super.onResume();

        // Registers the listener again on every resume, so immersive mode is restored after the
        // activity comes back to the front.
        UiChangeListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, which Android rejects once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View v = this.getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);

        // Without extras the user fields stay empty and CAMERA_REQUEST keeps its previous value, 0
        // on first use, which matches neither branch of onActivityResult and ends the activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            username = extras.getString("username", "");
            userId = extras.getString("user_id", "");
            CAMERA_REQUEST = extras.getInt("action", 91);
        }

        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        password = preferences.getString("password", "");
        endpoint = preferences.getString("s3_endpoint", "");
        key = preferences.getString("s3_api_key", "");
        secret = preferences.getString("s3_secret_key", "");
        bucketName = preferences.getString("s3_bucket", "");

        // Only a first instance; doInBackground builds a fresh uploader for each upload.
        s3Uploader = new S3Uploader(CameraActivity.this, endpoint, key, secret, bucketName);

        fullImage = findViewById(R.id.activity_camera_image);
        fullImage.setVisibility(View.INVISIBLE);

        indicatorView = findViewById(R.id.activity_camera_indicator_view);
        indicatorView.setVisibility(View.INVISIBLE);

        percentTextView = findViewById(R.id.activity_camera_percent);
        percentTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        percentTextView.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
        percentTextView.setVisibility(View.INVISIBLE);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        // The inserted row gives the camera a target Uri; the title, description and zero
        // orientation are its initial metadata.
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // The result comes back to onActivityResult with CAMERA_REQUEST as its request code.
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    /**
     * Looks up the DATA column for the Uri and returns the first row's file path, or an empty
     * string when the query gives no cursor or no rows.
     */
    public String getRealPathFromURL(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                cursor.close();

                return path;
            }
        }

        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 90 is the PDF flow: the photo is prepared the same way as for 91 and then handed
        // to the name dialog instead of being uploaded.
        if (requestCode == 90 && resultCode == RESULT_OK) {
            try {
                File photoFile = new File(getRealPathFromURL(cameraUri));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes every fourth pixel in each direction, so a 4000 x
                // 3000 capture becomes a 1000 x 750 bitmap.
                options.inSampleSize = 4;
                // The copy keeps the camera file's name but lives under the app's files folder.
                File photoTemp = new File("data/data/" + getPackageName() + "/files/" + photoFile.getName());
                Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

                ExifInterface ei = new ExifInterface(photoFile.getAbsolutePath());
                // A missing orientation tag yields ORIENTATION_UNDEFINED, which falls to the
                // default case and leaves the bitmap as decoded.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        photo = rotateImage(photo, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        photo = rotateImage(photo, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        photo = rotateImage(photo, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }

                FileOutputStream outStream = new FileOutputStream(photoTemp);
                // Writes the downscaled, rotated bitmap as a JPEG at quality 100, so photoTemp
                // holds the corrected image rather than the original capture.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                // Upload waits for the user to name the PDF; nothing further happens until the
                // dialog's OK button is used.
                showNameDialog(photo);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } else if (requestCode == 91 && resultCode == RESULT_OK) {
            // Request 91 prepares the photo the same way and uploads the JPEG copy directly into
            // the "Camera" folder without any dialog.
            try {
                File photoFile = new File(getRealPathFromURL(cameraUri));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                File photoTemp = new File("data/data/" + getPackageName() + "/files/" + photoFile.getName());
                Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

                ExifInterface ei = new ExifInterface(photoFile.getAbsolutePath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        photo = rotateImage(photo, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        photo = rotateImage(photo, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        photo = rotateImage(photo, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }

                FileOutputStream outStream = new FileOutputStream(photoTemp);
                photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                // Shows the photo, spinner and percentage label while the upload task runs.
                fullImage.setVisibility(View.VISIBLE);
                fullImage.setImageBitmap(photo);
                indicatorView.setVisibility(View.VISIBLE);
                percentTextView.setVisibility(View.VISIBLE);

                // Arguments are the local path, the file name used for the object and table, and
                // the folder label that comes back in onPostExecute.
                new FileUploader().execute(photoTemp.getAbsolutePath(), photoTemp.getName(), "Camera");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } else {
            // A cancelled capture, or any other request code, closes the activity without
            // uploading.
            finish();
        }
    }

    /**
     * Returns a new bitmap turned by the given degrees with filtering on; a 1000 x 750 bitmap
     * turned 90 degrees comes back as 750 x 1000.
     */
    public static Bitmap rotateImage(Bitmap bm, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Asks for the PDF name; only a non-empty name on OK starts conversion, while cancel or an
     * empty name just dismisses the dialog.
     */
    public void showNameDialog(final Bitmap photo) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.setContentView(R.layout.layout_first_level_dialog);

        TextView dialogTitle = dialog.findViewById(R.id.first_dialog_title);
        dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogTitle.setText(getResources().getString(R.string.text_file_name_title));

        final EditText dialogEdit = dialog.findViewById(R.id.first_dialog_edit);
        dialogEdit.setVisibility(View.VISIBLE);
        dialogEdit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogEdit.setHint(getResources().getString(R.string.example_pdf_filename_label));

        ProgressBar dialogProgressBar = dialog.findViewById(R.id.first_dialog_horizontal_progress);
        dialogProgressBar.setVisibility(View.INVISIBLE);

        TextView dialogMessage = dialog.findViewById(R.id.first_dialog_message);
        dialogMessage.setVisibility(View.INVISIBLE);
        dialogMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogMessage.setText(getResources().getString(R.string.sim_card_name));

        Button dialogOkay = dialog.findViewById(R.id.first_dialog_okay);
        dialogOkay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogOkay.setOnClickListener(v -> {
            dialog.dismiss();

            // With an empty name the dialog closes and nothing starts, so canClose stays true and
            // back still closes the activity.
            if (!dialogEdit.getText().toString().isEmpty()) {
                // Set where conversion and upload start, so a back press during them shows the
                // wait message instead of closing.
                canClose = false;
                String fileName = dialogEdit.getText().toString();
                // The check is case-sensitive: "scan" becomes "scan.pdf", but "scan.PDF" becomes
                // "scan.PDF.pdf".
                if (!fileName.endsWith(".pdf")) {
                    fileName += ".pdf";
                }

                indicatorView.setVisibility(View.VISIBLE);

                try {
                    fullImage.setVisibility(View.VISIBLE);
                    fullImage.setImageBitmap(photo);
                    convertToPdf(photo, fileName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Button dialogCancel = dialog.findViewById(R.id.first_dialog_cancel);
        dialogCancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogCancel.setEnabled(true);
        // This later call overrides the earlier setCancelable(false), so the dialog can also be
        // dismissed with back or an outside touch.
        dialog.setCancelable(true);
        dialogCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Draws the bitmap onto a single PDF page, writes it into a Temp folder on external storage
     * and starts the upload to the "Documents" folder; any failure is only printed, so no upload
     * starts.
     */
    public void convertToPdf(Bitmap bitmap, String fileName) {
        try {
            PdfDocument document = new PdfDocument();
            // The page is sized in points equal to the bitmap's pixels, so a 750 x 1000 photo
            // gives a 750 x 1000 page, numbered 1.
            PdfDocument.PageInfo.Builder pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1);
            PdfDocument.Page page = document.startPage(pageInfo.create());
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#FFFFFF"));
            // Fills the page white before the bitmap is drawn at the top-left corner.
            canvas.drawPaint(paint);
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bitmap, 0, 0, null);
            document.finishPage(page);

            // The folder is created on first use; a failed mkdirs is not checked here and surfaces
            // when the output stream is opened.
            File root = new File(Environment.getExternalStorageDirectory(), "Temp");
            if (!root.exists()) {
                if (root.mkdirs()) {
                    System.out.println(root.getAbsolutePath() + " folder created");
                }
            }

            // Kept in a field so onPostExecute can delete the PDF once the upload has succeeded.
            pdfFile = new File(root, fileName);
            FileOutputStream fos = new FileOutputStream(pdfFile);
            document.writeTo(fos);
            document.close();

            percentTextView.setVisibility(View.VISIBLE);

            // The PDF name always ends in ".pdf", so the extension parsing in doInBackground finds
            // a dot.
            new FileUploader().execute(pdfFile.getAbsolutePath(), pdfFile.getName(), "Documents");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both streams are closed by try-with-resources, even when reading or writing throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Takes three strings (local file path, file name, folder label), reports progress as a
     * percentage with -1 meaning failure, and returns the folder label.
     */
    @SuppressLint("StaticFieldLeak")
    private class FileUploader extends AsyncTask<String, Float, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            indicatorView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);

            // -1 is the failure signal sent from doInBackground; any other value is a percentage.
            if (values[0] == -1) {
                Toast.makeText(CameraActivity.this, getResources().getString(R.string.s3_error_label), Toast.LENGTH_LONG).show();
            } else {
                // Locale.ENGLISH keeps the decimal point a dot; 42.37 is shown as "42.4%".
                String message = String.format(Locale.ENGLISH, "%.1f", values[0]) + "%";
                percentTextView.setText(message);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            File file = new File(params[0]);
            // Local copy under the app's cloud folder, sorted by folder label; a failed copy is
            // only printed and the upload still goes ahead.
            File cloudCopy = new File("data/data/" + getPackageName() + "/cloud/" + params[2] + "/" + params[1]);

            try {
                copy(file, cloudCopy);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Takes the text after the last dot: "scan.pdf" gives ".pdf", then "pdf".
            String extension = params[1].substring(params[1].lastIndexOf("."));
            extension = extension.substring(1);

            try {
                // The combined user id and username are used both as the cipher key and as the
                // input for the storage folder path.
                AesEncryption encryption = new AesEncryption("AES", userId + username);
                String encryptKey = encryption.encrypt(userId + username, params[1]);
                encryptKey = URLEncoder.encode(encryptKey, "UTF-8");
                String sendPath;
                sendPath = encryption.encodeAesString(userId + username, username);
                sendPath += "/" + encryption.CLOUD;

                s3Uploader = new S3Uploader(CameraActivity.this, endpoint, key, secret, bucketName);
                s3Uploader.setRegion("us-east-1");
                // The object key is the storage folder path plus the URL-encoded encrypted file
                // name.
                s3Uploader.uploadFile(sendPath + "/" + encryptKey, file);
                // Polls the uploader once a second until it reports done or an error, publishing
                // the percentage each time.
                while (!s3Uploader.getState()) {
                    if (s3Uploader.errorOccured()) {
                        // On failure the local cloud copy is removed so it does not stay behind
                        // for a file that never reached storage.
                        errorOccured = s3Uploader.errorOccured();
                        if (cloudCopy.exists()) {
                            if (cloudCopy.delete()) {
                                System.out.println(cloudCopy.getAbsolutePath() + " deleted");
                            }
                        }

                        publishProgress(-1.0f);
                        break;
                    } else {
                        float percent = s3Uploader.getPercentage();
                        publishProgress(percent);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                // The upload did not start (e.g. no S3 endpoint yet): a failure as well, whose
                // local cloud copy goes too
                errorOccured = true;
                cloudCopy.delete();
                publishProgress(-1.0f);
                ex.printStackTrace();
            }

            try {
                // The service is contacted only after a successful upload; the object key and
                // folder are rebuilt the same way as for the upload so the record matches the
                // stored object.
                if (!errorOccured) {
                    AesEncryption encryption = new AesEncryption("AES", userId + username);
                    String encryptKey = encryption.encrypt(userId + username, params[1]);
                    encryptKey = URLEncoder.encode(encryptKey, "UTF-8");
                    String sendPath = encryption.encodeAesString(userId + username, username);
                    sendPath += "/" + encryption.CLOUD;

                    // "HH" is the hour of the 24-hour clock, so 1 pm gives 13.
                    String dateEntered = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();

                    JsonParser parser = new JsonParser();
                    // Names and values are parallel arrays: entry i of jParams is sent with entry
                    // i of jValues, so both must keep the same order and length.
                    String[] jParams = new String[9];
                    jParams[0] = "username";
                    jParams[1] = "filename";
                    jParams[2] = "folder";
                    jParams[3] = "object";
                    jParams[4] = "extension";
                    jParams[5] = "size";
                    jParams[6] = "short_url";
                    jParams[7] = "shared_type";
                    jParams[8] = "date_time";

                    String[] jValues = new String[9];
                    jValues[0] = username;
                    jValues[1] = URLEncoder.encode(params[1], "UTF-8");
                    jValues[2] = sendPath;
                    jValues[3] = encryptKey;
                    jValues[4] = extension;
                    // Size in bytes of the local file that was uploaded.
                    jValues[5] = String.valueOf(file.length());
                    // A three-character random code sent as short_url.
                    jValues[6] = getRandomString();
                    jValues[7] = params[2];
                    jValues[8] = dateEntered;

                    parser.request(jParams, jValues);

                    // Exceptions from the request or the JSON parsing are only printed and leave
                    // errorOccured false, so onPostExecute still reports success.
                    String response = parser.makeHttpRequest(UPDATE_CLOUD_URL);
                    System.out.println("Update Cloud: " + response);

                    JSONObject jsonObject = new JSONObject(response);
                    // Only a true status stores a row, and only the first entry of the files array
                    // is used.
                    boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        JSONArray jArray = jsonObject.getJSONArray("files");
                        JSONObject jObject = jArray.getJSONObject(0);
                        updateDatabase(jObject);

                        System.out.println("Update Cloud: " + response);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returns the folder label so onPostExecute can name it in the toast.
            return params[2];
        }

        @Override
        protected void onPostExecute(String folder) {
            indicatorView.setVisibility(View.INVISIBLE);
            if (!errorOccured) {
                if (pdfFile != null) {
                    if (pdfFile.delete()) {
                        System.out.println(pdfFile.getAbsolutePath() + " deleted");
                    }
                }

                String message = String.format(getResources().getString(R.string.folders_updated_label), folder);
                Toast.makeText(CameraActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            finish();
            super.onPostExecute(folder);
        }
    }

    /**
     * Creates the file table on first use and inserts the server's record unless a row with the
     * same fileId already exists, so a repeated id is skipped; a missing JSON key throws and the
     * row is not written.
     */
    private void updateDatabase(final JSONObject jsonObject) {
        try {
            SQLiteDatabase sqLiteDatabase = openOrCreateDatabase("files", MODE_PRIVATE, null);
            String createFolderString = " CREATE TABLE IF NOT EXISTS file(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "fileId INTEGER,"
                    + "originalFilename VARCHAR(255),"
                    + "extension VARCHAR(255),"
                    + "fileSize INTEGER,"
                    + "localFilePath VARCHAR,"
                    + "uploadedDate VARCHAR(255),"
                    + "folderId INTEGER,"
                    + "unique_hash VARCHAR,"
                    + "folderName VARCHAR);";

            sqLiteDatabase.execSQL(createFolderString);

            // The id comes from getInt, so only a number is placed into this query.
            String selectString = "SELECT * FROM file WHERE fileId=" + jsonObject.getInt("id");
            Cursor cursor = sqLiteDatabase.rawQuery(selectString, null);
            // The insert binds its nine values in the same order as the listed columns.
            if (cursor.getCount() == 0) {
                String insertString = "INSERT INTO file("
                        + "fileId,"
                        + "originalFilename,"
                        + "extension,"
                        + "fileSize,"
                        + "localFilePath,"
                        + "uploadedDate,"
                        + "folderId,"
                        + "unique_hash,"
                        + "folderName) "
                        + "VALUES(?,?,?,?,?,?,?,?,?)";

                sqLiteDatabase.execSQL(insertString, new Object[]{
                        jsonObject.getInt("id"),
                        jsonObject.getString("originalFilename"),
                        jsonObject.getString("extension"),
                        jsonObject.getInt("fileSize"),
                        jsonObject.getString("localFilePath"),
                        jsonObject.getString("uploadedDate"),
                        jsonObject.getInt("folderId"),
                        jsonObject.getString("unique_hash"),
                        jsonObject.getString("folderName")});
            }

            if (cursor.getCount() > 0) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws 3 characters from a 36-character alphabet with SecureRandom, giving 36^3 = 46656
     * possible codes such as "Q7Z".
     */
    protected String getRandomString() {
        final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < 3) { // length of the random string.
            int index = rnd.nextInt(CHARS.length());
            salt.append(CHARS.charAt(index));
        }

        return salt.toString();
    }

    @Override
    public void onBackPressed() {
        if (canClose) {
            finish();
        } else {
            Toast.makeText(CameraActivity.this, getResources().getString(R.string.wait_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whenever the system clears the fullscreen flag, for example after a swipe reveals the bars,
     * the same immersive flags set in onCreate are applied again.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });
    }
}
