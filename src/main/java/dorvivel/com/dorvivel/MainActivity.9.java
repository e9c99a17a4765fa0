package dorvivel.com.dorvivel;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Uses connection-state handling from ConnectionBuddyActivity. The inner tasks reach the
 * activity's fields and context directly.
 */
@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {

    //Amazon S3 info
    String endpoint;
    String key;
    String secret;
    String bucketName;

    String UPLOAD_SHARED_FILE="https://cloud.example/app_files/upload_shared_files.php";

    int quality = 100;
    String cloudUserId = "";
    String username = "";

    ImageButton uploadCamera;

    AmazonS3Client s3;

    ArrayList<String> cameraArray;
    ArrayList<String> nameArray;

    /**
     * Uploads one file to S3 with a progress dialog, keeps a local copy under the app's cloud
     * folder and then records the file on the server and in the local "files" database.
     */
    @SuppressLint("StaticFieldLeak")
    private class FileUploader extends AsyncTask<String, Float, String> {

        Dialog dialog;
        TextView dialogTitle;
        String fileName;
        ProgressBar progressBar;
        TextView percentField;
        boolean errorOccured=false;

        FileUploader(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setContentView(R.layout.progress_dialog_layout);
            // The dialog cannot be dismissed, so it stays up until onProgressUpdate reports a
            // failure or onPostExecute runs.
            dialog.setCancelable(false);

            dialogTitle = (TextView) dialog.findViewById(R.id.progress_dialog_title);
            dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dialogTitle.setText(String.format(getResources().getString(R.string.photo_is_uploading_label), fileName));

            progressBar = (ProgressBar) dialog.findViewById(R.id.progress_dialog_progress);
            progressBar.setProgress(0);
            // A maximum of 100 lets percentage values be passed straight to the bar.
            progressBar.setMax(100);

            percentField = (TextView) dialog.findViewById(R.id.progress_dialog_percent);
            percentField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // -1 is the failure signal sent by doInBackground when the connection drops or S3
            // reports an error. Real progress values are percentages from 0 to 100.
            if (values[0] == -1F) {
                dialog.dismiss();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.s3_error_label), Toast.LENGTH_LONG).show();

            } else {
                progressBar.setProgress(values[0].intValue());
                // Locale.ENGLISH keeps the number and percent sign the same on every device
                // locale.
                percentField.setText(String.format(getResources().getString(R.string.percent_value), String.format(Locale.ENGLISH, "%.0f%%", values[0])));
            }
        }

        @Override
        protected String doInBackground(String... params) {

            //to upload
            File file = new File(params[0]);

            //local copy in the app's cloud folder
            File cloudFile = new File("data/data/" + getPackageName() + "/cloud/" + params[2] + "/" + params[1]);

            // A failed local copy is only logged, and the upload to S3 still goes ahead.
            try {
                copy(file, cloudFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Takes the text after the last dot, for example "photo.jpg" gives "jpg".
            String extension=params[1].substring(params[1].lastIndexOf(".")).substring(1);

            //upload to cloud
            try {

                // The cipher key and the values encrypted with it both come from cloudUserId +
                // username. The object name and folder therefore depend on both fields being set
                // before the task runs.
                AesEncryption aesEncryption=new AesEncryption("AES", cloudUserId + username);
                String encryptedFileName=URLEncoder.encode(aesEncryption.encrypt(cloudUserId + username, params[1]), "UTF-8");
                String folder=aesEncryption.encodeAesString(cloudUserId + username, username) + "/" + aesEncryption.CLOUD;

                S3Uploader s3Uploader = new S3Uploader(MainActivity.this, endpoint, key, secret, bucketName);
                s3Uploader.setRegion("us-east-1");
                s3Uploader.uploadFile(folder + "/" +encryptedFileName, file);

                // Polls the uploader about once a second. It stops when the connection is gone
                // (after reporting -1 and setting errorOccured) or when the uploader reports it is
                // finished.
                while (true) {
                    if (!new Internet(MainActivity.this).isAvailable()) {
                        publishProgress(-1F);
                        errorOccured=true;
                        break;
                    } else {
                        if (s3Uploader.getState()) break;
                        else {
                            if (s3Uploader.errorOccured()) {
                                errorOccured=s3Uploader.errorOccured();
                                // Drops the local cloud copy so it does not outlive a failed
                                // upload.
                                if (cloudFile.exists()) {
                                    if (cloudFile.delete()) {
                                        System.out.println(cloudFile.getAbsolutePath() + " deleted");
                                    }
                                }
                                publishProgress(-1F);
                            } else {
                                // Percentage from the uploader drives the progress bar. For
                                // example, 42.7 shows as 42 on the bar and "43%" in the text.
                                publishProgress(s3Uploader.getPercentage());
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //update to online database
            try{
                // The file is registered with the server only when the upload loop ended without
                // an error.
                if(!errorOccured) {
                    // Rebuilds the same encrypted name and folder used for the upload, so the
                    // server record points at the object that was stored.
                    AesEncryption aesEncryption=new AesEncryption("AES", cloudUserId + username);
                    String encryptedFileName=URLEncoder.encode(aesEncryption.encrypt(cloudUserId + username, params[1]), "UTF-8");
                    String folder=aesEncryption.encodeAesString(cloudUserId + username, username) + "/" + aesEncryption.CLOUD;
                    // "h" is a 12-hour hour with no AM/PM marker, so a morning and an evening
                    // upload can share the same text.
                    String date_time= DateFormat.format("yyyy-MM-dd h:mm:ss",System.currentTimeMillis()).toString();
                    JsonParser jsonParser = new JsonParser();
                    jsonParser.request(
                            new String[]{"username", "filename", "folder", "object", "extension", "size", "short_url", "shared_type","date_time"},
                            new String[]{username, URLEncoder.encode(params[1], "UTF-8"), folder, encryptedFileName, extension, String.valueOf(file.length()), getRandomString(), params[2],date_time});
                    String responseCloud = jsonParser.makeHttpRequest(UPLOAD_SHARED_FILE);
                    System.out.println("Update Cloud: " + responseCloud);

                    JSONObject jsonObject=new JSONObject(responseCloud);
                    // Only a response whose status is true is mirrored into the local database.
                    // The first entry of "files" is taken as the new record.
                    if(jsonObject.getBoolean("status")){
                        updateDatabase(jsonObject.getJSONArray("files").getJSONObject(0));
                        System.out.println("Update Cloud: " + responseCloud);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return params[2];
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialog.isShowing() && dialog!=null) {
                dialog.dismiss();
            }
            if(!errorOccured) {
                Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.folders_updated_label), s), Toast.LENGTH_SHORT).show();
            }
            // Login is opened and this activity finished whether or not the upload failed. The
            // error toast from onProgressUpdate is the only failure feedback.
            Intent intent=new Intent(MainActivity.this,Login.class);
            startActivity(intent);
            finish();
            super.onPostExecute(s);
        }

        /**
         * Stores one server file record locally. The table is created on first use.
         */
        private void updateDatabase(JSONObject jsonObject){
            try {
                SQLiteDatabase db = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
                String CREATE_TABLE = " CREATE TABLE IF NOT EXISTS file(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT,fileId INTEGER,originalFilename VARCHAR(255),extension VARCHAR(255)," +
                        "fileSize INTEGER,localFilePath VARCHAR,uploadedDate VARCHAR(255),folderId INTEGER,unique_hash VARCHAR,folderName VARCHAR);";
                db.execSQL(CREATE_TABLE);
                // Skips the insert when a row with this fileId already exists, so repeated
                // responses do not create duplicates.
                Cursor c = db.rawQuery("SELECT * FROM file WHERE fileId="+jsonObject.getInt("id"), null);
                if(c.getCount()==0){
                    db.execSQL("INSERT INTO file(fileId,originalFilename,extension,fileSize,localFilePath,uploadedDate,folderId,unique_hash,folderName) " +
                            "VALUES(?,?,?,?,?,?,?,?,?)",
                            new Object[]{jsonObject.getInt("id"),
                            jsonObject.getString("originalFilename"),
                            jsonObject.getString("extension"),
                            jsonObject.getInt("fileSize"),
                            jsonObject.getString("localFilePath"),
                            jsonObject.getString("uploadedDate"),
                            jsonObject.getInt("folderId"),
                            jsonObject.getString("unique_hash"),
                            jsonObject.getString("folderName")});
                }
                if (c.getCount() > 0) c.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a captured JPEG both to DCIM/Camera and to the app's cloud/Camera folder, then adds
     * it to the pending lists.
     */
    class InitCamera extends AsyncTask<Void, Void, Void> {

        byte[] jpeg;

        /**
         * The varargs array holds the raw JPEG bytes from the camera.
         */
        InitCamera(byte... params) {
            this.jpeg = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dims and disables the button until onPostExecute, so a second capture cannot start
            // while this one is being written.
            uploadCamera.setAlpha(0.5F);
            uploadCamera.setEnabled(false);
            Toast.makeText(MainActivity.this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("***CAMERA***");

            String timestamp= DateFormat.format("yyyy_MM_dd_h_mm_ss",System.currentTimeMillis()).toString();

            File mediaFile;
            File cloudFile;
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            // Both copies share the name username_timestamp.jpg. The timestamp has one-second
            // resolution, so two captures within the same second get the same name.
            mediaFile=new File(dir, username+"_"+timestamp+".jpg");
            cloudFile = new File("data/data/" + getPackageName() + "/cloud/Camera/" +username+"_"+timestamp+".jpg");

            FileOutputStream fos = null;
            try {
                Bitmap captureBitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                fos = new FileOutputStream(mediaFile);
                captureBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                FileOutputStream fos2 = new FileOutputStream(cloudFile);
                captureBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos2);
                // Paths are added only after both files were written without an exception, so the
                // lists never hold a file that failed to save.
                cameraArray.add(mediaFile.getAbsolutePath());
                nameArray.add(mediaFile.getName());
            } catch (Exception error) {
                error.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            uploadCamera.setAlpha(1.0F);
            uploadCamera.setEnabled(true);
        }
    }
}
