package dorvivel.com.dorvivel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener{

    String UPLOAD_ENCODED_KEY = "https://cloud.example/app_files/encoded_key.php";

    String UPLOAD_SHARED_FILE = "https://cloud.example/app_files/upload_shared_files.php";

    String cloudUserId = "";

    boolean isFlag = false, cameraOpened = false;

    String endpoint, bucketName, key, secret;

    String fileType = "", sharedType = "", username ="", name="";

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Internet connection;
    LinearLayout linearLayout;

    RelativeLayout relative, cameraLayout;

    AmazonS3Client s3;

    ArrayList<String> cameraArray;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    //on exit button
    public void onExit(View v) {

        // Both axes shrink from 1 to 0.5 over 500 ms. The slide-out starts only when this set
        // ends.
        ObjectAnimator animationX = ObjectAnimator.ofFloat(linearLayout, "scaleX", 1f, 0.5f);
        animationX.setDuration(500);
        animationX.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator animationY = ObjectAnimator.ofFloat(linearLayout, "scaleY", 1f, 0.5f);
        animationY.setDuration(500);
        animationY.setInterpolator(new AccelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animationX, animationY);

        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Translating by -2 × relative.getHeight() moves the layout fully above the screen
                // before the process exits.
                ObjectAnimator animationTrans = ObjectAnimator.ofFloat(linearLayout, "translationY", (relative.getHeight() *(-2)));
                animationTrans.setDuration(500);
                animationTrans.setInterpolator(new AccelerateInterpolator());
                animationTrans.start();

                animationTrans.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        finish();
                        // System.exit runs after finish(), so the process ends without waiting for
                        // the normal activity teardown.
                        System.exit(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    @Override
    public void onBackPressed() {

        // An open drawer takes priority over every other Back action.
        if (drawerLayout.isDrawerOpen(navigationView)) {

            drawerLayout.closeDrawer(navigationView);

        } else {

            // When the camera panel is open, Back fades it out instead of leaving the app. An
            // upload starts only if photos were captured.
            if (cameraOpened) {

                ObjectAnimator animator = ObjectAnimator.ofFloat(cameraLayout, "alpha", 1f, 0f);
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        cameraOpened = false;
                        cameraLayout.setVisibility(View.GONE);

                        if (cameraArray.size() != 0) {

                            // The flag is written to preferences before the upload request starts,
                            // so the stored state is set even if the upload is interrupted.
                            isFlag = true;
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("isFlag", isFlag);
                            editor.commit();

                            requestForUploadingService();

                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

            } else {

                // Same exit sequence as onExit: shrink to half size, then slide up by twice the
                // height of the relative layout, then end the process.
                ObjectAnimator animationX = ObjectAnimator.ofFloat(linearLayout, "scaleX", 1f, 0.5f);
                animationX.setDuration(500);
                animationX.setInterpolator(new AccelerateInterpolator());

                ObjectAnimator animationY = ObjectAnimator.ofFloat(linearLayout, "scaleY", 1f, 0.5f);
                animationY.setDuration(500);
                animationY.setInterpolator(new AccelerateInterpolator());

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animationX, animationY);

                animatorSet.start();

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        ObjectAnimator animationTrans = ObjectAnimator.ofFloat(linearLayout, "translationY", (relative.getHeight() * (-2)));
                        animationTrans.setDuration(500);
                        animationTrans.setInterpolator(new AccelerateInterpolator());
                        animationTrans.start();

                        animationTrans.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                                finish();
                                System.exit(0);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            }

        }
    }

    public Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);
        // Clears the output to transparent, so pixels outside the oval stay transparent after the
        // SRC_IN draw.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the white oval was drawn, which clips the bitmap
        // to a circle or an ellipse inscribed in its bounds.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @SuppressLint("InflateParams")
    public void mytoast(String text) {
        Context context = getApplicationContext();
        LayoutInflater inflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if(inflater!=null){
            View layout = inflater.inflate(R.layout.toast_layout, null);
            Toast toast = new Toast(context);

            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
            // The later LENGTH_SHORT replaces the LENGTH_LONG set above, so the toast is always
            // short.
            toast.setDuration(Toast.LENGTH_SHORT);
            TextView toastText = (TextView)layout.findViewById(R.id.toast_text);
            toastText.setText(text);

            toast.show();
        }

    }

    public Bitmap RotatingArrow() {

        // A fixed 180×180 bitmap. With a 24 px inset the dashed ring spans 24 to 156, and the 18
        // px stroke (9 px each side) stays inside the bitmap.
        Bitmap circle = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(circle);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(18);
        paint.setColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
        // The dash pattern is 5 px drawn then 8 px gap, repeated along the oval.
        paint.setPathEffect(new DashPathEffect(new float[] {5, 8}, 0));

        RectF rect = new RectF(24f, 24f, (canvas.getWidth()-24), (canvas.getHeight()-24));
        canvas.drawOval(rect, paint);

        return circle;
    }


    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // The two-argument fromHtml exists only from API 24 (N). Older devices use the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }


    class UploadEncodedKey extends AsyncTask<String, Void, Void>{

        @Override
        protected Void doInBackground(String... params) {

            HttpParseFile HP = new HttpParseFile();

            // params[0] is the user id and params[1] is the content sent as the file part named
            // "secret.key.txt".
            String []Titles = {"userId", "action"};
            String []Value = {params[0], "upload"};
            HP.request(Titles, Value);

            String []Titles1 = {"encoded_secret_key"};
            String []Value1 = {"secret.key.txt"};
            String []Value2 = {params[1]};
            HP.requestFile(Titles1, Value1, Value2);

            String response = HP.makeHttpRequest(UPLOAD_ENCODED_KEY);

            System.out.println("Upload Encoded Key: "+response);

            return null;
        }
    }

    private class UrlService extends AsyncTask<String, Integer, File> {

        String fileName, localFileFolder, filePath;
        Dialog dialog;
        TextView dialogTitle, percentField;
        ProgressBar progressBar;

        /**
         * The constructor runs on the calling thread and derives the remote folder from
         * cloudUserId + username. If encoding fails, localFileFolder stays null and the upload
         * path becomes "null/...".
         */
        UrlService(String url) {
            fileName = url;
            // Keeps only the text after the last "/" for the dialog title. A URL without "/" is
            // used whole, because lastIndexOf returns -1 and the +1 makes that index 0.
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

            try {
                AesEncryption encryption = new AesEncryption("AES", cloudUserId + username);

                String aesFolderString = encryption.encodeAesString(cloudUserId+username,username);

                localFileFolder = aesFolderString+"/"+encryption.CLOUD;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new Dialog(MainActivity.this);
            // The title feature must be removed before setContentView, or the dialog throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            dialog.setContentView(R.layout.progress_dialog_layout);
            // The dialog cannot be cancelled, so it stays on screen until onPostExecute dismisses
            // it.
            dialog.setCancelable(false);

            dialogTitle = dialog.findViewById(R.id.progress_dialog_title);
            dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dialogTitle.setText(String.format(MainActivity.this.getResources().getString(R.string.photo_is_uploading_label), fileName));

            progressBar = dialog.findViewById(R.id.progress_dialog_progress);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            percentField = dialog.findViewById(R.id.progress_dialog_percent);
            percentField.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Any value other than -1 is treated as a percentage from 0 to 100, matching
            // progressBar.setMax(100).
            if (values[0] != -1) {

                progressBar.setProgress(values[0]);
                percentField.setText(String.format(MainActivity.this.getResources().getString(R.string.percent_value), (values[0]) + "%"));

            } else {
                Snackbar.make(relative, MainActivity.this.getResources().getString(R.string.wrong_url_label), Snackbar.LENGTH_SHORT).show();

            }

        }


        @Override
        protected File doInBackground(String... Url) {

            File file = null;
            FileOutputStream outputStream = null;

            try {
                publishProgress(10);

                String fileName = Url[0];
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

                // The download goes into the shared Download directory under the last path segment
                // of the URL, so two URLs ending in the same name write to the same file.
                file = new File(Environment.getExternalStorageDirectory(), "Download/" + fileName);

                // The extension is taken from the last dot, so "a.tar.gz" gives ".gz". A name with
                // no dot makes lastIndexOf return -1, substring(-1) throws, and the task ends with
                // no IOException handling.
                fileType = file.getName().substring(file.getName().lastIndexOf("."));

                // Drops the leading dot, so ".pdf" becomes "pdf" before it is mapped to a folder.
                fileType = fileType.substring(1);
                sharedType = getFolderByExtension(fileType);

                URL url = new URL(Url[0]);

                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setDoInput(true);

                InputStream inputStream = httpCon.getInputStream();

                outputStream = new FileOutputStream(file);

                // Only the "Gallery" and "Documents" labels write bytes to the file; any other
                // label reports -1 to the UI but the upload steps below still run.
                switch (sharedType) {

                    case "Documents":
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                        outputStream.close();
                        break;

                    case "Gallery":
                        // Gallery files are decoded and re-encoded as JPEG at quality 100, so the
                        // stored file is a JPEG whatever the source extension was.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        break;

                    default:

                        publishProgress(-1);

                        break;

                }

                publishProgress(50);

                // filePath must be set before onUpdatingFileTable, which reads it to report the
                // file size and to copy the file into app storage.
                filePath = file.getAbsolutePath();

                publishProgress(25);

                // The S3 object key is the AES folder built in the constructor, then "/", then the
                // encrypted and URL-encoded file name.
                uploadSharedToS3(file.getAbsolutePath(), localFileFolder);

                publishProgress(75);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The server row is registered only after the upload call returns. Upload failures
                // are caught inside uploadSharedToS3, so this step runs even when the upload did
                // not succeed.
                onUpdatingFileTable(username, localFileFolder, fileName);

                publishProgress(100);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {

                // -1 is the signal onProgressUpdate uses to show the wrong-URL snackbar instead of
                // a percentage.
                publishProgress(-1);

                e.printStackTrace();
                return null;

            } finally {
                // Closes the stream on every path. The "Documents" branch has already closed it
                // once, and a second close of a FileOutputStream does no harm.
                if (outputStream != null) {
                    try {

                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returns the downloaded file so onPostExecute can delete the local copy. A null
            // return means the download failed.
            return file;

        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            if (dialog.isShowing() && dialog != null)
                dialog.dismiss();

            // The local download is removed after the task. The "folders updated" message appears
            // only when the delete succeeds.
            if (file != null && file.exists()) {
                if (file.delete()) {

                    Snackbar.make(relative, String.format(getResources().getString(R.string.folders_updated_label), sharedType), Snackbar.LENGTH_SHORT).show();
                    System.out.println(file.getAbsolutePath() + " deleted");

                }
            }

        }

        private void uploadSharedToS3(String UploadFile, String bucketFolder) {

            try {

                AesEncryption encryption = new AesEncryption("AES");

                File file = new File(UploadFile);

                String fileName = new File(UploadFile).getName();
                System.out.println("Filename: " + bucketFolder);

                // The file name is encrypted with cloudUserId + username and then URL-encoded, so
                // it is safe to use as one path segment of the object key.
                String encrypt_filename = encryption.encrypt(cloudUserId + username, fileName);
                String final_filename = URLEncoder.encode(encrypt_filename, "UTF-8");

                S3Uploader s3Uploader = new S3Uploader(MainActivity.this, endpoint, key, secret, bucketName);
                s3Uploader.setRegion("us-east-1");
                s3Uploader.uploadFile(bucketFolder + "/" + final_filename, file);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onUpdatingFileTable(String user, String folder, String filename) {

            try {

                AesEncryption encryption = new AesEncryption("AES");

                String shortUrl = getRandomString();

                // h is the 12-hour hour with no AM/PM marker, so 1 pm and 1 am give the same text,
                // for example "2024-01-05 1:30:00".
                String data = DateFormat.format("yyyy-MM-dd h:mm:ss", System.currentTimeMillis()).toString();

                JsonParser JP = new JsonParser();

                String titles[] = {"username", "filename", "folder", "object", "extension", "size", "short_url", "shared_type", "date_time"};
                // The "object" value must match the key used in uploadSharedToS3: the same
                // encryption input, the same file name and the same URL encoding. Otherwise the
                // server row points at a different object.
                String []values = {user, URLEncoder.encode(filename, "UTF-8"), folder, URLEncoder.encode(encryption.encrypt((cloudUserId + user), filename), "UTF-8"), fileType, String.valueOf(new File(filePath).length()), shortUrl, sharedType, data};

                JP.request(titles, values);

                String response = JP.makeHttpRequest(UPLOAD_SHARED_FILE);
                System.out.println("Upload Shared File: "+response);

                JSONObject POST = new JSONObject(response);

                boolean status = POST.getBoolean("status");
                if (status) {

                    JSONArray fileArray = POST.getJSONArray("files");
                    // Only the first entry of "files" is stored in the local database. An empty
                    // array throws and is caught below.
                    JSONObject fileObj = fileArray.getJSONObject(0);

                    SQLiteDatabase db = openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
                    Cursor cursor = db.rawQuery("SELECT * FROM file WHERE fileId=" + fileObj.getInt("id"), null);
                    // Inserts only when no local row has this fileId, so repeating the upload does
                    // not create duplicate rows.
                    if (!(cursor.getCount() != 0)) {

                        db.execSQL("INSERT INTO file(" +
                                "fileId,originalFilename,extension, fileSize," +
                                "localFilePath,uploadedDate,folderId,unique_hash,folderName)VALUES(?,?,?,?,?,?,?,?,?)",
                                new Object[]{String.valueOf(fileObj.getInt("id")),
                                fileObj.getString("originalFilename"),
                                fileObj.getString("extension"),
                                String.valueOf(fileObj.getInt("fileSize")),
                                fileObj.getString("localFilePath"), fileObj.getString("uploadedDate"),
                                String.valueOf(fileObj.getInt("folderId")), fileObj.getString("unique_hash"), fileObj.getString("folderName")});
                    }

                    cursor.close();

                    // This copy into app-private storage is grouped by the shared-type label and
                    // keeps the plain (unencrypted) file name.
                    File dest = new File("data/data/" + getPackageName() + "/cloud/" + sharedType + "/" + filename);
                    {


                        try {
                            copy(new File(filePath), dest);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Anything not listed, including upper-case variants other than "JPG", falls through to
         * the documents folder.
         */
        private String getFolderByExtension(String extension) {

            Static folders = new Static(MainActivity.this);

            switch (extension) {

                case "jpg":
                case "JPG":
                case "jpeg":
                case "png":
                case "gif":
                case "3gp":
                case "mp4":
                case "mkv":
                    return folders.GALLERY;

                case "doc":
                case "docx":
                case "xls":
                case "xlsx":
                case "txt":
                case "pdf":
                case "json":
                case "mp3":
                    return folders.DOCUMENTS;

                default:
                    return folders.DOCUMENTS;

            }
        }
    }
}
