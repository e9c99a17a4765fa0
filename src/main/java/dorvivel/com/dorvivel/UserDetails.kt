/*
 * Stores account details in a SQLite table named user_details inside the app-private database
 * "files", and reads them back by a chosen integer column. insertUserDetails creates the table on
 * first use and must run before the other methods, whose queries throw on a missing table and then
 * fall back to null or false. Each method opens the database itself and catches every exception,
 * printing it instead of passing it on.
 */
package dorvivel.com.dorvivel

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Base64

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONObject

class UserDetails(val context: Context) {

    fun insertUserDetails(clientId: Int, cloudUserId: Int, username: String, password: String, packageSpace: String, paidAccount: Int) {
        try {
            var database = context.openOrCreateDatabase("files", MODE_PRIVATE, null)

            database.execSQL(" CREATE TABLE IF NOT EXISTS user_details(id INTEGER PRIMARY KEY AUTOINCREMENT,clientId INTEGER,cloudUserId INTEGER,username VARCHAR(255),password VARCHAR(255),packageSpace VARCHAR(255),paidAccount INTEGER);")
            // An existing row with this clientId blocks the insert, so repeated calls neither add
            // duplicates nor update the stored values.
            var cursor = database.rawQuery("SELECT id FROM user_details WHERE clientId=" + clientId, null)
            if (cursor.count == 0) {
                // The password is kept only as a salted PBKDF2 hash, "salt:hash" in Base64.
                val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
                val storedPassword = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
                database.execSQL("INSERT INTO user_details(clientId,cloudUserId,username,password,packageSpace,paidAccount) VALUES(?,?,?,?,?,?)", arrayOf<Any>(clientId, cloudUserId, username, storedPassword, packageSpace, paidAccount))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * args is placed right after the table name and must supply the SET clause; for example args
     * "SET username='a'" with field "clientId" and id 5 gives UPDATE user_details SET username='a'
     * WHERE clientId=5.
     */
    fun updateUserDetails(selectableField: String, selectableId: Int, args: String) {
        try {
            var database = context.openOrCreateDatabase("files", MODE_PRIVATE, null)
            database.execSQL("UPDATE user_details " + args + " WHERE " + selectableField + "=" + selectableId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every column is read as a string, and with several matching rows later rows overwrite
     * earlier keys, so the last row wins. No match gives an empty object and any exception gives
     * null. The password value is the stored salt:hash text.
     */
    fun getUserObject(selectableField: String, selectableId: Int): JSONObject? {
        var jsonObject = JSONObject()
        try{
            var database = context.openOrCreateDatabase("files", MODE_PRIVATE, null)
            var cursor = database.rawQuery("SELECT * FROM user_details WHERE " + selectableField + "=" + selectableId, null)

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        jsonObject.put("clientId", cursor.getString(cursor.getColumnIndex("clientId")))
                        jsonObject.put("cloudUserId", cursor.getString(cursor.getColumnIndex("cloudUserId")))
                        jsonObject.put("username", cursor.getString(cursor.getColumnIndex("username")))
                        jsonObject.put("password", cursor.getString(cursor.getColumnIndex("password")))
                        jsonObject.put("packageSpace", cursor.getString(cursor.getColumnIndex("packageSpace")))
                        jsonObject.put("paidAccount", cursor.getString(cursor.getColumnIndex("paidAccount")))
                    }while(cursor.moveToNext())
                }
                cursor.close()
                database.close()
            }
        }
        catch(e: Exception){
            e.printStackTrace()
            return null
        }
        return jsonObject
    }

    /**
     * returnStatus names the column to read; the result is true only when its value is 1, taken
     * from the last matching row, and false when no row matches or anything throws.
     */
    fun isPaidAccount(selectableField: String, selectableId: Int, returnStatus: String):Boolean{
        var returnBoolean: Boolean

        try{
            var database = context.openOrCreateDatabase("files", MODE_PRIVATE, null)
            var cursor = database.rawQuery("SELECT " + returnStatus + " FROM user_details WHERE " + selectableField + "=" + selectableId, null)

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val paidAccount = cursor.getInt(cursor.getColumnIndex(returnStatus))
                        returnBoolean = paidAccount == 1
                    }while(cursor.moveToNext())
                }
                else{
                    returnBoolean = false
                }
                cursor.close()
                database.close()
            }
            else{
                returnBoolean = false
            }
        }
        catch(e: Exception){
            e.printStackTrace()
            return false
        }

        return returnBoolean
    }
}
