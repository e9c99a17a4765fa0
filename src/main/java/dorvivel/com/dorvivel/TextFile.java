/*
 * Builds a note from the name and text fields and writes it into the app's private cloud/Documents
 * folder. It then hands the file's path and the folder name to an anonymous CloudFileUploader.
 * That uploader's progress fills the percent label, and its result shows a toast and closes the
 * screen. The user id, username and shared text extras fall back to empty strings, and the shared
 * text prefills the body.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes a text note (prefilled with the "shared" extra, the text another app shared) into the cloud's
 * Documents folder and uploads it to the user's cloud.
 */
public class TextFile extends AppCompatActivity {

    /**
     * Empty rather than null, so setText and the uploader get empty strings when an extra is
     * missing.
     */
    String userId = "", username = "", shared = "";
    EditText nameField, textField;
    Button save;
    TextView percentField;
    AVLoadingIndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_file);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("user_id", "");
            username = extras.getString("username", "");
            shared = extras.getString("shared", "");
        }

        nameField = findViewById(R.id.activity_text_file_name);
        textField = findViewById(R.id.activity_text_file_text);
        textField.setText(shared);
        percentField = findViewById(R.id.activity_text_file_percent);
        indicatorView = findViewById(R.id.activity_text_file_indicator);
        indicatorView.hide();

        ImageButton back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> finish());

        save = findViewById(R.id.activity_text_file_save);
        save.setOnClickListener(view -> saveNote());
    }

    @SuppressLint("StaticFieldLeak")
    private void saveNote() {
        String name = nameField.getText().toString().trim();
        if (name.equals("")) {
            // A blank name becomes month-day-year-hour-minute-second on a 12-hour clock with no
            // AM/PM marker. Two notes saved in the same second, or twelve hours apart, share a
            // name, and the later one replaces the earlier file.
            name = DateFormat.format("MM-dd-yyyy-h-mm-ss", System.currentTimeMillis()).toString();
        }
        // The test is case-sensitive: "notes" becomes "notes.txt", "notes.txt" stays, and
        // "notes.TXT" becomes "notes.TXT.txt".
        if (!name.endsWith(".txt")) {
            name += ".txt";
        }

        File folder = new File("data/data/" + getPackageName() + "/cloud/" + Static.DOCUMENTS);
        // mkdirs creates cloud and Documents together, and the message prints only when the folder
        // was newly made. A failed mkdirs is not reported here; it shows up as the IOException
        // from FileWriter below.
        if (!folder.exists() && folder.mkdirs()) {
            System.out.println(folder.getAbsolutePath() + " folder created");
        }
        File note = new File(folder, name);
        // With append false, a note of the same name is overwritten. Try-with-resources closes the
        // writer even when write throws.
        try (FileWriter writer = new FileWriter(note, false)) {
            writer.write(textField.getText().toString());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.something_went_wrong_error), Toast.LENGTH_SHORT).show();
            // After a failed write nothing is uploaded, and the screen stays open with the button
            // still enabled for another try.
            return;
        }

        // The button is disabled only after a successful write, so a second tap cannot start
        // another upload while this one runs.
        save.setEnabled(false);
        indicatorView.show();
        new CloudFileUploader(this, userId, username) {
            @Override
            protected void onProgressUpdate(Float... values) {
                // The format adds the percent sign and %.0f rounds, so a progress of 42.6 shows as
                // "43%".
                percentField.setText(String.format(Locale.ENGLISH, "%.0f%%", values[0]));
            }

            @Override
            protected void onPostExecute(Boolean stored) {
                indicatorView.hide();
                if (stored) {
                    Toast.makeText(TextFile.this, String.format(getResources().getString(R.string.folders_updated_label),
                            folder.getName()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TextFile.this, getResources().getString(R.string.s3_error_label), Toast.LENGTH_LONG).show();
                }
                // The screen closes on success and failure alike; either way the note file stays
                // in the local folder.
                finish();
            }
        }.execute(note.getPath(), folder.getName());
    }
}
