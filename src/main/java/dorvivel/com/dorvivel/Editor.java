/*
 * Edits one file of a user's cloud storage and uploads the result to S3-style storage. onCreate
 * reads the storage settings from preferences and the file details from the intent extras. It then
 * looks up the upload path and file id in a local SQLite table keyed by fileName. Photos are
 * copied into Download and decoded to a downsampled bitmap, and effect buttons keep replacing that
 * shared bitmap; save applies pending text and rotation, uploads a JPEG, overwrites the original
 * and asks a server endpoint to clear the file's cache. Documents are copied into Download and
 * handed to an outside app, and onActivityResult then uploads that copy and writes it back over
 * the original. Both paths store the state_editor preference before finish.
 */
package dorvivel.com.dorvivel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import petrov.kristiyan.colorpicker.ColorPicker;

public class Editor extends Activity {

    /**
     * The photo as first decoded; refresh points bitmap back at it. The matrix, rounding, rotation
     * and text steps shown here each draw into a new bitmap, so they never change this one.
     */
    Bitmap originalBitmap;
    ImageView loader,logo, editablePhoto;
    EditText editText;
    ImageButton saveBitmap, refresh;
    HorizontalScrollView scrollView;
    Button indigo,green,grayScale,sepia,binary,inverted,fourColored,rounded,drawText,blur;
    ImageButton rotateRight, rotateLeft;
    /**
     * Storage settings come from the myPrefs preferences in onCreate and default to empty strings.
     * DELETE_CACHE_DIR is the endpoint the photo save calls with the file's id after the upload.
     */
    String endpoint, key, secret, bucketName,DELETE_CACHE_DIR = "https://files.example/app_files/delete_cache_dir.php";
    SharedPreferences preferences;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    URL url;
    File file;
    BasicAWSCredentials credentials;
    AmazonS3Client s3;
    TransferUtility transferUtility;
    TransferObserver observer;
    /**
     * Filled from the launching intent's extras. Each stays empty when its extra or the whole
     * bundle is missing, and an empty sharedType sends onCreate down the photo path.
     */
    String username = "", password = "", filePath = "", sharedType = "",JSON = "", tempName = "";
    /**
     * localFilePath is not an extra: onCreate looks it up in the files database by fileName.
     */
    String localFilePath = "",cloudUserId = "",fileName = "", parentFolder = "";
    FrameLayout snackbar;
    TextView snackbarText;
    ImageView snackbarIcon;
    /**
     * Working image. Each effect reads it and replaces it with its result, so effects stack in the
     * order the buttons are tapped.
     */
    Bitmap bitmap;
    /**
     * Created only when a text colour is chosen and null before that. drawTextBitmap depends on it
     * already existing.
     */
    Paint textPaint;
    /**
     * Palette shown by both colour pickers, wrapped into the colors list in onCreate.
     */
    String [] strColors = {"#ffa886","#ff91bd","#a8a8ff","#d3ffff","#9cffff","#88fae9","#afffa8","#ffffc1","#ffc947","#ffe4d2","#cecece"};
    ArrayList<String> colors;
    int colorChosen = 0;
    Internet internet;
    /**
     * angle is the running total of the ±90 steps from the rotate buttons. It only turns the view
     * until save writes it into the pixels. dy is only printed.
     */
    float percentage = 0, dy = 0, angle = 0;
    /**
     * Written as true to the state_editor preference when either save path ends.
     */
    boolean beingEdited = false;
    /**
     * Download copy of a document, set by showWordEditor and copied back by updateFileOnS3.
     */
    File globalFile;
    /**
     * Request code of the document chooser, matched in onActivityResult.
     */
    public static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Builds the screen, reads settings and extras, then branches: documents go to an outside
        // app and everything else goes to the photo editor.
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_editor);
        // Status and navigation bar colours can only be set from API 21 on; older devices keep the
        // theme's bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // draw the system bar backgrounds instead of a translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.Black));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
        }

        colors = new ArrayList<>(Arrays.asList(strColors));

        snackbar = findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        snackbarIcon = findViewById(R.id.snackbar_icon);
        // Raised above the other views so it can slide in over them.
        snackbar.bringToFront();

        preferences = getSharedPreferences ("myPrefs", Context.MODE_PRIVATE);
        endpoint = preferences.getString("s3_endpoint", "");
        key = preferences.getString("s3_api_key", "");
        secret = preferences.getString("s3_secret_key", "");
        bucketName = preferences.getString("s3_bucket", "");

        Bundle bundle = getIntent ().getExtras ();
        if (bundle != null) {
            username = bundle.getString ("username", "");
            password = bundle.getString ("password", "");
            cloudUserId = bundle.getString ("cloud_user_id", "");
            filePath = bundle.getString ("filepath", "");
            fileName = bundle.getString ("filename", "");
            sharedType = bundle.getString ("shared_type", "");
            parentFolder = bundle.getString ("parentFolder", "");
        }

        // This must run after fileName is read, because getDBFile binds fileName as its WHERE
        // value. An unknown name leaves localFilePath empty.
        localFilePath = getDBFile("originalFilename", "localFilePath");

        loader = findViewById(R.id.activity_editor_loader);
        // The loader shows a drawn dashed ring that spins until the photo controls replace it.
        loader.setImageBitmap(RotatingWhiteArrow());
        Animation rotation = AnimationUtils.loadAnimation(Editor.this, R.anim.upload_rotation);
        loader.startAnimation(rotation);

        logo = findViewById (R.id.activity_editor_logo);
        editablePhoto = findViewById(R.id.activity_editor_editable_photo);
        // Every editing control starts hidden. Only the photo path shows them, so a document never
        // displays them.
        editablePhoto.setVisibility(View.INVISIBLE);
        editText = findViewById(R.id.activity_editor_edit_text);
        editText.setEnabled(false);
        editText.setVisibility(View.INVISIBLE);
        saveBitmap = findViewById (R.id.activity_editor_save_bitmap);
        saveBitmap.setVisibility(View.INVISIBLE);
        refresh = findViewById(R.id.activity_editor_update_bitmap);
        refresh.setVisibility(View.INVISIBLE);
        scrollView = findViewById(R.id.activity_editor_horizontal_scroll_view);
        scrollView.setVisibility(View.INVISIBLE);
        indigo = findViewById(R.id.activity_editor_indigo_effect);
        indigo.setVisibility(View.INVISIBLE);
        green = findViewById(R.id.activity_editor_green_effect);
        green.setVisibility(View.INVISIBLE);
        grayScale = findViewById(R.id.activity_editor_grayscale_effect);
        grayScale.setVisibility(View.INVISIBLE);
        sepia = findViewById(R.id.activity_editor_sepia_effect);
        sepia.setVisibility(View.INVISIBLE);
        binary = findViewById(R.id.activity_editor_binary_effect);
        binary.setVisibility(View.INVISIBLE);
        inverted = findViewById(R.id.activity_editor_inverted_effect);
        inverted.setVisibility(View.INVISIBLE);
        fourColored = findViewById(R.id.activity_editor_fourcolored_effect);
        fourColored.setVisibility(View.INVISIBLE);
        rounded = findViewById(R.id.activity_editor_rounded_effect);
        rounded.setVisibility(View.INVISIBLE);
        drawText = findViewById(R.id.activity_editor_draw_text_effect);
        drawText.setVisibility(View.INVISIBLE);
        rotateRight = findViewById(R.id.activity_editor_rotate_right_effect);
        rotateRight.setVisibility(View.INVISIBLE);
        rotateLeft = findViewById(R.id.activity_editor_rotate_left_effect);
        rotateLeft.setVisibility(View.INVISIBLE);
        blur = findViewById(R.id.activity_editor_blur_effect);
        blur.setVisibility(View.INVISIBLE);

        // Only photos change the logo; other types keep the layout's default.
        if(sharedType.equals("Photos")) {
            logo.setImageResource(R.drawable.new_photos_icon);
        }

        // A document is handed to an outside app only if its source file exists. A missing file is
        // logged and the loader keeps spinning.
        if(sharedType.equals("Documents")) {
            if(new File(filePath).exists()) {
                Log.v(filePath, " EXISTS");
                showWordEditor();
            } else {
                Log.v(filePath, " NOT");
            }
        } else {
            // Any other type, including an empty one, is treated as a photo.
            processPhoto();
        }
    }

    /**
     * Returns column from the file table of the files database for rows where whereColumn equals
     * fileName. Both names are concatenated into the SQL, so only fixed column names of that table
     * belong there; fileName is bound as the parameter. With several matching rows the loop keeps
     * the last value. No match gives an empty string, and so does any exception after it is
     * printed.
     */
    private String getDBFile(String whereColumn, String column) {
        try {
            String results = "";
            SQLiteDatabase db = openOrCreateDatabase("files",
                    Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT " + column + " FROM file WHERE " + whereColumn + "=?", new String[]{fileName});
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        results = c.getString(c.getColumnIndex(column));
                    } while (c.moveToNext());
                }
                c.close();
            }
            return results;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs in three steps. onPreExecute slides the download snackbar in, doInBackground copies the
     * source into Download, and onPostExecute waits one second before swapping the loader for the
     * controls and decoding the copy. Click listeners are attached only inside that delayed block
     * and only when the copy exists. If the copy is missing, the buttons become visible but have
     * no handlers.
     */
    @SuppressLint("StaticFieldLeak")
    public void processPhoto() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                snackbarIcon.setImageResource(R.drawable.loading_icon);
                snackbarText.setText (getResources ().getString (R.string.downloading_label));
                snackbar.setVisibility (View.VISIBLE);
                // Slides from one snackbar height above its place down to 0. getHeight is 0 before
                // the first layout pass, and then the snackbar simply appears in place.
                ObjectAnimator animatorUp = ObjectAnimator.ofFloat (snackbar, "y", -snackbar.getHeight(), 0);
                animatorUp.setDuration (400);
                animatorUp.setInterpolator (new LinearInterpolator ());
                animatorUp.start ();
            }

            @Override
            protected Void doInBackground(Void... params) {
                /**
                 * Copying file to the Download directory for use in editing
                 **/

                File sourceFile = new File(filePath);
                // The copy keeps the source file's own name, while the delayed step opens Download
                // plus the fileName extra. The two meet only when those names are equal.
                File destinationFile = new File(Environment.getExternalStorageDirectory(), "Download/" + sourceFile.getName());
                try {
                    // A failed copy is only printed. The delayed step then skips decoding and
                    // listener setup, unless an earlier copy already sits at that path.
                    copy(sourceFile, destinationFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute (Void aVoid) {

                // Hides the snackbar one second after the copy ends. onTick is empty, so only
                // onFinish matters.
                new CountDownTimer(1000, 1) {
                    @Override
                    public void onFinish() {
                        ObjectAnimator animatorDown = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight());
                        animatorDown.setDuration(400);
                        animatorDown.setInterpolator(new LinearInterpolator());
                        animatorDown.start();
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                }.start();

                // The controls appear on the main thread after the same one-second delay, as the
                // snackbar starts to slide away.
                new Handler ().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loader.clearAnimation();
                        loader.setVisibility(View.INVISIBLE);
                        logo.setVisibility(View.INVISIBLE);

                        saveBitmap.setVisibility(View.VISIBLE);
                        refresh.setVisibility(View.VISIBLE);
                        editablePhoto.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.VISIBLE);
                        indigo.setVisibility(View.VISIBLE);
                        green.setVisibility(View.VISIBLE);
                        grayScale.setVisibility(View.VISIBLE);
                        sepia.setVisibility(View.VISIBLE);
                        binary.setVisibility(View.VISIBLE);
                        inverted.setVisibility(View.VISIBLE);
                        fourColored.setVisibility(View.VISIBLE);
                        rounded.setVisibility(View.VISIBLE);
                        drawText.setVisibility(View.VISIBLE);
                        rotateRight.setVisibility(View.VISIBLE);
                        rotateLeft.setVisibility(View.VISIBLE);
                        blur.setVisibility(View.VISIBLE);
                        file = new File(Environment.getExternalStorageDirectory(), "Download/" + fileName);
                        // Asks the media scanner to index the copy. The call returns at once and
                        // has no callback.
                        scanFile (file.getAbsolutePath());
                        tempName = file.getName ();
                        if (file.exists()) {
                            try {
                                System.out.println ("Picture Path: " + file.getAbsolutePath () + " " + file.exists ());
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2;

                                try {

                                    System.out.println ("File Size: " + file.length() / 1024);
                                    // The sample size set above is overwritten based on size in
                                    // KiB, using integer division. Over 500 and under 3000 gives
                                    // 2, 3000 or more gives 4, and 500 or less gives 0, which
                                    // BitmapFactory treats as 1, full size. Example: a 2048 KiB
                                    // file gets 2 and decodes at half the width and half the
                                    // height, a quarter of the pixels.
                                    if (file.length()/1024 > 500 && file.length()/1024 < 1500) {
                                        options.inSampleSize = 2;
                                    } else if (file.length()/1024 >= 1500 && file.length()/1024 < 3000) {
                                        options.inSampleSize = 2;
                                    } else if (file.length()/1024 >= 3000) {
                                        options.inSampleSize = 4;
                                    } else {
                                        options.inSampleSize = 0;
                                    }

                                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                    // Both fields now refer to the same bitmap object, and refresh
                                    // depends on effects replacing bitmap rather than drawing into
                                    // it.
                                    originalBitmap = bitmap;
                                    editablePhoto.setImageBitmap (bitmap);
                                } catch(OutOfMemoryError e) {
                                    // If memory runs out even after sampling, bitmap and
                                    // originalBitmap stay as they were, null on first load, and
                                    // the view stays empty.
                                    e.printStackTrace ();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Save runs in three steps. The main-thread step writes pending text
                            // and rotation into bitmap, the background step writes, uploads and
                            // replaces the original, and the last step reports and closes the
                            // activity.
                            saveBitmap.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    new AsyncTask<Void, Void, File> () {
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // Text is drawn only when the field holds something
                                            // and is still visible. Any colour effect or refresh
                                            // hides the field, which drops the pending text.
                                            // Visibility also guarantees textPaint exists, because
                                            // only a chosen text colour makes the field visible.
                                            if(!editText.getText().toString().equals("")) {
                                                if(editText.getVisibility() == View.VISIBLE) {
                                                    System.out.println("Text: " + editText.getText().toString() + "\ndY: " + dy + "\ndX: ");
                                                    // Fixed position: the text baseline starts 20 pixels
                                                    // from the left and 40 from the top of the bitmap.
                                                    bitmap = drawTextBitmap(bitmap, editText.getText().toString(), 20 ,40);
                                                }
                                            }
                                            // The view's rotation is only visual, so the pixels
                                            // are turned here. A net angle of 0 skips the extra
                                            // copy.
                                            if(angle != 0) {
                                                bitmap = rotateImage(bitmap, angle);
                                            }
                                            // Stays disabled until onPostExecute, so a second tap
                                            // cannot start another save while this one runs.
                                            saveBitmap.setEnabled(false);
                                            // The snackbar icon previews the image being saved.
                                            snackbarIcon.setImageBitmap(bitmap);
                                            snackbarText.setText (getResources ().getString (R.string.uploading_label));
                                            snackbar.setVisibility(View.VISIBLE);
                                            ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), 0);
                                            animator.setDuration(400);
                                            animator.setInterpolator(new LinearInterpolator());
                                            animator.start();
                                        }

                                        @Override
                                        protected File doInBackground(Void... arg0) {

                                            // Recreates the Download copy under the fileName path;
                                            // the load step deleted it after decoding.
                                            File file = new File (Environment.getExternalStorageDirectory(),  "Download/" + fileName);
                                            if (file.exists()) {
                                                if (file.delete()) {
                                                    System.out.println(file.getAbsolutePath() + " deleted");
                                                }
                                            }
                                            FileOutputStream out = null;
                                            try {
                                                out = new FileOutputStream(file);
                                                // JPEG has no alpha channel, so the transparent
                                                // corners left by the rounded effect are not stored
                                                // as transparency.
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                                // The region is fixed here. Endpoint, keys and
                                                // bucket come from preferences and are empty if
                                                // never stored.
                                                S3Uploader s3Uploader = new S3Uploader(Editor.this, endpoint, key, secret, bucketName);
                                                s3Uploader.setRegion("us-east-1");
                                                s3Uploader.uploadFile(localFilePath, file);
                                                // The upload reads the file: it ends before the file is removed.
                                                s3Uploader.awaitEnd();
                                                /**
                                                 * Replacing the original file with the edited photo
                                                 **/

                                                try {
                                                    // The original at filePath is replaced only after
                                                    // the upload has ended. An exception from the upload
                                                    // jumps to the outer catch, skips this step and
                                                    // leaves the original untouched.
                                                    File sourceFile = new File(filePath);
                                                    if (sourceFile.exists()) {
                                                        if (sourceFile.delete()) {
                                                            System.out.println(sourceFile.getAbsolutePath() + " deleted");
                                                        }
                                                    }

                                                    File destinationFile = new File(filePath);
                                                    copy(file, destinationFile);

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                try {
                                                    if (out != null) {
                                                        out.close();
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Runs whether or not the upload worked. It posts the
                                            // file id, looked up by fileName, to the cache
                                            // endpoint and only prints the reply.
                                            JsonParser jsonParser = new JsonParser();
                                            String[] paramName = {"fileId"};
                                            String[] params = {getDBFile("originalFilename", "fileId")};
                                            jsonParser.request(paramName, params);
                                            String json = jsonParser.makeHttpRequest(DELETE_CACHE_DIR);
                                            System.out.println("Delete Cache Dir: " + json);

                                            // Returns the Download copy, never null, so
                                            // onPostExecute can delete it.
                                            return file;
                                        }

                                        @Override
                                        protected void onPostExecute(final File file) {
                                            // parentFolder fills the string's placeholder and is
                                            // empty when that extra was missing.
                                            Toast.makeText(Editor.this, String.format(getResources().getString(R.string.folders_updated_label), parentFolder), Toast.LENGTH_SHORT).show();
                                            // The Download copy is removed now that the upload and
                                            // the write-back have both used it.
                                            if(file.delete()) {
                                                System.out.println(file.getAbsolutePath() + " deleted");
                                            }
                                            saveBitmap.setEnabled(true);
                                            ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight());
                                            animator.setDuration(400);
                                            animator.setInterpolator(new LinearInterpolator());
                                            animator.start();
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk in the background, so later reads in
                                            // the same process see the flag.
                                            beingEdited = true;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("state_editor", beingEdited);
                                            editor.apply();
                                            finish();
                                            super.onPostExecute(file);
                                        }
                                    }.execute();

                                }
                            });

                            // Puts the view rotation and angle back to 0, hides pending text, and
                            // makes bitmap the first decoded image again. The files on disk are
                            // not touched.
                            refresh.setOnClickListener(view -> {
                                editablePhoto.setRotation(0);
                                angle = 0;
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                bitmap = originalBitmap;
                                editablePhoto.setImageBitmap(originalBitmap);
                            });

                            // Indigo and green differ only in the number passed to TintThePicture.
                            // Both work on the current bitmap, so repeated taps stack.
                            indigo.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                ProcessingImage processingImage = new ProcessingImage();
                                bitmap = processingImage.TintThePicture(180, bitmap);
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            green.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                ProcessingImage processingImage = new ProcessingImage();
                                bitmap = processingImage.TintThePicture(300, bitmap);
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            // Grayscale, sepia, binary and inverted share one pattern. Each draws
                            // the current bitmap through a colour matrix onto a new ARGB_8888
                            // bitmap of the same size, then makes that the working image.
                            grayScale.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(filtered);
                                Paint gray = new Paint();
                                gray.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
                                c.drawBitmap(bitmap, 0, 0, gray);
                                bitmap = filtered;
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            sepia.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                Bitmap bmpSepia = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(bmpSepia);
                                Paint paint = new Paint();
                                paint.setColorFilter(new ColorMatrixColorFilter(getSepiaColorMatrix()));
                                c.drawBitmap(bitmap, 0, 0, paint);
                                bitmap = bmpSepia;
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            binary.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(filtered);
                                Paint paint = new Paint();
                                paint.setColorFilter(new ColorMatrixColorFilter(getBinaryColorMatrix()));
                                c.drawBitmap(bitmap, 0, 0, paint);
                                bitmap = filtered;
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            inverted.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(filtered);
                                Paint paint = new Paint();
                                paint.setColorFilter(new ColorMatrixColorFilter(getInvertedColorMatrix()));
                                c.drawBitmap(bitmap, 0, 0, paint);
                                bitmap = filtered;
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            // Opens the colour picker. The effect is applied only when a colour is
                            // picked; cancel just closes the dialog.
                            fourColored.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);

                                final ColorPicker colorPicker = new ColorPicker(Editor.this);
                                colorPicker.setRoundColorButton(true);
                                colorPicker.setColors(colors);

                                colorPicker.show();
                                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                                    @Override
                                    public void onChooseColor(int position, int color) {
                                        // position is the index of the chosen colour in the list.
                                        colorChosen = color;
                                        System.out.println("Chosen Color: " + color);
                                        Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(filtered);
                                        Paint four_colored = new Paint();
                                        // LightingColorFilter with no additive part scales each
                                        // channel by the chosen colour's channel over 255. With
                                        // #ffa886, red is kept, green is scaled by 168/255 and
                                        // blue by 134/255, so a pixel of 200, 200, 200 becomes
                                        // about 200, 132, 105.
                                        four_colored.setColorFilter(new LightingColorFilter(color, 0));
                                        c.drawBitmap(bitmap, 0, 0, four_colored);
                                        bitmap = filtered;
                                        editablePhoto.setImageBitmap(bitmap);
                                    }

                                    @Override
                                    public void onCancel(){
                                        colorPicker.dismissDialog();
                                    }
                                });

                            });

                            // Keeps only the oval inscribed in the image; on a photo that is not
                            // square, that oval is an ellipse.
                            rounded.setOnClickListener(view -> {
                                editText.setEnabled(false);
                                editText.setVisibility(View.INVISIBLE);
                                bitmap = getCircleBitmap(bitmap);
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            // Picking a colour shows the text field in that colour and makes a
                            // fresh textPaint. No pixels change until save draws the text. Cancel
                            // leaves the field as it was.
                            drawText.setOnClickListener(view -> {
                                final ColorPicker colorPicker = new ColorPicker(Editor.this);
                                colorPicker.setRoundColorButton(true);
                                colorPicker.setColors(colors);
                                colorPicker.setTitle(getResources().getString(R.string.choose_text_color_title));

                                colorPicker.show();
                                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                                    @Override
                                    public void onChooseColor(int position, int color) {
                                        textPaint = new Paint();
                                        editText.setEnabled(true);
                                        editText.setVisibility(View.VISIBLE);
                                        editText.setTextColor(color);
                                        textPaint.setColor(color);
                                    }
                                    @Override
                                    public void onCancel(){
                                    }
                                });
                            });

                            // Each tap adds 90 to angle and animates the view to that absolute
                            // angle rather than by a step, so quick taps still end at the right
                            // total. angle is never wrapped: four taps give 360, which rotateImage
                            // turns back to the first orientation.
                            rotateRight.setOnClickListener(view -> {
                                angle = angle + 90;
                                ObjectAnimator animator = ObjectAnimator.ofFloat(editablePhoto, "rotation", angle);
                                animator.setDuration(400);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.start();
                                animator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationCancel(Animator arg0) {}

                                    @Override
                                    public void onAnimationEnd(Animator arg0) {
                                        System.out.println("Rotation: " + editablePhoto.getRotation());
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator arg0) {}

                                    @Override
                                    public void onAnimationStart(Animator arg0) {}

                                });
                            });

                            // Mirror of rotateRight at -90 per tap. One left tap and one right tap
                            // cancel to 0, which save skips.
                            rotateLeft.setOnClickListener(view -> {
                                angle = angle - 90;
                                ObjectAnimator animator = ObjectAnimator.ofFloat(editablePhoto, "rotation", angle);
                                animator.setDuration(400);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.start();
                                animator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationCancel(Animator arg0) {}

                                    @Override
                                    public void onAnimationEnd(Animator arg0) {
                                        System.out.println("Rotation: " + editablePhoto.getRotation());
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator arg0) {}

                                    @Override
                                    public void onAnimationStart(Animator arg0) {}

                                });
                            });

                            // Blur leaves the text field as it is, so pending text is still drawn
                            // over the blurred image on save.
                            blur.setOnClickListener(view -> {
                                BlurBuilder blurBuilder = new BlurBuilder();
                                bitmap = blurBuilder.blur(Editor.this, bitmap);
                                editablePhoto.setImageBitmap(bitmap);
                            });

                            // The bitmap is already in memory, so the Download copy is removed
                            // here; the save handler writes a new one.
                            if(file.delete()) {
                                System.out.println(file.getAbsolutePath() + " Deleted");
                            }
                        }
                    }
                }, 1000);



                super.onPostExecute(aVoid);
            }
        }.execute ();
    }


    /**
     * Returns a new bitmap turned by degree, with filtering, and sized to the turned bounds. A
     * turn of 90 or -90 swaps the sides, so 400 by 300 becomes 300 by 400. The source bitmap is
     * left unchanged.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Returns a new image made of the field bitmap with text drawn on top; y is the text baseline.
     * The pixels come from the field bitmap rather than the parameter, but the save handler passes
     * the field itself, so they are the same image there. This method adds anti-aliasing, a
     * 35-pixel size and a black shadow of radius 2 to the existing textPaint, which already
     * carries the chosen colour.
     */
    public Bitmap drawTextBitmap (Bitmap bitmap, String text, float x, float y) {

        Bitmap dest = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dest);

        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        // text shadow
        textPaint.setShadowLayer(2.0f, 0, 0, Color.BLACK);
        // text size in pixels
        textPaint.setTextSize(35);


        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // draw the current bitmap, then the text at (x, y)
        canvas.drawBitmap(this.bitmap, 0 , 0, textPaint);
        canvas.drawText(text, x, y, textPaint);
        return dest;
    }

    /**
     * A white oval is drawn on a transparent canvas, then the bitmap is drawn with SRC_IN, which
     * keeps source pixels only where the oval has alpha. The corners come out fully transparent.
     * The result is a new bitmap the same size as the input.
     */
    public Bitmap getCircleBitmap (Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (output);

        final Paint paint = new Paint ();
        final Rect rect = new Rect (0, 0, bitmap.getWidth (), bitmap.getHeight ());
        final RectF rectF = new RectF (rect);

        paint.setAntiAlias (true);
        // Clears to fully transparent. A new ARGB_8888 bitmap already starts that way, so this
        // only makes the starting state explicit.
        canvas.drawARGB (0, 0, 0, 0);
        paint.setColor (Color.WHITE);
        canvas.drawOval (rectF, paint);

        paint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap (bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Copies the document into Download under its own name, keeps that copy in globalFile, and
     * opens a chooser of apps that can view it. The result comes back to onActivityResult with
     * REQUEST_CODE, where updateFileOnS3 takes the copy back. A failed copy is only printed, and
     * the chooser still opens on the same path.
     */
    public void showWordEditor () {
        if(sharedType.equals ("Documents")) {
            File sourceFile = new File(filePath);
            globalFile = new File(Environment.getExternalStorageDirectory(), "Download/" + sourceFile.getName());
            try {
                copy(sourceFile, globalFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Sent as EXTRA_MIME_TYPES; the intent itself carries only the file Uri and sets no
            // type.
            String[] mimeTypes =
                    {
                            "text/plain",
                            "application/vnd.ms-xpsdocument",
                            "application/msword",
                            "application/vnd.ms-excel",
                    };

            Uri uri = Uri.fromFile(globalFile);

            System.out.println("Uri from File: " + uri.getPath());

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            startActivityForResult(Intent.createChooser(intent, "Edit document with..."), REQUEST_CODE);
        }
    }

    /**
     * Copies src to dst in 1 KiB chunks, creating or truncating dst. Both streams close even on
     * error, and an IOException goes to the caller. A missing src throws before dst is opened, so
     * dst stays as it was.
     */
    private static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, and the loop stops on any count that is not
                // positive.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    private void scanFile(String path) {
        MediaScannerConnection.scanFile(Editor.this,
                new String[]{path}, null,
                null);

    }

    /**
     * Each colour channel becomes 255 minus itself and alpha is kept; for example, red 30 becomes
     * 225.
     */
    private ColorMatrix getInvertedColorMatrix () {
        float[] array = new float[]{
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };

        ColorMatrix tmpColorMatrix = new ColorMatrix();
        tmpColorMatrix.set (array);
        return tmpColorMatrix;
    }

    /**
     * Desaturates first, then sets each channel to 255 × gray + alpha − 32640, clamped to 0–255.
     * For an opaque pixel that is 255 × (gray − 127), so gray 128 or more turns white and 127 or
     * less turns black. Because alpha is part of the sum, translucent pixels need a higher gray to
     * turn white.
     */
    private ColorMatrix getBinaryColorMatrix () {

        ColorMatrix threshold = new ColorMatrix();
        threshold.setSaturation(0);
        float m = 255f;
        float t = -32640f;
        float[] array = new float[]{
                            m, 0, 0, 1, t,
                            0, m, 0, 1, t,
                            0, 0, m, 1, t,
                            0, 0, 0, 1, 0
        };

        ColorMatrix tmpColorMatrix = new ColorMatrix();
        tmpColorMatrix.set (array);
        threshold.postConcat(tmpColorMatrix);
        return threshold;
    }

    /**
     * Desaturates, then scales blue to 0.8 with red, green and alpha kept, giving a warm gray:
     * gray 200 becomes 200, 200, 160.
     */
    private ColorMatrix getSepiaColorMatrix () {

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrix colorScale = new ColorMatrix();
        colorScale.setScale (1.0f, 1.0f, 0.8f, 1.0f);

        colorMatrix.postConcat(colorScale);
        return colorMatrix;
    }

    /**
     * Saturation 0 sets all three channels to the same weighted mix of red, green and blue and
     * keeps alpha.
     */
    private ColorMatrix getColorMatrix () {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        return colorMatrix;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the document chooser uses REQUEST_CODE; results for any other request code are
        // ignored.
        if(requestCode == REQUEST_CODE) {
            // The re-upload runs on RESULT_CANCELED only, and any other result code leaves the
            // file as it is.
            if(resultCode == RESULT_CANCELED) {
                try {
                    // Only starts the background task, so this catch sees only errors raised while
                    // starting it.
                    updateFileOnS3();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The background step uploads the Download copy and waits for it to end. It then replaces the
     * file at filePath with the copy and deletes the copy, but only if the original could be
     * deleted; otherwise the copy stays in Download. Afterwards the folder name found by fileName
     * goes into a toast, the state_editor and document_is_edited flags are stored, and the
     * activity finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public void updateFileOnS3() {
        new AsyncTask<Void, Void, String> () {
            @Override
            protected void onPreExecute () {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Blocks this background thread until the upload reports done or failed. A failed
                // upload still goes on to the write-back.
                uploadToS3();
                File sourceFile = new File(filePath);
                if(sourceFile.delete()) {
                    try {
                        copy(globalFile, sourceFile);
                        if(globalFile.delete()) {
                            System.out.println(globalFile.getAbsolutePath() + " deleted");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // An empty string when no row matches, which leaves the toast placeholder blank.
                return getDBFile("originalFilename", "folderName");
            }

            @Override
            protected void onPostExecute(String folderName) {
                Toast.makeText(Editor.this, String.format(getResources().getString(R.string.saved_on_element_label), folderName), Toast.LENGTH_LONG).show();
                beingEdited = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("state_editor", beingEdited);
                editor.putBoolean("document_is_edited", true);
                editor.apply();
                finish();
                super.onPostExecute(folderName);
            }
        }.execute();
    }

    /**
     * Waits on the calling thread, polling in a tight loop, until the uploader reports it is done
     * or failed, and records its percentage as it goes. It must not be called on the main thread.
     */
    public void uploadToS3 () {

        try {
            S3Uploader s3Uploader = new S3Uploader(Editor.this, endpoint, key, secret, bucketName);
            s3Uploader.setRegion("us-east-1");
            s3Uploader.uploadFile(localFilePath, globalFile);
            // getState is read as the done flag. If neither flag ever becomes true, the loop never
            // ends. percentage is the only value recorded.
            while(!s3Uploader.getState() && !s3Uploader.errorOccured()) {
                percentage = s3Uploader.getPercentage();
            }
        } catch (Exception e) {
            // Errors while creating or starting the upload are only printed, and the method
            // returns as if it had finished.
            e.printStackTrace();
        }
    }

    /**
     * Draws a 180-pixel square holding a white dashed ring 6 pixels wide, inset 24 pixels on each
     * side, so its diameter is 132. Dashes of 10 on and 10 off with a phase of 2 break up the
     * ring, so its spinning is visible.
     */
    public Bitmap RotatingWhiteArrow () {
        Bitmap loading = Bitmap.createBitmap(180, 180,  Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(loading);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(ContextCompat.getColor(this, R.color.white));
        float[] dashes=new float[] {10,10,10,10};
        DashPathEffect pathEffect = new DashPathEffect(dashes,2);
        paint.setPathEffect(pathEffect);

        canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24 , canvas.getHeight() - 24), paint);

        return loading;
    }

    /**
     * Shows an icon and HTML-formatted text. The snackbar slides down over 400 ms, and a 2-second
     * timer started at the same moment slides it back up, so it sits fully shown for about 1.6
     * seconds. Each call starts its own timer, so a second call within 2 seconds is hidden when
     * the first timer ends.
     */
    public void showSnackbar(final int resId, final String string) {

        snackbarIcon.setImageResource(resId);
        snackbarText.setText (fromHtml(string));
        snackbar.setVisibility (View.VISIBLE);

        ObjectAnimator up = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), 0);
        up.setDuration (400);
        up.setInterpolator (new LinearInterpolator ());
        up.start ();

        new CountDownTimer(2000, 1) {
            @Override
            public void onFinish() {
                ObjectAnimator up = ObjectAnimator.ofFloat(snackbar, "y", 0, -snackbar.getHeight());
                up.setDuration(400);
                up.setInterpolator(new LinearInterpolator());
                up.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    /**
     * From API 24 the flag form is used with FROM_HTML_MODE_LEGACY, which keeps the older parsing;
     * earlier versions only have the one-argument form.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Ends the activity at once without waiting for a running save or upload. That task goes on
     * and later calls finish again.
     */
    @Override
    public void onBackPressed () {
        finish ();
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
    }
}
