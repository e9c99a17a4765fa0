package dorvivel.com.dorvivel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the user's avatar and records it as the profile picture: the file
 * data/data/<package>/files/profile_photo.jpg and the "profile" preference "picture".
 */
class DownloadImage {

    private Context context;
    private String username, url;

    DownloadImage(Context context, String username, String url) {
        this.context = context;
        this.username = username;
        this.url = url;
    }

    /**
     * Runs on the calling thread. Gives the saved file's path, or a text starting with "Error"
     * or "Exception" when there is no avatar to save; the preference is then left as it was.
     */
    String execute() {
        try {
            // The status is checked before anything is written, so a missing avatar leaves the
            // previous picture file and the preference untouched.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error: no avatar for " + username + " (" + connection.getResponseCode() + ")";
            }
            // The name is fixed, so each new avatar overwrites the previous one.
            File picture = new File("data/data/" + context.getPackageName() + "/files/" + "profile_photo.jpg");
            File folder = picture.getParentFile();
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                return "Error: " + folder + " cannot be created";
            }
            InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(picture);
            byte[] buffer = new byte[4096];
            int read;
            // The body is copied in 4 KB chunks, without holding the whole picture in memory.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            // The preference is set only after the file is completely written. apply() saves it in
            // the background.
            SharedPreferences.Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
            editor.putString("picture", picture.getAbsolutePath());
            editor.apply();
            return picture.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception: " + e;
        }
    }
}
