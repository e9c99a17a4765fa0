/*
 * Backs up the device's pictures and .mp4 videos to an S3 bucket, skipping any file whose marker
 * already exists in UploadedPhotos on external storage. onCreate reads the S3 and account
 * settings, counts pending files with getNumberOfPictures, starts a preview thread and then runs
 * readPhotos, whose background task walks each media folder, uploads each pending file and writes
 * its marker. Images are re-encoded through writeSdCard before uploadToS3 blocks until the
 * transfer ends; videos go to uploadToS3 directly, and each stored file is then registered with
 * importBackupImage. The task and the preview thread share path, filename_current_path and
 * isCancelled, and onPostExecute stops the thread, saves the outcome and hands a message to
 * BackUpMainActivity.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.EnumSet;
import java.util.SortedSet;
import java.util.TreeSet;

import org.acra.ACRA;

/**
 * Each launch runs one backup pass from onCreate; when the pass ends the activity finishes itself
 * and opens BackUpMainActivity.
 */
public class UploadPhotosActivity extends Activity {

    FileWriter writer;
    /**
     * savedFiles is the saved_files preferences file, holding per-photo records and isFirstTime;
     * settings is myPrefs, holding the S3 and account values and datePhotos.
     */
    SharedPreferences savedFiles, settings;
    public static final String SAVED_FILES="saved_files";
    BufferedReader reader;
    /**
     * path is the absolute path of the file being uploaded, which the preview thread decodes every
     * second; it is set just before each upload and still names the last file after the pass.
     * txtPath holds the path of the last marker written.
     */
    String path,txtPath=null;
    /**
     * pictureIndex is the suffix of the keys written to saved_files; it stays 0 in this class, so
     * each record replaces the previous one.
     */
    int pictureIndex=0,files=0;
    boolean firstTime=true;
    Thread thread;
    ProgressBar horizontal;
    /**
     * mProgress counts the files attempted in this pass, failed ones included; it drives the bar
     * and, after a cancel, the summary count.
     */
    int mProgress=0;
    /**
     * numberOfFiles is the pending count made by getNumberOfPictures before the task starts, used
     * as the bar maximum and in the final message.
     */
    int numberOfFiles=0;
    ImageView dialogBar;
    TextView message;
    SharedPreferences.Editor savedEditor;
    File filePath;
    String dateString;
    TextView progressBarText;
    /**
     * Incremented once per file taken for upload, before the attempt is made.
     */
    int uploadedNumber=0;
    String fileName=null;     //stores photo filename
    URL url=null;
    Dialog dialog;
    HttpURLConnection connection=null;
    DataOutputStream dos=null;
    String response=null;
    long fileSize=0;
    TextView output;
    /**
     * The single upload task, created and started by readPhotos.
     */
    AsyncTask<Void, Integer, Void> mAsynk=null;
    // Set on the UI thread, read by the upload task, which stops before its next photo.
    volatile boolean isCancelled=false;
    // Set when a photo could not be stored.
    boolean uploadFailed=false;
    /**
     * Back does not call super, so it never closes the activity mid-upload; it only asks the task
     * to stop and tells the user to wait.
     */
    @Override
    public void onBackPressed() {
        isCancelled=true;
        mytoast(getResources().getString(R.string.wait_message));
    }

    File root=null;
    String lineEnd="\r\n";
    String twoHyphens="--";
    /**
     * endpoint, key, secret and bucketName configure the S3 client; username identifies the server
     * account and goes into the photos folder name.
     */
    String boundary="*****",endpoint,key,secret,bucketName,username=null,password=null;
    String json="";
    String filename_current_path=null;
    Bitmap tempBitmap=null;
    NotificationManager mNotifyManager;
    AmazonS3Client s3;
    TransferUtility transferUtility;
    TransferObserver observer;
    BasicAWSCredentials credentials;
    /**
     * The address importBackupImage sends each stored photo's details to.
     */
    public static String IMPORT_BACKUP_IMAGE="https://cloud.backup.example/import_backup_file.php";
    /**
     * Listing of the folder being scanned, shared by both scans; a subfolder replaces the field
     * with its own listing, but the for-each loop keeps iterating the array it began with.
     */
    File imageList[];
    /**
     * Name of the last transfer state the listener reported.
     */
    String STATE="";
    /**
     * Progress of the current transfer from 0 to 100, written by the listener; e.g. 512 of 2048
     * bytes gives 25.0 and 25.
     */
    float percentage=0;
    int percent=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cancel all notifications when the app crashes
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The previous default handler is kept so that, after notifications are cleared, the crash
        // still follows its usual path.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler newHandler = (thread, ex) -> {
            mNotifyManager.cancelAll();
            oldHandler.uncaughtException(thread, ex);
        };
        Thread.setDefaultUncaughtExceptionHandler(newHandler);

        setContentView(R.layout.retrieve_photos);
        // Colouring the status and navigation bars needs API 21; older devices keep the theme's
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //status bar
            Window window=getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //remove FLAG_TRANSLUCENT_STATUS flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(UploadPhotosActivity.this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(UploadPhotosActivity.this, R.color.colorPrimaryDark));
        }

        settings =getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        //retrieve from shared preferences
        endpoint=settings.getString("s3_endpoint","");
        key=settings.getString("s3_api_key","");
        secret=settings.getString("s3_secret_key","");
        bucketName=settings.getString("s3_bucket","");
        username=settings.getString("username","");
        password=settings.getString("password","");

        //getting number of pictures on the device
        getNumberOfPictures();

        savedFiles=getSharedPreferences(SAVED_FILES, Context.MODE_PRIVATE);


        // Lifts StrictMode's checks for the calling thread, here the UI thread, so disk or network
        // work on it is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        output = findViewById(R.id.output_text);
        settings=getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        //Start a thread

        thread = new Thread(){

            @Override
            public void run() {
                try {
                    // Loops once a second until onPostExecute interrupts it; the interrupt
                    // normally lands in sleep, and the caught InterruptedException ends run.
                    while(!thread.isInterrupted()){
                        // Views may only be touched on the UI thread, so each update is posted
                        // there.
                        runOnUiThread(() -> {
                            // The null check on path also guards message and dialogBar, which
                            // onPreExecute assigns before doInBackground can set path.
                            if (path != null && filename_current_path!=null){
                                // Updates the message text view
                                message.setText(String.format(getResources().getString(R.string.photo_is_uploading_label), filename_current_path));
                                // If uploaded image is video. Don't decode.
                                if (!filename_current_path.endsWith(".mp4")){
                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                bmOptions.inSampleSize = 6; // 1/6 width
                                // Decoding from path at each tick lets the preview follow the task
                                // to its next file within a second.
                                tempBitmap = BitmapFactory.decodeFile(path, bmOptions);
                                // Shows a preview of the current image
                                dialogBar.setImageBitmap(tempBitmap);}
                            }
                        });
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ie){
                    ie.printStackTrace();}
            }
        };
        // The thread starts before the task; readPhotos must come after getNumberOfPictures
        // because onPreExecute uses numberOfFiles as the bar maximum.
        thread.start();

        //reads device photos
        readPhotos();
    }
    //Method for getting number of photos on the device
    public void getNumberOfPictures(){
        // Asks MediaStore for the path of every image and video, keeps each distinct parent
        // folder, then lists those folders and counts media files that have no marker yet.
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        Cursor cursor = null;
        String[] bucket = null;
        SortedSet<String> dirList = new TreeSet<>();
        if(uri !=null){
            // The selection keeps rows whose media type is either image or video; only the path
            // column is fetched.
            cursor = getContentResolver().query(uri, projection,"media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                    null, null);}
        if(cursor!=null){
            if(cursor.moveToFirst()){
                do{
                    String data = cursor.getString(0);
                    // Cuts the name off to get the folder, e.g.
                    // /storage/emulated/0/DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera;
                    // the TreeSet drops repeats, so each folder is listed once, in sorted order.
                    String dirtyPath = data.substring(0, data.lastIndexOf("/"));
                    try{
                        dirList.add(dirtyPath);}
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }while(cursor.moveToNext());
                if(cursor.getCount()>0){
                    cursor.close();
                }
                // bucket is filled only when the cursor had rows; with none, the set is empty and
                // the loop below counts nothing.
                bucket = new String[dirList.size()];
                dirList.toArray(bucket);
            }
        }
        for(int i =0; i < dirList.size(); i++){
            if(bucket !=null){
                // The folder itself is listed rather than the cursor rows used, so a file in the
                // same folder is counted even if MediaStore has no row for it.
                imageList = new File(bucket[i]).listFiles();
                if(imageList!=null){
                    for (File file : imageList){
                        try{
                            if (file.isDirectory()){
                                imageList=file.listFiles();
                            }
                            // contains matches the extension anywhere in the name. Videos (.mp4)
                            // are counted too, as they are uploaded below.
                            if(file.getName().contains(".jpg") || file.getName().contains(".JPG")
                                    || file.getName().contains(".jpeg") ||file.getName().contains(".JPEG")
                                    || file.getName().contains(".png") ||file.getName().contains(".PNG")
                                    || file.getName().contains(".gif") ||file.getName().contains(".GIF")
                                    || file.getName().contains(".bmp") ||file.getName().contains(".BMP")
                                    || file.getName().contains(".mp4")){
                                //finding a folder to store the txt files
                                File dir=new File(Environment.getExternalStorageDirectory(),"UploadedPhotos");
                                // The marker is named after the file name alone, so files with the
                                // same name in different folders share one marker.
                                File check=new File(dir, file.getName()+".txt");    //marker file of an uploaded image
                                //check whether the image was already uploaded
                                if(!check.isFile()){
                                    //finds the number of photos that have not been uploaded yet
                                    numberOfFiles++;}
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void readPhotos(){
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread; the fields shared with the preview thread are written from doInBackground.
        mAsynk=new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                // Show progress dialog with cancel button
                dialog = new Dialog(UploadPhotosActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.setContentView(R.layout.layout_first_level_dialog);
                // The dialog cannot be closed with back; the okay button sets isCancelled, which
                // stops the upload before its next photo, and shows the wait message.
                dialog.setCancelable(false); // Prevent back button press event

                // First Dialog Title
                TextView title = dialog.findViewById(R.id.first_dialog_title);
                title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                title.setText(getResources().getString(R.string.progress_dialog_title_please_wait));

                // First Dialog Message
                message = dialog.findViewById(R.id.first_dialog_message);
                message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                message.setText(getResources().getString(R.string.images_are_uploading_message));

                // First Dialog Progress Bar
                dialogBar = dialog.findViewById(R.id.first_dialog_progress_bar);
                dialogBar.setVisibility(View.VISIBLE);

                // First Dialog Progress Bar Text
                progressBarText = dialog.findViewById(R.id.first_dialog_progress_bar_text);
                progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                horizontal = dialog.findViewById(R.id.first_dialog_horizontal_progress);
                horizontal.setVisibility(View.VISIBLE);
                mProgress=0;
                horizontal.setProgress(mProgress);
                // The maximum is the startup count; since that count matches extensions anywhere
                // in the name and the upload matches only name endings, the two totals can differ.
                horizontal.setMax(numberOfFiles);

                // First Dialog Cancel Button
                Button cancel = dialog.findViewById(R.id.first_dialog_cancel);
                cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Cancel is hidden and disabled; the okay button, relabelled, is the one way to
                // stop the pass.
                cancel.setVisibility(View.INVISIBLE);
                cancel.setEnabled(false);

                // First Dialog Okay Button
                Button okay = dialog.findViewById(R.id.first_dialog_okay);
                okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                okay.setText(getResources().getString(R.string.cancel));
                okay.setOnClickListener(v -> {
                    isCancelled=true;
                    mytoast(getResources().getString(R.string.wait_message));
                });
                // Shows First Dialog
                dialog.show();
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // progress[0] is mProgress, so the text shows files attempted against the startup
                // count, e.g. 3 and 10 while on the third of ten.
                horizontal.setProgress(progress[0]);
                progressBarText.setText(String.format(getResources().getString(R.string.delimiter_with_percent), String.valueOf(progress[0]), String.valueOf(numberOfFiles)));
                super.onProgressUpdate(progress);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Repeats the folder scan of getNumberOfPictures, this time matching extensions at
                // the end of the name, and uploads each matching file that has no marker.
                Uri uri = MediaStore.Files.getContentUri("external");
                String[] projection = { MediaStore.Files.FileColumns.DATA };
                Cursor cursor = null;
                String[] bucket = null;
                SortedSet<String> dirList = new TreeSet<>();
                if(uri !=null){
                    cursor = getContentResolver().query(uri, projection,"media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                            null, null);}
                if(cursor!=null){
                    if(cursor.moveToFirst()){
                        do{
                            String data = cursor.getString(0);
                            String dirtyPath = data.substring(0, data.lastIndexOf("/"));
                            try{
                                dirList.add(dirtyPath);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }while(cursor.moveToNext());
                        if(cursor.getCount()>0){
                            cursor.close();
                        }
                        bucket = new String[dirList.size()];
                        dirList.toArray(bucket);
                    }
                }
                // isCancelled is checked per folder here and per file below, so a cancel takes
                // effect once the current file is done; a transfer already under way runs on.
                for(int i =0; i < dirList.size() && !isCancelled; i++){

                    if(bucket !=null){
                        File file = new File(bucket[i]);
                        imageList = file.listFiles();
                        if(imageList!=null){
                            for (File child : imageList){
                                if (isCancelled) {
                                    break;
                                }
                                try{
                                    if (child.isDirectory()){
                                        imageList=child.listFiles();
                                    }
                                    if(child.getName().endsWith(".jpg") || child.getName().endsWith(".JPG")
                                            || child.getName().endsWith(".jpeg") ||child.getName().endsWith(".JPEG")
                                            || child.getName().endsWith(".png") ||child.getName().endsWith(".PNG")
                                            || child.getName().endsWith(".gif") ||child.getName().endsWith(".GIF")
                                            || child.getName().endsWith(".bmp") ||child.getName().endsWith(".BMP")
                                            || child.getName().endsWith(".mp4")){
                                        ///shared preferences
                                        savedEditor=savedFiles.edit();
                                        // path still holds the file handled before this one, null
                                        // on the first; the date is this file's own modification
                                        // time, and number_of_files is the length of the current
                                        // folder listing.
                                        savedEditor.putString("picture_name"+pictureIndex, path);
                                        Date date = new Date(child.lastModified());
                                        dateString = DateFormat.format("MM-dd-yyyy-hh-mm-ss", date).toString();
                                        savedEditor.putString("last_modified"+pictureIndex, dateString);
                                        savedEditor.putInt("number_of_files", imageList.length);
                                        // commit writes before returning, which is done here on
                                        // the worker thread rather than the UI thread.
                                        savedEditor.commit();
                                        //finding a folder to store the txt files
                                        File dir=new File(Environment.getExternalStorageDirectory(),"UploadedPhotos");
                                        File check=new File(dir, child.getName()+".txt");    //marker file of an uploaded image
                                        //check whether the image was already uploaded
                                        if(!check.exists()){
                                            //create image folder if not exist
                                            if(!dir.exists()){
                                                // The result of mkdirs is only logged; the loop goes
                                                // on even if the folder could not be made.
                                                if(dir.mkdirs()){
                                                    System.out.println(dir.getAbsolutePath()+" Created");
                                                }
                                            }
                                            //file name to be uploaded
                                            fileName=child.getName();
                                            // Set before the decode so that the dialog names and
                                            // previews the file now being worked on.
                                            path=child.getAbsolutePath();
                                            filename_current_path=child.getName();
                                            fileSize=child.length();
                                            uploadedNumber++;

                                            //reduce image size
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // BitmapFactory treats 0 and 1 alike as full size, and
                                            // 2 halves width and height; e.g. 3,200,000 bytes /
                                            // 1024 = 3125, at least 3000, so the image is decoded
                                            // at a quarter of its pixels.
                                            options.inSampleSize = 0;
                                            if(new File(path).length()/1024 >= 3000) { // if image size bigger than 3MB
                                                options.inSampleSize = 2;
                                            }
                                            // The bitmap is only used on the image branch; a .mp4
                                            // is uploaded from its own file.
                                            Bitmap imageBitmap = BitmapFactory.decodeFile(path,options);
                                            boolean uploaded;
                                            if (child.getName().endsWith(".mp4")){
                                                //upload file to server
                                                uploaded = uploadToS3(child.getAbsolutePath(), child.getName());}
                                            else {
                                                //create file on device with image bitmap
                                                uploaded = writeSdCard(imageBitmap,child.getName());}
                                            // Counts every attempt, stored or not, so the bar
                                            // reaches its end even when some uploads fail.
                                            mProgress++;
                                            publishProgress(mProgress);

                                            // Only a stored photo gets its marker and is
                                            // registered with the server, so a failed one is
                                            // tried again on the next run.
                                            if (uploaded) {
                                                //Create file
                                                filePath=new File(dir, child.getName()+".txt");
                                                txtPath=filePath.getAbsolutePath();
                                                //write image name in file
                                                writer=new FileWriter(filePath, true);
                                                writer.append(child.getName()).append("\n");
                                                writer.flush();
                                                writer.close();

                                                // importBackupImage catches its own errors, so the
                                                // marker stays whatever the server answers.
                                                importBackupImage(username, photosFolder(), fileName, child.length());
                                            } else {
                                                uploadFailed = true;
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void avoid) {
                // Runs on the UI thread once doInBackground returns, whether it finished or
                // stopped on a cancel.
                horizontal.setVisibility(View.INVISIBLE);
                dialog.dismiss();
                // Ends the preview thread, whose sleep is interrupted.
                thread.interrupt();
                firstTime=false;
                savedEditor=savedFiles.edit();
                savedEditor.putBoolean("isFirstTime", firstTime);
                savedEditor.commit();
                //store update date of photos, unless a photo failed
                if (!uploadFailed) {
                    SharedPreferences.Editor prefEditor = settings.edit();
                    // Stored as day-month-year with a 12-hour hour and no AM or PM mark.
                    prefEditor.putString("datePhotos", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
                    prefEditor.commit();
                }
                Intent intent = new Intent(UploadPhotosActivity.this, BackUpMainActivity.class);
                // The message uses the count made at startup, not the number actually uploaded;
                // a cancelled run counts the photos it got to.
                if (isCancelled) {
                    numberOfFiles = mProgress;
                }
                if (uploadFailed) {
                    intent.putExtra("error", getResources().getString(R.string.something_went_wrong_error));
                }
                else if(numberOfFiles==0){intent.putExtra("action","Photos have already been updated");}
                else {intent.putExtra("action",numberOfFiles+" Photos have been updated");}
                intent.putExtra("icon",R.drawable.new_photos_icon);
                // Finishing before startActivity takes this activity off the back stack, so back
                // from the next screen does not return here.
                finish();
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right,R.anim.slide_from_left);
                super.onPostExecute(avoid);
            }
        };
        mAsynk.execute();
    }
    /**
     * Re-encodes the decoded bitmap as JPEG at quality 100 into the app files folder, keeping the
     * original name, and uploads it; true once it is stored. A .png name can therefore hold JPEG
     * data.
     */
    private boolean writeSdCard(Bitmap imageBitmap,String child) {

        File mediaFile;
        FileOutputStream fos;
        //Store photos in app folder
        File dir=getFilesDir();

        // The copy keeps the source name in the app's private files folder, so a later file with
        // the same name overwrites it.
        mediaFile = new File (dir, child);
        String path = mediaFile.getAbsolutePath();
        Log.d("filepath:",path);
        try {
            //write the bitmap into the file as JPEG
            fos = new FileOutputStream(mediaFile);
            // Quality 100 is the highest JPEG quality; compress writes straight into fos, and the
            // upload then reads the copy by its path.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
            //upload file to server
            boolean uploaded = uploadToS3(path, child);
            fos.close();
            return uploaded;
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
            Log.i("MEDIA", "File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the manifest file? ");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when creating, writing or closing the file throws an IOException.
        return false;
    }
    //UPLOAD IMAGES TO AMAZON S3; true once the transfer has completed
    public boolean uploadToS3(String path, String child){
        // child is only printed; the object name comes from path, so for an image it is the copy's
        // name, which equals the original's.
        System.out.println("Type: "+child);
        String name =  new File(path).getName();
        final File file = new File(path);
        try {
            // A new client and TransferUtility are built for every file, using HTTPS and
            // path-style addressing, where the bucket goes in the URL path rather than the host
            // name.
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setProtocol(Protocol.HTTPS);
            s3=new AmazonS3Client(new BasicAWSCredentials(key,secret),clientConfiguration);
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            s3.setEndpoint(endpoint);   //set the S3 endpoint
            transferUtility = new TransferUtility(s3,getApplicationContext());
            // The object key is the photos' folder, then the file name, e.g.
            // "<encoded username>/Photos/img.jpg".
            observer = transferUtility.upload(bucketName, photosFolder()+"/"+name, file);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    System.out.println("State: "+state.toString());
                    STATE=state.toString();
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    // The listener runs on another thread and only feeds percentage, percent and
                    // STATE for logging; the loop below polls the observer for the outcome.
                    percentage = (float) current/total * 100;
                    percent= (int) percentage;
                    ACRA.log.d("percentage", percentage + "");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // Handle errors here...
                    ACRA.log.v("\nUpload File: "+String.valueOf(id)+": "+String.valueOf(ex),
                            "Upload File: "+String.valueOf(id)+": "+String.valueOf(ex));
                }

            });
            // Wait, a tenth of a second at a time, until the transfer has completed, failed or
            // stopped (cancelled, paused or waiting for the network), as nothing here resumes it
            while (!EnumSet.of(TransferState.COMPLETED, TransferState.FAILED, TransferState.CANCELED,
                    TransferState.PAUSED, TransferState.WAITING_FOR_NETWORK).contains(observer.getState())) {
                // The worker thread blocks here, so files are uploaded strictly one after another.
                Thread.sleep(100);
                // Reads the state the transfer thread stored; this thread may never see it otherwise.
                observer.refresh();
            }

            System.out.println("SUCCESS: "+percentage);
            //Reset percentage
            percentage=0;
            // Only COMPLETED counts as stored; any other exit state returns false, so the caller
            // writes no marker and the file is tried again on the next pass.
            return TransferState.COMPLETED.equals(observer.getState());
        }
        catch (Exception e){
            // Any exception, an interrupted sleep included, is logged and reported as not stored.
            ACRA.log.v(String.valueOf(e),String.valueOf(e));
        }
        return false;
    }
    /**
     * The photos' folder E/PHOTOS, E being the username encoded under cloud_user_id + username,
     * where the Retrieve hub and RetrievePhotosActivity look, as for the other kinds.
     */
    private String photosFolder() throws UnsupportedEncodingException {
        // A new AesEncryption is made for each call; the key joins the cloud_user_id preference
        // and username with no separator.
        AesEncryption aesEncryption = new AesEncryption("AES");
        String aesKey = settings.getString("cloud_user_id", "") + username;
        return aesEncryption.encodeAesString(aesKey, username) + "/" + aesEncryption.PHOTOS;
    }

    @SuppressLint("InflateParams")
    void mytoast(String text) {
        // Built from a custom layout with the application context; the duration is set twice, and
        // the later short value is the one used.
        Context context = getApplicationContext();
        LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            //Inflate the Layout
            View layout = inflater.inflate(R.layout.toast_layout,null);
            Toast toast = new Toast(context);
            //Set toast duration
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            //Set toast location
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            //Set the text of the toast
            TextView tv = layout.findViewById(R.id.toast_text);
            tv.setText(text);
            toast.show();
        }

    }

    public void importBackupImage(String username, String localFilePath, String filename, long filesize){

        // localFilePath receives photosFolder(), so the path sent is the folder, a slash and the
        // file name; URLEncoder turns each slash into %2F and each space into a plus sign.
        System.out.println("Folder: "+localFilePath);
        try {
            JsonParser jParser = new JsonParser();

            // getting JSON string from URL
            String[] tags = new String[]{
                    "filename",
                    "user",
                    "filesize",
                    "localFilePath"
            };
            // tags and data pair up by index, so both arrays must keep the same order and length.
            String[] data = new String[]{
                    URLEncoder.encode(filename,"UTF-8"),
                    URLEncoder.encode(username,"UTF-8"),
                    URLEncoder.encode(String.valueOf(filesize),"UTF-8"),
                    URLEncoder.encode(localFilePath+"/"+filename,"UTF-8")
            };
            jParser.request(tags,data);
            // The server's reply is only printed; any exception from encoding or the request is
            // printed and dropped, so the caller never learns of a failure.
            String text = jParser.makeHttpRequest(IMPORT_BACKUP_IMAGE);
            System.out.println("Import Backup Image: "+text);
        }catch (Exception e){e.printStackTrace();}
    }
    public Bitmap RotatingArrow(){
        // create an offscreen bitmap and canvas to draw on
        int width = 160;
        int height = 160;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // draw an arc
        Paint paint = new Paint();
        // make the paint smooth edged, important for adding effects
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);        // we are only going to stroke
        paint.setStrokeWidth(18);                  // edge width of the stroke

        paint.setColor(Color.parseColor("#0C7EC0"));
        paint.setShadowLayer(7, 0, 0, Color.BLACK);
        // Angles run clockwise from three o'clock, so 270 starts at twelve o'clock and a
        // 135-degree sweep ends at 405, that is 45 degrees, lower right; false draws no lines to
        // the centre.
        canvas.drawArc(new RectF(24, 24, canvas.getWidth()-24, canvas.getHeight()-24), 270, 135, false, paint);
        return bitmap;
    }
}
