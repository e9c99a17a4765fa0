package dorvivel.com.dorvivel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

@SuppressLint("StaticFieldLeak")
@SuppressWarnings("deprecation")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {

    String ACTIVATE_ACCOUNT = "https://cloud.app-service.example/activate_account.php";
    String UPLOAD_PROFILE_PHOTO = "https://cloud.app-service.example/upload_profile_photo.php";

    Dialog dialog;
    TextView dialogTitle;
    Boolean isUploaded = false;

    Bitmap bMap;
    int RESULT_LOAD_IMAGE = 1,orientation = 0;
    public static int CHANGE_PROFILE_REQUEST = 59;

    ImageView image, navProfile;
    ArrayList<String> options;
    String picturePath = "", compressedPath = "";
    SharedPreferences pShared,settings;
    SharedPreferences.Editor editor;

    Internet connection;
    NotificationCompat.Builder builder;
    FrameLayout snackbar;
    ImageView snackbarIcon;
    TextView snackbarText;

    String serviceId = "", username = "", unit_package_space;
    boolean profileIsChanged = false;

    // Unescape HTML entities
    public String handleEscapeCharacter(String input) {
        // Replacements run in this order, so "&amp;" is handled after "&gt;" and "&lt;"; an input
        // such as "&amp;gt;" becomes "&gt;", not ">".
        String[] escaped = new String[]{ "&gt;" , "&lt;" , "&amp;" , "&quot;" , "&apos;" };
        // A quote entity becomes two double-quote characters, not one.
        String[] unescaped = new String[]{ ">" , "<" , "&" , "\"\"" , "'" };
        for(int i = 0 ; i < escaped.length ; i++) {
            input = input.replace(escaped[i],unescaped[i]);
        }

        return input;
    }

    // A dialog to notify the user that the account is terminated, offering to reactivate it
    public void showTerminateDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setContentView(R.layout.warning_dialog);
        dialog.setCancelable(false);

        dialogTitle = dialog.findViewById(R.id.sim_card_dialog_title);
        dialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String strTitle = getResources().getString(R.string.reactivate_account_info);
        dialogTitle.setText(strTitle);

        Button dialogButton = dialog.findViewById(R.id.sim_card_dialog_cancel_order);
        dialogButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        strTitle = getResources().getString(R.string.cancel);
        dialogButton.setText(strTitle);
        // The cancel button is hidden and disabled, and the dialog is not cancelable, so
        // reactivating is the only way out.
        dialogButton.setVisibility(View.INVISIBLE);
        dialogButton.setEnabled(false);

        Button dialogButtonYes = dialog.findViewById(R.id.sim_card_dialog_pay_order);
        dialogButtonYes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dialogButtonYes.setBackgroundResource(R.drawable.lightblue_button_selector);
        strTitle = getResources().getString(R.string.reactivate_account_label);
        dialogButtonYes.setText(strTitle);
        dialogButtonYes.setOnClickListener(view -> activateAccount());
        dialog.show();
    }

    /*****************************************
     * Activate Terminated Cloud Account
     *****************************************/
    public void activateAccount() {

        new AsyncTask<Void, Void, Void>() {

            // Before running code in separate thread
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Appends to the dialog built by showTerminateDialog, which must have run first or
                // dialogTitle is null.
                dialogTitle.append("\n" + getResources().getString(R.string.please_wait));
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Both values are URL-encoded here before being handed to the parser.
                    JsonParser jParser = new JsonParser();
                    jParser.request(new String[]{"username", "service_id"},
                            new String[]{ URLEncoder.encode(username,"UTF-8"), URLEncoder.encode(serviceId,"UTF-8") });

                    String result = jParser.makeHttpRequest(ACTIVATE_ACCOUNT);
                    System.out.println("Activate Account: " + result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs whether or not the request succeeded; the result string is only printed, so
                // the terminated flag is cleared even on failure.
                dialogTitle.append("\nAccount Activated");
                dialog.dismiss();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("accountIsTerminated", false);
                editor.apply();
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    // Pick an Image from Gallery...
    public void onImagePicker() {
        image.setOnClickListener(v -> {
            // isUploaded is set only after a successful pick, so later taps show a warning instead
            // of opening the picker again.
            if (!isUploaded) {
                final Dialog myDialog = new Dialog(MainActivity.this);
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (myDialog.getWindow() != null) {
                    myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    myDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                }
                myDialog.setContentView(R.layout.layout_first_level_dialog);

                final TextView myDialogTitle = myDialog.findViewById(R.id.first_dialog_title);
                myDialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                String strTitle = getResources().getString(R.string.profile_string);
                myDialogTitle.setText(strTitle);

                final TextView myDialogMessage = myDialog.findViewById(R.id.first_dialog_message);
                myDialogMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                strTitle = getResources().getString(R.string.upload_photo_message);
                myDialogMessage.setText(strTitle);

                ProgressBar myDialogProgressBar = myDialog.findViewById(R.id.first_dialog_horizontal_progress);
                myDialogProgressBar.setVisibility(View.INVISIBLE);

                Button myDialogButtonYes = myDialog.findViewById(R.id.first_dialog_okay);
                myDialogButtonYes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myDialogButtonYes.setOnClickListener(view -> {
                    myDialog.dismiss();
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
                });

                Button myDialogButtonNo = myDialog.findViewById(R.id.first_dialog_cancel);
                myDialogButtonNo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myDialogButtonNo.setOnClickListener(view -> myDialog.dismiss());

                myDialog.show();
            }

            // Dialog with info message
            else {
                final Dialog myDialog = new Dialog(MainActivity.this);
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (myDialog.getWindow() != null) {
                    myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    myDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                }
                myDialog.setContentView(R.layout.layout_first_level_dialog);

                final TextView myDialogTitle = myDialog.findViewById(R.id.first_dialog_title);
                myDialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                String strTitle = getResources().getString(R.string.warning_string);
                myDialogTitle.setText(strTitle);

                final TextView myDialogMessage = myDialog.findViewById(R.id.first_dialog_message);
                myDialogMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                strTitle = getResources().getString(R.string.warning_message_for_upload_photo);
                myDialogMessage.setText(strTitle);

                ProgressBar myDialogProgressBar = myDialog.findViewById(R.id.first_dialog_horizontal_progress);
                myDialogProgressBar.setVisibility(View.INVISIBLE);

                Button myDialogButtonYes = myDialog.findViewById(R.id.first_dialog_okay);
                myDialogButtonYes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myDialogButtonYes.setOnClickListener(view -> myDialog.dismiss());

                Button myDialogButtonNo = myDialog.findViewById(R.id.first_dialog_cancel);
                myDialogButtonNo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myDialogButtonNo.setEnabled(false);

                myDialog.setCancelable(true);
                myDialog.show();
            }
        });
    }

    // Rotate a bitmap by the given angle
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtered rotation about the origin; createBitmap adjusts the output size, so 90 and 270
        // degrees swap width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /*****************************************
     * Copy a file to another location
     *****************************************/
    public static void copy(File src, File dst) throws IOException {
        // Both streams are closed by try-with-resources, and dst is truncated or created.
        try (InputStream in = new FileInputStream(src))
        {
            try (OutputStream out = new FileOutputStream(dst))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream; a return of 0 would also stop the loop.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /*****************************************
     * Upload Cloud Profile Photo
     *****************************************/
    public void uploadProfilePhoto(final String profile) {
        new AsyncTask<Void, Void, Void>() {

            // Before running code in separate thread
            @Override
            protected void onPreExecute() {
                // All file copying, decoding, rotating and re-encoding runs here on the main
                // thread; only the network upload runs in doInBackground.
                super.onPreExecute();

                FileOutputStream out = null;
                File file= new File(profile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Quarter-size decode is for the small snackbar thumbnail only, e.g. 4000x3000
                // becomes 1000x750.
                options.inSampleSize = 4;
                snackbarIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(),options));
                snackbarText.setText(getResources().getString(R.string.saving_profile_image_label));
                snackbar.setVisibility(View.VISIBLE);

                // Slides the snackbar from just above the top edge down to y = 0; getHeight() is 0
                // if the view has not been laid out yet, so the first run may not animate.
                ObjectAnimator animation2 = ObjectAnimator.ofFloat(snackbar, "y", -snackbar.getHeight(), 0);
                animation2.setDuration(400);
                animation2.setInterpolator(new LinearInterpolator());
                animation2.start();

                File folder = new File("data/data/" + getPackageName() + "/files");

                if (!folder.exists() && folder.mkdirs())
                {
                    System.out.println(folder + " Folder Created");
                }

                // Takes everything after the last dot; a name with no dot yields the whole name,
                // e.g. "IMG" gives "profile_photo.IMG".
                String extension  = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                File newFile = new File(folder, "profile_photo." + extension);

                // Only one profile copy is kept; an older one with the same extension is removed
                // first, but copies with other extensions stay.
                if (newFile.exists())
                {
                    boolean deleted = newFile.delete();
                    if (deleted)
                    {
                        System.out.println(newFile.getAbsolutePath() + " deleted");
                    }
                }

                // A failed copy is only logged; the steps below then work on whatever newFile
                // holds, possibly nothing.
                try
                {
                    copy(file, newFile);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // The file was just written by copy(), so decoding newFile rather than the
                    // picked path reads the same pixels; inSampleSize 2 halves each side, e.g. a
                    // 4000x3000 photo decodes to 2000x1500.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(newFile.toString(),options);
                    // EXIF is read from the copy before it is overwritten below; once the JPEG is
                    // re-encoded from the bitmap, the orientation tag is not carried over, so the
                    // rotation must be baked into the pixels here.
                    ExifInterface exif = new ExifInterface(newFile.toString());
                    // Default 0 means the tag is missing or unreadable; it falls through to the
                    // default case and the bitmap is left unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                    switch (orientation)
                    {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;
                        default:
                            break;
                    }

                    // Opening the stream truncates newFile, which still holds the copied original;
                    // if decoding failed above, bitmap is null and compress throws, leaving an
                    // empty file that is still the upload target.
                    out = new FileOutputStream(newFile);
                    // JPEG at quality 50 regardless of the source format, while the file keeps the
                    // source extension chosen above.
                    bitmap.compress(Bitmap.CompressFormat.JPEG,50, out);
                    SharedPreferences.Editor prefSharedEditor = pShared.edit();
                    prefSharedEditor.putString("picture", newFile.getAbsolutePath());
                    prefSharedEditor.apply();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (out != null)
                        {
                            out.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Set in onPreExecute so it is written on the main thread before doInBackground
                // reads it; the upload always uses this local copy, never the picked path.
                compressedPath = newFile.getAbsolutePath();
            }

            // Execute code in separate thread
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    HttpParseFile jHttpExcel = new HttpParseFile();
                    jHttpExcel.request(new String[]{"username"},new String[]{username});
                    // The server receives the file under the name "<username>_avatar.jpg" whatever
                    // the local extension is.
                    jHttpExcel.requestFile(
                            new String[]{"avatar"},
                            new String[]{ username + "_avatar.jpg"},
                            new String[]{ compressedPath });

                    String uploadExcel = jHttpExcel.makeHttpRequest(UPLOAD_PROFILE_PHOTO);
                    System.out.println("Upload Profile Photo: " + uploadExcel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            // What is run in the main thread after execution
            @Override
            protected void onPostExecute(Void aVoid) {

                // Clears the flag set by the CHANGE_PROFILE_REQUEST branch once the upload attempt
                // ends, whether or not it succeeded.
                if (profileIsChanged) {
                    profileIsChanged = false;
                }

                // Mirrors the entry animation, moving the snackbar back above the top edge; its
                // visibility is left as VISIBLE.
                ObjectAnimator animation2 = ObjectAnimator.ofFloat(snackbar, "y", 0, -snackbar.getHeight());
                animation2.setDuration(400);
                animation2.setInterpolator(new LinearInterpolator());
                animation2.start();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /****************************
     * Handle a picked profile image
     ****************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = null;
                if (selectedImage != null)
                {
                    cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                }

                // If the pick yields no row, picturePath keeps its previous value, "" on first
                // use, and the decode below works from that.
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    // getColumnIndex returns -1 if the DATA column is absent, and getString then
                    // throws, which lands in the outer catch.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                // Quarter-size decode only for display; the upload re-decodes the file itself.
                bMap = BitmapFactory.decodeFile(picturePath,options);
                image.setImageBitmap(getCircleBitmap(bMap));

                SharedPreferences.Editor prefSharedEdit = pShared.edit();
                prefSharedEdit.putString("picture", picturePath);
                prefSharedEdit.apply();

                uploadProfilePhoto(picturePath);

                // Each long press turns the view a further 90 degrees and wraps at 360 back to
                // state 0; this only rotates the view, not the saved or uploaded image.
                image.setOnLongClickListener(image -> {
                    // The activity field orientation, values 0 to 3, tracks the view's quarter
                    // turn; the lambda parameter named image shadows the field of the same name.
                    if (orientation == 0) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotation", 0f, 90f);
                        animation.setDuration(500);
                        animation.start();
                        orientation++;

                    } else if (orientation == 1) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotation", 90f, 180f);
                        animation.setDuration(500);
                        animation.start();
                        orientation++;

                    } else if (orientation == 2) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotation", 180f, 270f);
                        animation.setDuration(500);
                        animation.start();
                        orientation++;

                    } else if (orientation == 3) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotation", 270f, 360f);
                        animation.setDuration(500);
                        animation.start();
                        orientation = 0;
                    }
                    return true;
                });

                isUploaded = true;
                final Dialog myDialog = new Dialog(MainActivity.this);
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (myDialog.getWindow() != null) {
                    myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    myDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                }
                myDialog.setContentView(R.layout.layout_first_level_dialog);

                final TextView myDialogTitle = myDialog.findViewById(R.id.first_dialog_title);
                myDialogTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                String strTitle = getResources().getString(R.string.success_string);
                myDialogTitle.setText(strTitle);

                final TextView myDialogMessage = myDialog.findViewById(R.id.first_dialog_message);
                myDialogMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                strTitle = getResources().getString(R.string.success_message_for_upload_photo);
                myDialogMessage.setText(strTitle);

                ProgressBar myDialogProgressBar = myDialog.findViewById(R.id.first_dialog_horizontal_progress);
                myDialogProgressBar.setVisibility(View.INVISIBLE);

                Button myDialogButtonYes = myDialog.findViewById(R.id.first_dialog_okay);
                myDialogButtonYes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myDialogButtonYes.setOnClickListener(view -> myDialog.dismiss());

                Button myDialogButtonNo = myDialog.findViewById(R.id.first_dialog_cancel);
                myDialogButtonNo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myDialogButtonNo.setEnabled(true);
                myDialogButtonNo.setOnClickListener(view -> myDialog.dismiss());

                myDialog.setCancelable(true);
                myDialog.show();

            } else if (requestCode == CHANGE_PROFILE_REQUEST && resultCode == RESULT_OK && null != data){
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = null;

                if (selectedImage != null) {
                    cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                }

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();
                }

                File file = new File(picturePath);
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Files under 500 KiB decode at half size, larger ones at a quarter, e.g. a 300
                // KiB file gives 2 and an 800 KiB file gives 4.
                if (file.length() / 1024 < 500) {
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 4;
                }

                try
                {
                    bMap = BitmapFactory.decodeFile(picturePath,options);
                    image.setImageBitmap(getCircleBitmap(bMap));
                    navProfile.setImageBitmap(getCircleBitmap(bMap));
                    SharedPreferences.Editor editor = pShared.edit();
                    editor.putString("picture", picturePath);
                    // commit writes synchronously here, unlike the apply calls elsewhere.
                    editor.commit();
                    // Must be set before uploadProfilePhoto so onPostExecute sees it and clears
                    // it.
                    profileIsChanged = true;
                    uploadProfilePhoto(picturePath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            } else {
                // Also reached when the picker is cancelled or another request code arrives.
                mytoast(getResources().getString(R.string.picture_error));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mytoast(getResources().getString(R.string.something_went_wrong_error));
        }
    }

    /***********************************
     * Update remaining cloud space
     ***********************************/
    public void updateDorvivelCloud() throws UnsupportedEncodingException {

        // Each key and value is URL-encoded separately to form an
        // application/x-www-form-urlencoded body, e.g. space=10&username=ann; a null
        // unit_package_space makes encode throw.
        String data = URLEncoder.encode("space", "UTF-8") + "=" + URLEncoder.encode(unit_package_space, "UTF-8");
        data += "&" + URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");

        try {
            BufferedReader reader = null;

            // Errors are printed and swallowed; the caller gets no sign of failure.
            try {
                // Defined URL  where to send data
                URL url = new URL("https://cloud.app-service.example/update_cloud_space.php");

                // Send POST data request
                URLConnection conn = url.openConnection();
                // setDoOutput(true) makes URLConnection send the body as a POST.
                conn.setDoOutput(true);
                // Uses the platform default charset, which matches the body because it is ASCII
                // after URL encoding.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Get the server response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }

                //  Append Server Response To Content String
                String result = sb.toString();
                System.out.println("Update Cloud Space: " + result);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
