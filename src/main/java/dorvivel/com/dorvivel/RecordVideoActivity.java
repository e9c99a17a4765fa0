/*
 * Lets the user record a video and uploads it to the cloud's Gallery folder. onCreate reads
 * user_id and username from the intent and launches the camera's capture intent. onActivityResult
 * copies the returned video into a local folder under cloud/ named after Static.GALLERY, then
 * hands its path and the folder name to a CloudFileUploader whose progress shows as a percentage.
 * The activity finishes on cancel, on a failed copy and after the upload, with a toast for success
 * or failure.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Records a video with the phone's camera app and uploads it into the cloud's Gallery folder, as CloudActivity
 * uploads a picked video.
 */
public class RecordVideoActivity extends AppCompatActivity {

    static final int VIDEO_REQUEST = 1;
    String userId = "", username = "";
    TextView percentTextView;
    AVLoadingIndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("user_id", "");
            username = extras.getString("username", "");
        }

        indicatorView = findViewById(R.id.activity_camera_indicator_view);
        indicatorView.setVisibility(View.INVISIBLE);
        percentTextView = findViewById(R.id.activity_camera_percent);

        // The camera is launched only on a fresh create, so a recreated activity, e.g. after
        // rotation, does not open it a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_REQUEST);
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request, a cancel, or a result without a video URI ends the activity without
        // uploading.
        if (requestCode != VIDEO_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }

        Uri videoUri = data.getData();
        // The extension follows the content's MIME type and falls back to mp4 when none is known.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(videoUri));
        if (extension == null) {
            extension = "mp4";
        }
        File folder = new File("data/data/" + getPackageName() + "/cloud/" + Static.GALLERY);
        if (!folder.exists() && folder.mkdirs()) {
            System.out.println(folder.getAbsolutePath() + " folder created");
        }
        // The file is named month-day-year-hour-minute-second at the time of the copy, with the
        // hour on a 12-hour clock.
        File video = new File(folder, DateFormat.format("MM-dd-yyyy-h-mm-ss", System.currentTimeMillis()) + "." + extension);
        try (InputStream in = getContentResolver().openInputStream(videoUri); OutputStream out = new FileOutputStream(video)) {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns no more bytes; try-with-resources closes
            // both streams even when a step throws.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.something_went_wrong_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        indicatorView.setVisibility(View.VISIBLE);
        new CloudFileUploader(this, userId, username) {
            @Override
            protected void onProgressUpdate(Float... values) {
                // Locale.ENGLISH keeps a dot as the decimal separator, so 42.37 shows as "42.4%".
                percentTextView.setText(String.format(Locale.ENGLISH, "%.1f", values[0]) + "%");
            }

            @Override
            protected void onPostExecute(Boolean stored) {
                indicatorView.setVisibility(View.INVISIBLE);
                if (stored) {
                    Toast.makeText(RecordVideoActivity.this, String.format(getResources().getString(R.string.folders_updated_label),
                            folder.getName()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RecordVideoActivity.this, getResources().getString(R.string.s3_error_label), Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }.execute(video.getPath(), folder.getName());
    }
}
