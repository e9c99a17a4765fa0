package dorvivel.com.dorvivel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a file of the cloud (extra "object", the grid tile's JSON: name, path, type, extension): a picture is
 * shown, with an edit action into Editor; a video plays in VideoPlayerActivity; a document opens through
 * Editor's document path.
 */
public class FileActivity extends AppCompatActivity {

    /**
     * The lists are lower case, and the extension is lowercased before lookup, so "JPG" matches.
     */
    static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    String cloudUserId = "";
    JSONObject object;
    ImageView picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // The intent extra wins over the stored preference. With neither, the id is "".
        cloudUserId = getIntent().getStringExtra("cloud_user_id");
        if (cloudUserId == null) {
            cloudUserId = settings.getString("cloud_user_id", "");
        }

        try {
            // A missing extra makes JSONObject throw NullPointerException, which is caught below
            // and closes the screen.
            object = new JSONObject(getIntent().getStringExtra("object"));
            String extension = object.optString("extension").toLowerCase();

            if (VIDEOS.contains(extension)) {
                // A video replaces this screen and starts from its first second.
                Intent video = new Intent(this, VideoPlayerActivity.class);
                video.putExtra("object", object.toString());
                video.putExtra("current_second", 0);
                startActivity(video);
                finish();
            } else if (PICTURES.contains(extension)) {
                TextView name = findViewById(R.id.activity_file_name);
                name.setText(object.getString("name"));
                picture = findViewById(R.id.activity_file_picture);
                Button edit = findViewById(R.id.activity_file_edit);
                // Only for a picture does this screen stay open, so onResume can reload the edited
                // file.
                edit.setOnClickListener(view -> openEditor("Photos"));
            } else {
                // A document goes straight to Editor. picture stays null, so onResume does
                // nothing.
                openEditor("Documents");
                finish();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded again on coming back from Editor, which saves its changes over the file.
        if (picture != null) {
            // decodeFile gives null for a missing or unreadable file, which leaves the view empty.
            picture.setImageBitmap(BitmapFactory.decodeFile(object.optString("path")));
        }
    }

    /**
     * Editor edits the file in place and uploads it again under its S3 key, found by its name in the file
     * table.
     */
    private void openEditor(String sharedType) {
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        File file = new File(object.optString("path"));
        // A file directly in the cloud folder, or with no parent, is labelled with the root folder
        // string.
        String parentFolder = file.getParentFile() == null || file.getParentFile().getName().equals("cloud")
                ? getResources().getString(R.string.root_folder_label) : file.getParentFile().getName();

        Intent editor = new Intent(this, Editor.class);
        editor.putExtra("username", settings.getString("username", ""));
        editor.putExtra("password", settings.getString("password", ""));
        editor.putExtra("cloud_user_id", cloudUserId);
        editor.putExtra("filepath", file.getPath());
        editor.putExtra("filename", file.getName());
        editor.putExtra("shared_type", sharedType);
        editor.putExtra("parentFolder", parentFolder);
        startActivity(editor);
    }
}
