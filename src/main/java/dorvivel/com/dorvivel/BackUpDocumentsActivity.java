/*
 * Backs up .doc, .docx, .pdf and .txt files from the device's Download and Documents folders to an
 * S3-compatible bucket while a modal progress dialog is shown, then opens BackUpMainActivity with
 * a summary. onCreate reads the endpoint, keys, bucket and user from the "myPrefs" preferences and
 * counts the files still to send with getNumberOfFiles. It then starts an AsyncTask whose
 * background step calls uploadToS3 and then importBackUpDocument for each file to send, and a
 * thread that refreshes the dialog text twice a second. A file counts as new when
 * UploadedDocuments on external storage holds no empty marker file of the same name. Files that
 * have a marker are sent again when their last-modified time, formatted to the second, differs
 * from the one saved in the "dates" preferences. mProgress, documentPath and uploadFailed are
 * written by the background task and read on the main thread.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import org.acra.ACRA;

/**
 * Suppresses the lint check that flags the anonymous AsyncTask and Thread in onCreate, which keep
 * a reference to this activity while they run. Working state lives in fields rather than locals
 * because the background task, the refresh thread and the UI callbacks all read the same values.
 */
@SuppressLint("StaticFieldLeak")
public class BackUpDocumentsActivity extends Activity {
    /**
     * Both are found in the dialog built by onPreExecute; the refresh thread writes to them every
     * 500 ms until it is interrupted.
     */
    TextView progressBarText, message;
    /**
     * The dialog refresh thread; started at the end of onCreate and interrupted in onDestroy.
     */
    Thread thread;
    ProgressBar horizontal;

    /**
     * Replaced by each uploadToS3 call, which builds a new client, transfer helper and observer
     * for every file.
     */
    TransferObserver observer;
    TransferUtility transferUtility;
    AmazonS3Client s3;

    /**
     * Read once in onCreate from "myPrefs", with an empty default when a key is absent.
     */
    String endpoint, key, secret, bucketName;
    BasicAWSCredentials credentials;

    Dialog dialog;
    /**
     * Incremented once for each record whose saved time differs, on every record scan, so it grows
     * across scans within one run.
     */
    int count = 0;
    /**
     * Last-modified time of the most recent new file, in dd/MM/yyyy HH:mm:ss with the English
     * locale, as stored in its record.
     */
    String stringDateSaved;

    /**
     * Name of the preferences file with the per-file records. Download uses fileName<n> and
     * dateSaved<n> with the count filesNumber; Documents uses fileDocName<n> and dateDocSaved<n>
     * with the count filesDocNumber.
     */
    public static final String DATES = "dates";
    SharedPreferences settings;

    /**
     * numberOfFiles is the count of unmarked files from getNumberOfFiles and also the progress
     * bar's maximum. mProgress counts upload attempts, new and changed, and is what the bar and
     * the refresh text show.
     */
    int numberOfFiles, mProgress = 0;
    NotificationManager mNotifyManager;

    HttpURLConnection connection;

    /**
     * uploadedNumber1 goes up before each upload attempt; uploadedNumber2 is not changed in this
     * class, so uploadedSum equals uploadedNumber1 each time it is computed.
     */
    int i = 0, uploadedNumber1 = 0, uploadedNumber2 = 0, uploadedSum = 0;

    /**
     * Set to each matching file's name as it is reached; the refresh thread shows it in the dialog
     * message.
     */
    String documentPath = null;
    /**
     * False while a file with no marker is handled, true while a file that has a marker is
     * handled.
     */
    boolean changedOrNo = false;
    // Set when a document could not be stored.
    boolean uploadFailed = false;

    /**
     * Name and length of the file most recently passed to importBackUpDocument.
     */
    String fileName = null, user = null;
    String response = null;
    long fileSize = 0;
    URL url;
    File root = null;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";

    ImageView dialogBar;
    String username = null, password = null;

    /**
     * Address that importBackUpDocument sends each registration to.
     */
    public static String IMPORT_BACKUP_IMAGE = "https://cloud.backup.example/import_backup_file.php";
    String json = "";

    /**
     * Shows the wait toast, then lets the default Back handling end this screen; onDestroy then
     * stops the refresh thread.
     */
    @Override
    public void onBackPressed() {

        mytoast(getResources().getString(R.string.wait_message));

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotifyManager = (NotificationManager) this.getSystemService(BackUpMainActivity.NOTIFICATION_SERVICE);

        // Wraps the previous process-wide handler: an uncaught exception on any thread first
        // clears all of this app's notifications, then goes to the saved handler as before.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {

            mNotifyManager.cancelAll();

            defaultHandler.uncaughtException(thread, e);
        });

        setContentView(R.layout.retrieve_documents);

        // Every S3 and user value below defaults to an empty string when it is not set.
        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        endpoint = settings.getString("s3_endpoint", "");
        key = settings.getString("s3_api_key", "");
        secret = settings.getString("s3_secret_key", "");
        bucketName = settings.getString("s3_bucket", "");
        username = settings.getString("username", "");
        password = settings.getString("password", "");

        // Holds the per-file records; it is final so that the anonymous AsyncTask can use it.
        final SharedPreferences preferences = getSharedPreferences(DATES, Context.MODE_PRIVATE);
        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // Counted on the main thread before the task starts, so the bar's maximum is fixed for the
        // whole run and includes unmarked files only.
        numberOfFiles = getNumberOfFiles();

        // Status and navigation bar colours can be set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker;
        // execute() starts it before the refresh thread below is created.
        new AsyncTask<Void, Integer, Void>() {
            @SuppressLint("SetTextI18n")
            @Override
            protected void onPreExecute() {
                dialog = new Dialog(BackUpDocumentsActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.layout_first_level_dialog);
                // Back and outside touches cannot close the dialog; onPostExecute dismisses it.
                dialog.setCancelable(false);

                TextView title = dialog.findViewById(R.id.first_dialog_title);
                title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                title.setText(getResources().getString(R.string.progress_dialog_title_please_wait));

                message = dialog.findViewById(R.id.first_dialog_message);
                message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                message.setText(getResources().getString(R.string.documents_uploading_message));

                progressBarText = dialog.findViewById(R.id.first_dialog_progress_bar_text);
                progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                horizontal = dialog.findViewById(R.id.first_dialog_horizontal_progress);
                horizontal.setVisibility(View.VISIBLE);
                // The bar's range is 0 to numberOfFiles, and mProgress restarts at 0 for this run.
                horizontal.setMax(numberOfFiles);
                mProgress = 0;
                horizontal.setProgress(mProgress);

                // Hide the cancel button
                Button cancel = dialog.findViewById(R.id.first_dialog_cancel);
                cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                cancel.setVisibility(View.INVISIBLE);
                cancel.setEnabled(false);


                Button ok = dialog.findViewById(R.id.first_dialog_okay);
                ok.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // The okay button is relabelled Cancel, but a click only shows the wait toast; the
                // task keeps running.
                ok.setText(getResources().getString(R.string.cancel));

                ok.setOnClickListener(v -> {
                    mytoast(getResources().getString(R.string.wait_message));
                });

                dialog.show();
            }

            // Scans Download, then Documents if it exists, and treats each matching name in one of
            // two ways. A file without a marker is uploaded, recorded and registered; a file with
            // a marker triggers a check of every saved record against every folder entry, and
            // files whose time changed are sent again. Exceptions are caught per entry, so the
            // loop goes on to the next name.
            @Override
            protected Void doInBackground(Void... voids) {
                // source path
                File folderSource = new File("/storage/emulated/0/Download/");

                // Names and File objects are paired by the index i, so the two listings must come
                // back in the same order.
                String allFilesName[] = folderSource.list();
                File allFiles[] = folderSource.listFiles();

                for (int i = 0; i < allFilesName.length; i++) {

                    // The suffix test is case-sensitive, so a file named "A.PDF" is skipped.
                    if (allFilesName[i].endsWith(".doc") ||
                            allFilesName[i].endsWith(".docx") ||
                            allFilesName[i].endsWith(".pdf") ||
                            allFilesName[i].endsWith(".txt")) {

                        try {

                            //destination path
                            File myDir = new File(Environment.getExternalStorageDirectory(), "UploadedDocuments");
                            // If mkdirs fails, createNewFile below throws, and the catch skips
                            // this entry.
                            if (!myDir.exists()) {
                                if (myDir.mkdirs()) {
                                    System.out.println(myDir + " folder created");
                                }
                            }

                            // The marker has the source file's name inside UploadedDocuments; its
                            // presence is what marks the file as sent.
                            File mFile = new File(myDir, allFiles[i].getName());

                            documentPath = allFiles[i].getName();

                            // No marker exists, so the file was never uploaded or its last upload
                            // failed and its marker was deleted.
                            if (!mFile.isFile()) {
                                changedOrNo = false;

                                uploadedNumber1++;

                                // The marker is created before the upload starts and removed
                                // again when the transfer fails, so the next run tries the file
                                // again.
                                if (mFile.createNewFile()) {
                                    System.out.println(mFile + " Created");
                                }

                                // Counted as one attempt whether or not the upload then succeeds.
                                mProgress++;
                                publishProgress(mProgress);

                                // Blocks this worker until the transfer reaches an end state.
                                if (!uploadToS3(allFiles[i].getAbsolutePath(), documentPath, allFiles[i])) {
                                    uploadFailed = true;
                                    if (mFile.delete()) {
                                        System.out.println(mFile + " deleted");
                                    }
                                    continue;
                                }

                                // Formatted to whole seconds, so a change within the same second
                                // as the saved time is not seen as a change.
                                Date lastModification = new Date(allFiles[i].lastModified());
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
                                stringDateSaved = dateFormat.format(lastModification);

                                SharedPreferences.Editor editor = preferences.edit();

                                // Records are numbered in the order they are made, for example
                                // "fileName3" and "dateSaved3", so a file added to or removed from
                                // the folder overwrites no other file's record.
                                int record = preferences.getInt("filesNumber", 0);
                                editor.putString("dateSaved" + record, stringDateSaved);
                                editor.putString("fileName" + record, allFiles[i].getName());
                                editor.putInt("filesNumber", record + 1);
                                // apply writes to disk in the background but updates the in-memory
                                // values at once, so the next getInt("filesNumber") in this loop
                                // already sees record + 1.
                                editor.apply();

                                fileName = allFiles[i].getName();
                                fileSize = allFiles[i].length();

                                // Registered under the folder username/Documents, the same prefix
                                // that uploadToS3 uses for the object key.
                                importBackUpDocument(username, username + "/Documents", fileName, allFiles[i].length());

                            } else {
                                // The marker exists. Both passes below run once for each marked
                                // file, and each pass checks all records against all folder
                                // entries; with 3 records and 10 entries that is 30 name
                                // comparisons per pass and 60 per marked file.
                                changedOrNo = true;

                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

                                int filesNumber = preferences.getInt("filesNumber", 0);

                                if (filesNumber != 0) {
                                    // First pass: counts into count the records whose file is
                                    // still in the folder and whose formatted time no longer
                                    // matches the saved one.
                                    for (int k = 0; k < filesNumber; k++) {
                                        for (int m = 0; m < allFilesName.length; m++) {

                                            String fileName = preferences.getString("fileName" + k, "");
                                            String dateSaved = preferences.getString("dateSaved" + k, "");

                                            if (fileName.equals(allFiles[m].getName())) {
                                                if (!dateSaved.equals(dateFormat.format(allFiles[m].lastModified()))) {

                                                    count++;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (filesNumber != 0) {
                                    // Second pass: sends each changed file again. After a success
                                    // the record's time is updated, so later passes in this run
                                    // skip the file; after a failure it still differs and is tried
                                    // again at the next pass.
                                    for (int k = 0; k < filesNumber; k++) {
                                        for (int m = 0; m < allFilesName.length; m++) {

                                            String fileName = preferences.getString("fileName" + k, "");
                                            String dateSaved = preferences.getString("dateSaved" + k, "");

                                            if (fileName.equals(allFiles[m].getName())) {
                                                if (!dateSaved.equals(dateFormat.format(allFiles[m].lastModified()))) {
                                                    mProgress++;
                                                    publishProgress(mProgress);

                                                    uploadedNumber1++;

                                                    // Logs the saved name and time next to the current
                                                    // ones through ACRA's logger.
                                                    ACRA.log.e("" + fileName + " " + dateSaved, " " + allFiles[m].getName() + " " + dateFormat.format(allFiles[m].lastModified()));

                                                    documentPath = allFiles[m].getName();

                                                    // A failed upload keeps the old date, so the
                                                    // next run tries the file again.
                                                    if (!uploadToS3(allFiles[m].getAbsolutePath(), documentPath, allFiles[m])) {
                                                        uploadFailed = true;
                                                        // continue moves on to the next folder entry m for
                                                        // the same record k.
                                                        continue;
                                                    }

                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    // Overwrites record k in place, so filesNumber stays
                                                    // the same.
                                                    editor.putString("dateSaved" + k, dateFormat.format(allFiles[m].lastModified()));
                                                    editor.apply();

                                                    // Qualified because the local fileName read from the
                                                    // record hides the field inside this loop.
                                                    BackUpDocumentsActivity.this.fileName = allFiles[m].getName();
                                                    fileSize = allFiles[m].length();

                                                    importBackUpDocument(username, username + "/Documents", BackUpDocumentsActivity.this.fileName, allFiles[m].length());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // source path
                File fileStorage = new File("/storage/emulated/0/Documents/");

                // Documents is scanned only when it exists; Download is listed without that check.
                if (fileStorage.exists()) {
                    final String allDocumentsName[] = fileStorage.list();
                    final File allDocuments[] = fileStorage.listFiles();

                    // Publishes the current count again before the Documents work starts.
                    publishProgress(mProgress);

                    for (int i = 0; i < allDocumentsName.length; i++) {

                        if (allDocumentsName[i].endsWith(".doc") ||
                                allDocumentsName[i].endsWith(".docx") ||
                                allDocumentsName[i].endsWith(".pdf") ||
                                allDocumentsName[i].endsWith(".txt")) {

                            try {

                                //destination path
                                File myDir = new File(Environment.getExternalStorageDirectory(), "UploadedDocuments");
                                if (!myDir.exists()) {
                                    if (myDir.mkdirs()) {
                                        System.out.println(myDir + " folder created");
                                    }
                                }

                                // Uses the same UploadedDocuments folder as the Download scan, so
                                // a marker is looked up by file name alone.
                                File mFile = new File(myDir, allDocuments[i].getName());

                                documentPath = allDocuments[i].getName();

                                if (!mFile.isFile()) {
                                    changedOrNo = false;

                                    if (mFile.createNewFile()) {
                                        System.out.println(mFile + " Created");
                                    }

                                    mProgress++;
                                    publishProgress(mProgress);

                                    uploadedNumber1++;
                                    
                                    // As for Download: no marker and no record for a failed upload.
                                    if (!uploadToS3(allDocuments[i].getAbsolutePath(), documentPath, allDocuments[i])) {
                                        uploadFailed = true;
                                        if (mFile.delete()) {
                                            System.out.println(mFile + " deleted");
                                        }
                                        continue;
                                    }

                                    Date lastModification = new Date(allDocuments[i].lastModified());
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

                                    stringDateSaved = dateFormat.format(lastModification);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Numbered in the order they are made, as for Download.
                                    int record = preferences.getInt("filesDocNumber", 0);
                                    editor.putString("dateDocSaved" + record, stringDateSaved);
                                    editor.putString("fileDocName" + record, allDocuments[i].getName());
                                    editor.putInt("filesDocNumber", record + 1);
                                    editor.apply();

                                    fileName = allDocuments[i].getName();
                                    fileSize = allDocuments[i].length();

                                    importBackUpDocument(username, username + "/Documents", fileName, allDocuments[i].length());
                                } else {
                                    changedOrNo = true;

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

                                    // Documents uses its own record keys, so a Download record
                                    // never matches here.
                                    int filesDocNumber = preferences.getInt("filesDocNumber", 0);

                                    if (filesDocNumber != 0) {
                                        for (int k = 0; k < filesDocNumber; k++) {
                                            for (int m = 0; m < allDocumentsName.length; m++) {

                                                String fileName = preferences.getString("fileDocName" + k, "");
                                                String dateSaved = preferences.getString("dateDocSaved" + k, "");

                                                if (fileName.equals(allDocuments[m].getName())) {
                                                    // Check if the date is different
                                                    if (!dateSaved.equals(dateFormat.format(allDocuments[m].lastModified()))) {

                                                        count++;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (filesDocNumber != 0) {
                                        for (int k = 0; k < filesDocNumber; k++) {
                                            for (int m = 0; m < allDocumentsName.length; m++) {

                                                String fileName = preferences.getString("fileDocName" + k, "");
                                                String dateSaved = preferences.getString("dateDocSaved" + k, "");

                                                if (fileName.equals(allDocuments[m].getName())) {
                                                    if (!dateSaved.equals(dateFormat.format(allDocuments[m].lastModified()))) {
                                                        mProgress++;
                                                        publishProgress(mProgress);

                                                        uploadedNumber1++;

                                                        documentPath = allDocuments[m].getName();

                                                        if (!uploadToS3(allDocuments[m].getAbsolutePath(), documentPath, allDocuments[m])) {
                                                            // continue moves on to the next entry m for the same
                                                            // record k.
                                                            uploadFailed = true;
                                                            continue;
                                                        }

                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        // Overwrites record k in place; filesDocNumber stays
                                                        // the same.
                                                        editor.putString("dateDocSaved" + k, dateFormat.format(allDocuments[m].lastModified()));
                                                        editor.apply();

                                                        BackUpDocumentsActivity.this.fileName = allDocuments[m].getName();
                                                        fileSize = allDocuments[m].length();

                                                        importBackUpDocument(username, username + "/Documents", BackUpDocumentsActivity.this.fileName, allDocuments[m].length());
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Recomputed after every Documents entry, whether it matched or not.
                        uploadedSum = uploadedNumber1 + uploadedNumber2;
                    }
                }

                // The task returns nothing; results reach onPostExecute only through the fields.
                return null;
            }

            // Runs on the main thread; progress[0] is the published mProgress, and ProgressBar
            // caps any value above numberOfFiles at that maximum.
            @Override
            protected void onProgressUpdate(Integer... progress) {

                horizontal.setProgress(progress[0]);

                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(Void dummyList) {

                horizontal.setVisibility(View.INVISIBLE);

                // Dismissed only if still showing, so a dialog that is already closed is left
                // alone.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Saves the time of this backup run in "myPrefs", unless a document failed; h:mm
                // is a 12-hour time with no AM/PM marker.
                if (!uploadFailed) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("dateDocuments", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
                    editor.apply();
                }

                // The summary screen gets either an "error" extra or an "action" extra, never
                // both.
                Intent backUpMainActivity = new Intent(BackUpDocumentsActivity.this, BackUpMainActivity.class);

                // The message counts only files that had no marker at start, so changed files that
                // were uploaded again do not appear in it; a failed document is said as an error.
                if (uploadFailed)
                    backUpMainActivity.putExtra("error", getResources().getString(R.string.something_went_wrong_error));
                else if (numberOfFiles == 0)
                    backUpMainActivity.putExtra("action", "Documents have already been updated");
                else
                    backUpMainActivity.putExtra("action", numberOfFiles + " Documents have been backed up");

                // Passes the icon resource id as an int extra.
                backUpMainActivity.putExtra("icon", R.drawable.new_documents_icon);

                // Finishing removes this screen, so Back from the summary does not come back to
                // it.
                finish();

                startActivity(backUpMainActivity);

                // The transition animations apply to the activity start that was just requested.
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
            }
        }.execute();

        // Refreshes the counter and message from the shared fields every 500 ms. runOnUiThread is
        // needed because views may only be changed on the main thread.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Ends when interrupt() arrives: during sleep it raises InterruptedException,
                    // otherwise isInterrupted ends the loop at the next check.
                    while (!isInterrupted()) {
                        runOnUiThread(() -> {

                            // Fills the two arguments of delimiter_with_percent with mProgress and
                            // numberOfFiles, for example 3 and 7.
                            progressBarText.setText(String.format(getResources().getString(R.string.delimiter_with_percent),
                                    String.valueOf(mProgress),
                                    String.valueOf(numberOfFiles)));

                            message.setText(String.format(getResources().getString(R.string.photo_is_uploading_label),
                                    documentPath));
                        });

                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * The refresh thread posts to this screen's views: it ends with the screen, when the backup
     * has finished or Back has closed it.
     */
    @Override
    protected void onDestroy() {
        // Without this, the loop would keep posting to the views of a finished screen.
        thread.interrupt();
        super.onDestroy();
    }

    /**
     * Counts names with one of the four suffixes and no marker in UploadedDocuments, in Download
     * and, when it exists, Documents. For example, Download with a.pdf (marked), b.txt and c.jpg,
     * plus Documents with d.doc, gives 1 + 1 = 2.
     */
    public int getNumberOfFiles() {
        File folderSource = new File("/storage/emulated/0/Download/");

        int numberOfFilesDownload = 0, numberOfFilesDocuments = 0;

        String allFilesName[] = folderSource.list();
        for (String anAllFilesName : allFilesName) {
            if (anAllFilesName.endsWith(".doc") ||
                    anAllFilesName.endsWith(".docx") ||
                    anAllFilesName.endsWith(".pdf") ||
                    anAllFilesName.endsWith(".txt")) {

                File myDir = new File(Environment.getExternalStorageDirectory(), "UploadedDocuments");

                File mFile = new File(myDir, anAllFilesName);

                if (!mFile.isFile()) {
                    numberOfFilesDownload++;
                }
            }
        }

        // source path
        File fileStorage = new File("/storage/emulated/0/Documents/");

        if (fileStorage.exists()) {
            String allDocumentsName[] = fileStorage.list();

            for (String anAllDocumentsName : allDocumentsName) {
                if (anAllDocumentsName.endsWith(".doc") ||
                        anAllDocumentsName.endsWith(".docx") ||
                        anAllDocumentsName.endsWith(".pdf") ||
                        anAllDocumentsName.endsWith(".txt")) {

                    File myDir = new File(Environment.getExternalStorageDirectory(), "UploadedDocuments");

                    File mFile = new File(myDir, anAllDocumentsName);

                    if (!mFile.isFile()) {
                        numberOfFilesDocuments++;
                    }
                }
            }
        }

        // Stores the total in the numberOfFiles field as well as returning it.
        return numberOfFiles = numberOfFilesDownload + numberOfFilesDocuments;
    }

    /**
     * Returns the count of all entries in Download, of any type, as soon as one name has a
     * matching suffix, and 0 when none does; for example, 5 entries with one .pdf give 5.
     */
    public int getNumberOfDownloads() {
        File folderSource = new File("/storage/emulated/0/Download/");

        int numberOfFiles = 0;

        String allFilesName[] = folderSource.list();
        for (String anAllFilesName : allFilesName) {
            if (anAllFilesName.endsWith(".doc") ||
                    anAllFilesName.endsWith(".docx") ||
                    anAllFilesName.endsWith(".pdf") ||
                    anAllFilesName.endsWith(".txt")) {

                numberOfFiles = allFilesName.length;
            }
        }

        return numberOfFiles;
    }

    /**
     * Returns the count of all entries in Documents, whatever their suffix, when the folder
     * exists, and 0 when it does not; the suffix test only prints a line.
     */
    public int getNumberOfDocuments() {
        File folderSource = new File("/storage/emulated/0/Documents/");

        int numberOfFiles = 0;

        if (folderSource.exists()) {
            String allFilesName[] = folderSource.list();
            for (String anAllFilesName : allFilesName) {
                if (anAllFilesName.endsWith(".doc") ||
                        anAllFilesName.endsWith(".docx") ||
                        anAllFilesName.endsWith(".pdf") ||
                        anAllFilesName.endsWith(".txt")) {

                    System.out.println("Documents Files");
                }
            }
            numberOfFiles = allFilesName.length;
        }

        return numberOfFiles;
    }

    /**
     * Copies src to dst in 1 KB chunks: a 2500-byte file takes reads of 1024, 1024 and 452 bytes,
     * and then read returns -1. The nested finally blocks close the output and then the input even
     * if a read or write throws, and the IOException still reaches the caller.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Uploads the file and waits for the transfer's end; true once it has completed, false when
     * it failed or stopped, or the client or the upload could not be started.
     */
    public boolean uploadToS3(String filepath, String type, File file) {
        // filepath and type are only logged; the upload reads the File object itself.
        System.out.println("Upload to S3: \nFilepath:" + filepath + "\nType:" + type);

        try {

            // Builds a fresh client for each call, using HTTPS, path-style addressing (the bucket
            // goes in the path, not the host name) and the endpoint from settings.
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setProtocol(Protocol.HTTPS);
            s3 = new AmazonS3Client(new BasicAWSCredentials(key, secret), clientConfiguration);
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            s3.setEndpoint(endpoint);
            transferUtility = new TransferUtility(s3, getApplicationContext());
            observer = transferUtility.upload(bucketName, username + "/Documents/" + file.getName(), file);
            // The listener only logs; the loop below reads the state itself rather than waiting
            // for onStateChanged.
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {}

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // For example, 512 of 2048 bytes gives 25.0.
                    float percentage = ((float) bytesCurrent / bytesTotal * 100);
                    ACRA.log.d("percentage", "" + percentage);
                }

                @Override
                public void onError(int id, Exception ex) {
                    ACRA.log.v("\nUpload File: " + id + ": " + ex, "Upload File: " + id + ": " + ex);
                }
            });

            // Waits, a tenth of a second at a time, until the transfer has completed, failed or
            // stopped (cancelled, paused or waiting for the network), as nothing here resumes it.
            while (!EnumSet.of(TransferState.COMPLETED, TransferState.FAILED, TransferState.CANCELED,
                    TransferState.PAUSED, TransferState.WAITING_FOR_NETWORK).contains(observer.getState())) {
                Thread.sleep(100);
                // refresh updates the observer from the stored transfer record before the next
                // state check.
                observer.refresh();
            }
            // Only COMPLETED counts as success; the other four end states return false.
            return TransferState.COMPLETED.equals(observer.getState());
        } catch (Exception ace) {
            // Covers client setup, the upload call and an interrupted sleep; each of them returns
            // false.
            ACRA.log.v(String.valueOf(ace), String.valueOf(ace));
        }
        return false;
    }

    /* Register the backed up document with the server */
    public void importBackUpDocument(String user, String folder, String filename, long size) {
        // Sends the file's name, user, size and folder/name path as URL-encoded values through
        // JsonParser to IMPORT_BACKUP_IMAGE. The reply is only printed, and any exception is
        // printed and dropped, so a failed registration does not set uploadFailed.
        System.out.println("Folder: " + folder);
        try {
            JsonParser jParser = new JsonParser();
            // URLEncoder turns "/" into %2F and a space into "+": folder u1/Documents and file my
            // cv.pdf give the localFilePath u1%2FDocuments%2Fmy+cv.pdf, and size 2048 gives 2048.
            jParser.request(new String[]{"filename", "user", "filesize", "localFilePath"},
                    new String[]{URLEncoder.encode(filename, "UTF-8"),
                            URLEncoder.encode(user, "UTF-8"),
                            URLEncoder.encode(String.valueOf(size), "UTF-8"),
                            URLEncoder.encode(folder + "/" + filename, "UTF-8")});

            // This json is a local that hides the field of the same name.
            String json = jParser.makeHttpRequest(IMPORT_BACKUP_IMAGE);

            System.out.println("Import Backup Document: " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    void mytoast(String msg) {
        Context context = getApplicationContext();
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            // Inflated with no parent because a Toast's view has none.
            View layout = mInflater.inflate(R.layout.toast_layout, null);
            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            TextView text = layout.findViewById(R.id.toast_text);
            text.setText(msg);
            toast.show();
        }
    }

    /**
     * Draws a 135° arc on a new bitmap the size of dialogBar. The arc starts at 270° (12 o'clock,
     * with angles growing clockwise) and ends at 45°, below the 3 o'clock point. dialogBar must
     * already be laid out, because createBitmap rejects a zero width or height.
     */
    public Bitmap RotatingArrow() {

        Bitmap temporaryDialogBar = Bitmap.createBitmap(dialogBar.getWidth(),
                dialogBar.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas arcCanvas = new Canvas(temporaryDialogBar);

        Paint arcColorPaint = new Paint();
        arcColorPaint.setAntiAlias(true);

        arcColorPaint.setStyle(Paint.Style.STROKE);

        arcColorPaint.setStrokeWidth(18);

        arcColorPaint.setColor(Color.parseColor("#0C7EC0")); // blue

        arcColorPaint.setShadowLayer(7, 0, 0, Color.BLACK);

        // The 24 px inset keeps the stroke and its shadow inside the bitmap: half of the 18 px
        // stroke is 9, plus 7 for the shadow radius makes 16, which is under 24.
        arcCanvas.drawArc(
                new RectF(
                        24, 24,
                        arcCanvas.getWidth() - 24,
                        arcCanvas.getHeight() - 24),
                270,
                135,
                false,
                arcColorPaint);

        return temporaryDialogBar;
    }
}
