/*
 * Finds files that were backed up but are no longer on the device, then removes them from cloud
 * storage. It gathers the names of image files in every folder MediaStore reports, plus document
 * names found recursively under external storage, and removes those from the names stored in the
 * local backup_files table. A background task asks the server which files are terminated for the
 * username and posts the missing names as a multipart form. When the task finishes, each name from
 * the first response is deleted from the S3 bucket and through the server. The fields json,
 * terminated, terminatedFiles and globalId carry results from doInBackground to onPostExecute and
 * the delete helpers.
 */
package dorvivel.com.dorvivel

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeSet
import org.json.JSONObject

/**
 * Building an instance starts the whole scan and the network calls at once, because the init block
 * calls terminateAccount.
 */
class TerminateClass(private val context: Context, private val username: String) {

    lateinit var s3: AmazonS3Client
    lateinit var url: URL
    var credentials: BasicAWSCredentials? = null
    var transferUtility: TransferUtility? = null
    private var prefsName = "myPrefs"
    var observer: TransferObserver? = null
    var lineEnd = "\r\n"
    var twoHyphens = "--"
    var boundary = "*****"
    var json = ""
    var terminated = ""
    var terminatedFiles = 0
    var globalId = 0
    var folder = "Photos"
    /**
     * Property initializers run in declaration order, so this is set before the init block below
     * reads the S3 settings from it.
     */
    val preferences: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    var endpoint: String? = null
    var key: String? = null
    var secret: String? = null
    var bucketName: String? = null
    private lateinit var position: ArrayList<String>
    private lateinit var galleryFiles: ArrayList<String>

    /**
     * This must stay below every property declaration, because terminateAccount reads preferences,
     * username and the multipart fields during construction.
     */
    init {
        endpoint = preferences.getString("s3_endpoint", "")
        key = preferences.getString("s3_api_key", "")
        secret = preferences.getString("s3_secret_key", "")
        bucketName = preferences.getString("s3_bucket", "")

        folder = "Photos"
        terminateAccount()
    }

    @SuppressLint("StaticFieldLeak")
    private fun terminateAccount() {
        galleryFiles = ArrayList()
        position = ArrayList()

        val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val imagesProjection = arrayOf(MediaStore.Images.Media.DATA)
        var imagesCursor: Cursor? = null
        val folders = TreeSet<String>()
        var pathOfAllImages = arrayOf<String>()
        // Only the file path column is queried, and only to learn which folders hold images.
        imagesUri?.let {
            imagesCursor = context.contentResolver.query(imagesUri, imagesProjection, null, null, null)
        }

        if (imagesCursor != null && imagesCursor!!.moveToFirst()) {
            do {
                val path = imagesCursor!!.getString(0)
                // For a path "/sdcard/DCIM/a.jpg", the folder is "/sdcard/DCIM". The TreeSet drops
                // repeats, so each folder is listed once.
                val index = path.lastIndexOf("/")
                val folder = path.substring(0, index)
                try {
                    folders.add(folder)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } while (imagesCursor!!.moveToNext())
            if (imagesCursor!!.count > 0)
                imagesCursor!!.close()
            // This array has exactly the TreeSet's size. If the cursor is null or empty, both stay
            // empty and the loop below does nothing.
            pathOfAllImages = folders.toTypedArray()
        }


        for (i in folders.indices) {
            val path = pathOfAllImages[i]
            val directory = File(path)
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    try {
                        // The match uses contains, so a name like "a.jpg.tmp" also counts. Only
                        // bare names are kept, so equal names in different folders collapse to one
                        // match.
                        if (file.name.contains(".jpg") || file.name.contains(".JPG") || file.name.contains(".jpeg")
                                || file.name.contains(".JPEG") || file.name.contains(".png") || file.name.contains(".PNG")
                                || file.name.contains(".gif") || file.name.contains(".GIF") || file.name.contains(".bmp")
                                || file.name.contains(".BMP")) {
                            galleryFiles.add(file.name)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        val public = Environment.getExternalStorageDirectory()
        val parentDirectory = public.absolutePath
        // Document names from all of external storage are added, so backed-up documents still
        // present are not treated as missing.
        galleryFiles.addAll(getNumberOfDocuments(File(parentDirectory)))

        // Every originalFilename recorded as backed up, including repeats. removeAll then drops
        // every copy of any name found on the device.
        position = getBackupPhotos()
        println("Images exist: $position")

        // Keep only backed-up files that are no longer on the device
        position.removeAll(galleryFiles)
        println("Images that don'e exist: $position")

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                try {
                    val jsonParser = JsonParser()
                    jsonParser.request(arrayOf("username"), arrayOf(username))
                    // The reply must be a JSON object with "terminated", "files" and "id". A
                    // missing key throws a JSONException, and the catch below then skips the
                    // second request.
                    json = jsonParser.makeHttpRequest("https://cloud.example/backup_date_delete.php")
                    println("Backup Date Delete: $json")
                    val jobj = JSONObject(json)
                    terminated = jobj.getString("terminated")
                    terminatedFiles = jobj.getInt("files")
                    globalId = jobj.getInt("id")

                    url = URL("https://cloud.example/backup_terminate_file.php")
                    val sh = url.openConnection() as HttpURLConnection
                    sh.doInput = true
                    sh.doOutput = true
                    sh.useCaches = false
                    sh.connectTimeout = 1000 * (60)
                    sh.readTimeout = 1000 * (60)
                    sh.requestMethod = "POST"
                    sh.setRequestProperty("Connection", "Keep-Alive")
                    // The form holds a "size" part, a "username" part, then one part for each
                    // missing name.
                    sh.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
                    val dos = DataOutputStream(sh.outputStream)
                    dos.writeBytes(twoHyphens + boundary + lineEnd)
                    dos.writeBytes("Content-Disposition: form-data; name=\"size\"$lineEnd")
                    dos.writeBytes(lineEnd)
                    // The username and the names go out as UTF-8 (write), since writeBytes keeps
                    // only the low byte of each char.
                    dos.writeBytes(position.size.toString())
                    dos.writeBytes(lineEnd)
                    dos.writeBytes(twoHyphens + boundary + lineEnd)
                    dos.writeBytes("Content-Disposition: form-data; name=\"username\"$lineEnd")
                    dos.writeBytes(lineEnd)
                    dos.write(username.toByteArray())
                    dos.writeBytes(lineEnd)
                    // Parts are named position0, position1, and so on, in list order, and "size"
                    // tells the server how many to expect.
                    for (j in position.indices) {
                        dos.writeBytes(twoHyphens + boundary + lineEnd)
                        dos.writeBytes("Content-Disposition: form-data; name=\"position$j\"$lineEnd")
                        dos.writeBytes(lineEnd)
                        dos.write(position[j].toByteArray())
                        dos.writeBytes(lineEnd)
                    }

                    // Sending the body ends once the server's reply has been read. That reply is
                    // only printed and does not affect what gets deleted.
                    dos.writeBytes(twoHyphens + boundary + lineEnd)
                    dos.flush()

                    val inputStream = sh.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    json = reader.readText()
                    print("Backup Terminate File: $json")
                    dos.close()

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                // This runs on the UI thread after doInBackground and uses only values from the
                // first response. If that request failed, terminatedFiles keeps its starting value
                // of 0 and nothing is deleted.
                if (terminatedFiles == 1) {
                    deleteS3File(terminated)
                    deleteFromCloud(terminated)
                } else if (terminatedFiles > 1) {
                    // Several terminated file names arrive joined by '~'
                    val list = terminated.split("~")

                    for (file in list) {
                        deleteS3File(file)
                        deleteFromCloud(file)
                    }
                }
                folder = "Documents"
                super.onPostExecute(aVoid)

            }
        }.execute()

    }

    private fun deleteFromCloud(terminatedFile: String) {
        try {
            val jsonParser = JsonParser()
            // The server identifies the record by the id from the first response together with the
            // file name. Any failure is only logged.
            jsonParser.request(arrayOf("global_id", "filename"), arrayOf("$globalId", terminatedFile))
            json = jsonParser.makeHttpRequest("https://cloud.example/delete_terminated_files.php")
            println("Delete Terminated Files: $json")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A new S3Deletion is built for each file from the endpoint, keys and bucket read at
     * construction.
     */
    private fun deleteS3File(terminatedFile: String) {
        val deletion = S3Deletion(endpoint, key, secret, bucketName)
        deletion.deleteFile(terminatedFile)
    }

    private fun getNumberOfDocuments(parentDir: File): ArrayList<String> {
        val arrayList = ArrayList<String>()

        // listFiles returns null for a path that is unreadable or not a directory, which gives an
        // empty result.
        val files = parentDir.listFiles() ?: return arrayList

        for (file in files) {
            if (file.isDirectory) {
                // Subdirectories are searched recursively, and their matches join the same flat
                // list of bare names.
                val inFiles = getNumberOfDocuments(file)
                arrayList.addAll(inFiles)
            } else {
                // The match uses endsWith and is case-sensitive, so "report.PDF" is not counted.
                if (file.name.endsWith(".doc") || file.name.endsWith(".docx") || file.name.endsWith(".pdf")
                        || file.name.endsWith(".txt") || file.name.endsWith(".xls") || file.name.endsWith(".xlsx"))
                    arrayList.add(file.name)
            }
        }

        return arrayList
    }

    private fun getBackupPhotos(): ArrayList<String> {
        val filesArrayList = ArrayList<String>()
        val datdatabase = context.openOrCreateDatabase("files", Context.MODE_PRIVATE, null)

        // The table is created if it is missing, so on a fresh install the query returns no rows
        // and nothing counts as missing.
        datdatabase.execSQL("CREATE TABLE IF NOT EXISTS backup_files(originalFilename VARCHAR, extension VARCHAR, fileSize INTEGER, localFilePath VARCHAR, uploadedDate VARCHAR)")

        @SuppressLint("Recycle") val cursorFiles = datdatabase.rawQuery("SELECT originalFilename FROM backup_files", null)

        cursorFiles?.let {
            if (cursorFiles.moveToFirst()) {
                while (!cursorFiles.isAfterLast) {

                    // The column index is looked up by name, so the query can list columns in any
                    // order.
                    val originalFilename = cursorFiles.getString(cursorFiles.getColumnIndex("originalFilename"))

                    filesArrayList.add(originalFilename)
                    cursorFiles.moveToNext()
                }
            }

            cursorFiles.close()
        }

        return filesArrayList
    }
}
