/*
 * Backs up document files from a folder tree to a storage bucket and registers each one with a
 * server. onCreate reads the storage settings and a folder path, collects the matching files that
 * the local backup_files table does not yet list, and starts the upload task. The task shows a
 * progress dialog that cannot be cancelled, and works through the files in order: it records each
 * one through existsIn, uploads it, polls until the upload ends, and then registers it through
 * importBackupImage. When a file fails, its row is deleted and a failure flag is set. At the end
 * the task saves the backup date only if nothing failed, then hands a result message to
 * BackUpMainActivity.
 */
package dorvivel.com.dorvivel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class AesUploadDocumentsActivity : AppCompatActivity() {
    /**
     * Opened in onCreate. Both existsIn and exists look up its backup_files table, using the file
     * name together with its size in bytes as the key.
     */
    private lateinit var sqliteDB: SQLiteDatabase

    lateinit var dialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Starts at 0, which is the bar's first position. doInBackground increments it once for each
     * file it starts to upload, before publishing it.
     */
    var mProgress: Int = 0
    /**
     * This is the size of filesArray after filtering, so it counts only files not yet recorded. It
     * is the bar's maximum and the count used in the final message.
     */
    private var numberOfFiles: Int = 0

    /**
     * Each of these is read from myPrefs in onCreate and defaults to an empty string. The storage
     * settings are passed unchanged to AesEncryptUploader.
     */
    private var endpoint: String = ""
    private var key: String = ""
    private var secret: String = ""
    private var bucketName: String = ""
    private var username: String = ""
    private var password: String = ""
    /**
     * Joined with username to make the string that is passed first to the AesEncryption
     * constructor and to every encode and upload call in doInBackground.
     */
    var cloudUserId: String = ""

    /**
     * Set once in onCreate, before uploadDocuments runs. After that the background loop only reads
     * it.
     */
    private lateinit var filesArray: ArrayList<File>
    /**
     * The page that importBackupImage sends each file's record to; the method with the same name
     * reads this field.
     */
    private var importBackupImage = "https://backup.example/import_backup_file.php"

    /**
     * These views are assigned in onPreExecute. AsyncTask runs onPreExecute before
     * onProgressUpdate and onPostExecute, and those two use the views.
     */
    lateinit var horizontal: ProgressBar
    lateinit var extensionUploading: ImageView
    lateinit var progressBarText: TextView

    lateinit var message: TextView

    override fun onCreate(savedInstaceState: Bundle?) {
        super.onCreate(savedInstaceState)
        setContentView(R.layout.retrieve_documents)

        // Replaces the default handler for every thread in the process, including the task's
        // worker thread below.
        Thread.setDefaultUncaughtExceptionHandler(UnCaughtException(this, BackUpMainActivity::class.java, resources.getString(R.string.exception_documents)))

        // statusBarColor and navigationBarColor only take effect when the window draws the system
        // bar backgrounds and the translucent status flag is off.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        window.statusBarColor = ContextCompat.getColor(this, R.color.Black)

        window.navigationBarColor = ContextCompat.getColor(this, R.color.Black)

        // The table is created if it is missing, so the very first run can query it. It has no
        // key, so it avoids duplicates only through existsIn's check-then-insert.
        sqliteDB = openOrCreateDatabase("files", Context.MODE_PRIVATE, null)
        sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS backup_files(originalFilename TEXT, extension TEXT, fileSize INTEGER, localFilePath TEXT, uploadedDate TEXT)")

        sharedPreferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE)

        endpoint = sharedPreferences.getString("s3_endpoint", "")?:""

        key = sharedPreferences.getString("s3_api_key", "")?:""
        secret = sharedPreferences.getString("s3_secret_key", "")?:""

        bucketName = sharedPreferences.getString("s3_bucket", "")?:""
        username = sharedPreferences.getString("username", "")?:""
        password = sharedPreferences.getString("password", "")?:""

        cloudUserId = sharedPreferences.getString("cloud_user_id", "")?:""



        // The default folder is the root of external storage. A folder_path extra replaces it, and
        // when extras exist but lack that key, the root is used again.
        var folderPath = Environment.getExternalStorageDirectory().absolutePath
        val intent = getIntent()

        val extras = intent.extras

        if (extras != null) {
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            folderPath = extras.getString("folder_path", externalStorageDirectory.absolutePath)
        }


        // Get Numbers of Files for the progress bar stats.
        val selectedFiles = File(folderPath)
        // Files that are already recorded are filtered out here, so a second run over an unchanged
        // folder finds zero files.
        filesArray = getNumberOfDocuments(selectedFiles)
        numberOfFiles = filesArray.size

        uploadDocuments()

    }

    /**
     * The anonymous task keeps the activity as its outer instance until onPostExecute finishes it.
     */
    @SuppressLint("StaticFieldLeak")
    private fun uploadDocuments() {


        // Each progress update carries three strings: the running count, the file name, and the
        // extension.
        object : AsyncTask<Void, String, Void>() {

            lateinit var dialogCancel: Button
            lateinit var dialogCommit: Button
            // Set when a document did not reach the bucket or the server.
            var failed = false

            override fun onPreExecute() {

                // Stored in the activity's field, so onPostExecute dismisses this same dialog.
                dialog = Dialog(this@AesUploadDocumentsActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                if (dialog.window != null) {
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                }

                dialog.setContentView(R.layout.layout_first_level_dialog)
                dialog.setCancelable(false)

                // Setting up title for dialog.
                dialog.findViewById<TextView>(R.id.first_dialog_title).apply {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    text = resources.getString(R.string.progress_dialog_title_please_wait)
                }

                message = dialog.findViewById<TextView>(R.id.first_dialog_message)
                        .apply {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            text = resources.getString(R.string.documents_uploading_message)
                        }


                // Shows the icon for the current file's extension, which onProgressUpdate picks.
                extensionUploading = dialog.findViewById<ImageView>(R.id.first_dialog_progress_bar)
                        .apply {
                            visibility = View.VISIBLE
                        }

                progressBarText = dialog.findViewById<TextView>(R.id.first_dialog_progress_bar_text)
                        .apply {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        }


                horizontal = dialog.findViewById<ProgressBar>(R.id.first_dialog_horizontal_progress)
                        .apply {
                            visibility = View.VISIBLE
                            // For example, with 4 files the bar advances a quarter at a time as
                            // mProgress goes from 1 to 4.
                            max = numberOfFiles
                            progress = mProgress
                        }


                // setCancelable(false) blocks the back key, and with both buttons hidden and
                // disabled, the user has no way to close the dialog while files upload.
                dialogCancel = dialog.findViewById<Button>(R.id.first_dialog_cancel)
                        .apply {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            isEnabled = false
                            visibility = View.INVISIBLE
                        }



                dialogCommit = dialog.findViewById<Button>(R.id.first_dialog_okay)
                        .apply {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            text = resources.getString(R.string.cancel)
                        }

                dialogCommit.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        mytoast(resources.getString(R.string.wait_message))
                    }
                })

                dialogCommit.isEnabled = false
                dialogCommit.visibility = View.INVISIBLE
                dialog.show()


            }

            override fun doInBackground(vararg args: Void): Void? {


                // Built once per run. The same instance produces the folder prefix for every file.
                var aesEncryption: AesEncryption = AesEncryption("AES", cloudUserId + username)

                var awsUploader: AesEncryptUploader = AesEncryptUploader(this@AesUploadDocumentsActivity,
                                                            endpoint, key, secret, bucketName, "AES",cloudUserId, username)

                // Set before the first uploadFile call so that every file goes to the same region.
                awsUploader.setRegion("us-east-1")

                val filePaths = filesArray

                for (i in filePaths.indices) {

                    try {
                        // Carries the same five columns as backup_files, so existsIn can insert it
                        // without changing it.
                        val jsonObject = JSONObject()

                        jsonObject.put("originalFilename", filePaths[i].name)
                        jsonObject.put("extension", filePaths[i].extension)
                        jsonObject.put("fileSize", filePaths[i].length())

                        // This prefix is recomputed in the same way for the upload and for the
                        // registration. All three must agree so that the stored path, the bucket
                        // key and the registered path match.
                        val encryptedUsername = aesEncryption.encodeAesString(cloudUserId + username, username)

                        jsonObject.put("localFilePath", encryptedUsername + "/" +aesEncryption.DOCUMENTS + "/" + awsUploader.getEncryptedFileName(cloudUserId + username, filePaths[i].name))

                        jsonObject.put("uploadedDate", DateFormat.format("yyyy-MM-dd h:mm:ss", System.currentTimeMillis()).toString())

                        println(jsonObject)

                        // existsIn both checks and records: when no row matches it inserts one and
                        // returns false, so the row is written before the upload below runs; a file
                        // whose upload or registration fails loses that row again below, so the
                        // next run uploads it again.
                        if (!existsIn(jsonObject)) {

                            // Incremented before the upload starts, so the first file shows as 1
                            // of N while it is still transferring.
                            mProgress++

                            publishProgress(mProgress.toString(), filePaths[i].name, filePaths[i].extension);

                            awsUploader.uploadFile(cloudUserId + username, aesEncryption.encodeAesString(cloudUserId + username, username) + "/" + aesEncryption.DOCUMENTS, filePaths[i].name, filePaths[i])

                            // The upload runs on in the background: its end is awaited here.
                            while (!awsUploader.getState() && !awsUploader.errorOccured()) {
                                // There is no time limit: the loop only ends once the uploader
                                // reports that it is done or that an error occurred.
                                Thread.sleep(100)
                            }

                            // Because || short-circuits, registration is attempted only after an
                            // upload with no error.
                            if (awsUploader.errorOccured() || !importBackupImage(username, filePaths[i].name, aesEncryption.encodeAesString(cloudUserId + username, username) + "/" + aesEncryption.DOCUMENTS,
                                    awsUploader.getEncryptedFileName(cloudUserId + username, filePaths[i].name), filePaths[i].length())) {
                                failed = true
                                // Deletes by the same name and size key that existsIn inserted, so
                                // the next run lists and uploads this file again.
                                sqliteDB.execSQL("DELETE FROM backup_files WHERE originalFilename=? AND fileSize=?",
                                        arrayOf<Any>(filePaths[i].name, filePaths[i].length()))
                            }

                        }

                    } catch (e: JSONException) {
                        // Only JSONException is caught here. It skips this file, and the loop goes
                        // on to the next one.
                        e.printStackTrace()
                    }
                }

                return null
            }

            override fun onProgressUpdate(vararg values: String) {

                try {
                    // values[0] is mProgress as text. A value that cannot be parsed leaves the bar
                    // where it was, while the text below is still updated.
                    horizontal.progress = Integer.parseInt(values[0])
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Fills the string format with the current count and the total, for example 3 and
                // 10.
                progressBarText.text = String.format(resources.getString(R.string.delimiter_with_percent), values[0], numberOfFiles.toString())

                message.text = String.format(resources.getString(R.string.uploading_percentage_label), values[1])

                // Looks for a drawable named exactly after the extension, for example "pdf".
                // getIdentifier returns 0 when there is none, and the fallback icon is used then.
                val resId = resources.getIdentifier(values[2], "drawable", packageName)

                if (resId != 0) {
                    extensionUploading.setImageResource(resId)
                } else {
                    extensionUploading.setImageResource(R.drawable.unknown_file_icon)
                }

                super.onProgressUpdate(*values)
            }

            override fun onPostExecute(args: Void?) {

                horizontal.visibility = View.INVISIBLE

                // Dismissed only if it is still showing, so the dismiss call never targets a
                // closed dialog.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }

                // A failed document keeps the last backup's date.
                if (!failed) {
                    val edit = sharedPreferences.edit()

                    // Saved under dateDocuments in the form dd-MM-yyyy h:mm. apply() writes it to
                    // disk without blocking this thread.
                    edit.putString("dateDocuments", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString())

                    edit.apply()
                }

                val intent = Intent(this@AesUploadDocumentsActivity, BackUpMainActivity::class.java)

                // numberOfFiles excludes files already recorded, so zero means nothing new was
                // found; a failed document is said as an error instead.
                if (failed) {
                    // failed is checked first, so a run that uploaded some files but lost one
                    // reports an error rather than a count.
                    intent.putExtra("error", resources.getString(R.string.something_went_wrong_error))
                } else if (numberOfFiles == 0) {
                    intent.putExtra("action", "Documents have already been updated")
                }
                else {
                    intent.putExtra("action", numberOfFiles.toString() + " Documents have been backed up")
                }

                intent.putExtra("icon", R.drawable.new_documents_icon)

                // Finishing first takes this screen off the back stack, so going back from
                // BackUpMainActivity does not return here.
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left)

            }
        }.execute()

    }


    /**
     * Checks for a row and inserts one if it is missing, in one call. For example, the first call
     * for report.pdf of 2048 bytes finds no row, inserts it, and returns false; a second call
     * finds the row and returns true. If any step throws, it returns false, and a failure before
     * the insert leaves no row behind.
     */
    fun existsIn(jsonObject: JSONObject): Boolean {

        try {
            var sizedb: Int
            // The size is put into the SQL as the number from getLong, while the name is bound as
            // a parameter.
            var c = sqliteDB.rawQuery("SELECT * FROM backup_files WHERE originalFilename=? AND fileSize=" + jsonObject.getLong("fileSize"),
                    arrayOf(jsonObject.getString("originalFilename")))

            sizedb = c.count

            if (sizedb == 0) {
                c.close()
                sqliteDB.execSQL("INSERT INTO backup_files(originalFilename,extension,fileSize,localFilePath,uploadedDate) VALUES(?,?,?,?,?)",
                        arrayOf<Any>(jsonObject.getString("originalFilename"),
                                jsonObject.getString("extension"),
                                jsonObject.getLong("fileSize").toString(),
                                jsonObject.getString("localFilePath"),
                                jsonObject.getString("uploadedDate")))
                return false
            } else if (sizedb > 0) {
                c.close()
                return true
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A count is never negative, so this line is reached only after an exception.
        return false
    }


    /**
     * Walks the tree depth first, keeping files with the listed extensions that are not already
     * recorded. The extension test is case sensitive, so "REPORT.PDF" is skipped. listFiles()
     * returns null for an unreadable path or a non-directory, which adds nothing.
     */
    private fun getNumberOfDocuments(parentDir: File): ArrayList<File> {
        val inFiles = ArrayList<File>()
        val files = parentDir.listFiles() ?: return inFiles
        for (file in files) {
            if (file.isDirectory) {
                inFiles.addAll(getNumberOfDocuments(file))
            } else {

                    // Check if any file extension equals those provided in the if statement below.
                    if (file.name.endsWith(".doc") || file.name.endsWith(".docx") || file.name.endsWith(".pdf")
                            || file.name.endsWith(".txt") || file.name.endsWith(".xls") || file.name.endsWith(".xlsx")) {

                        // One query per matching file, using the same name and length key that
                        // existsIn writes.
                        if (!exists(file.name, file.length())) {
                            inFiles.add(file)
                        }

                    }


            }
        }
        return inFiles
    }


    /**
     * A read-only version of existsIn's check. A query error gives false, so such a file is
     * treated as new.
     */
    fun exists(filename: String, fileSize: Long): Boolean {


        try {
            var sizedb: Int
            var c = sqliteDB.rawQuery("SELECT * FROM backup_files WHERE originalFilename=? AND fileSize=" + fileSize, arrayOf(filename))

            sizedb = c.count

            if (sizedb == 0) {
                c.close()
                return false
            } else if (sizedb > 0) {
                c.close()
                return true
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }


        return false
    }


    /**
     * Returns false when the server could not be reached (JsonParser's answer then starts with
     * "Exception"); the caller then drops the file's row, so the next run tries it again.
     */
    fun importBackupImage(username: String, originalFileName: String, folder: String, fileName: String, size: Long): Boolean {


        System.out.println("Folder: " + folder)
        try {

            var jsonParser: JsonParser

            // params and arg are parallel arrays: each name pairs with the value at the same
            // index, so their order must stay the same.
            var params = arrayOf("filename", "originalFilename", "user", "filesize", "localFilePath")

            // Every value is URL-encoded as UTF-8 before it is handed to JsonParser.
            var arg = arrayOf(URLEncoder.encode(fileName, "UTF-8"),
                    URLEncoder.encode(originalFileName, "UTF-8"),
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(size.toString(), "UTF-8"),
                    URLEncoder.encode(folder + "/" + fileName, "UTF-8")
            )

            jsonParser = JsonParser()
            jsonParser.request(params, arg)

            val jsonResponse = jsonParser.makeHttpRequest(importBackupImage)

            System.out.println("Import Backup Image: " + jsonResponse)

            return !jsonResponse.startsWith("Exception")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only when an exception was thrown, for example by the encoding or by the
        // request.
        return false
    }
    @SuppressLint("InflateParams")
    internal fun mytoast(content: String) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.toast_layout, null)
        val toast = Toast(applicationContext).apply {
            duration = Toast.LENGTH_LONG
            view = layout
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
            duration = Toast.LENGTH_SHORT
        }

        layout.findViewById<TextView>(R.id.toast_text).text = content

        toast.show()
    }
}
