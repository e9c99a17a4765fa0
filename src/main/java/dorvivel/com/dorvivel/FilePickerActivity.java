/*
 * Builds the list once in onCreate from MediaStore, newest first, as a JSON array of path and
 * extension objects. It then hands that list, the action, the result extra and the tile width to
 * FilePickerAdapter, which handles taps. A type other than "images" gives an empty grid.
 */
package dorvivel.com.dorvivel;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A grid of the device's pictures (extra "type" "images") for FilePickerAdapter: with "action" "selectOne" a
 * tap writes "<result extra>-><path>" into files/tasks.txt and closes, and the screen that opened the picker
 * reads it in onResume.
 */
public class FilePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        // Missing extras leave empty strings, so the equals calls below never meet null.
        Bundle extras = getIntent().getExtras();
        String type = "", action = "", result = "";
        if (extras != null) {
            type = extras.getString("type", "");
            action = extras.getString("action", "");
            result = extras.getString("result", "");
        }

        JSONArray jsonArray = new JSONArray();
        if (type.equals("images")) {
            // Only the DATA column is asked for, so getString(0) is the file path.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows without a path are skipped instead of breaking the JSON.
                    if (path == null) {
                        continue;
                    }
                    try {
                        // The extension keeps its case: "/sdcard/DCIM/a.JPG" gives "JPG"; a path
                        // with no dot gives the whole path.
                        jsonArray.put(new JSONObject().put("path", path)
                                .put("extension", path.substring(path.lastIndexOf(".") + 1)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }

        GridView gridView = findViewById(R.id.activity_file_picker_grid_view);
        FilePickerAdapter adapter = new FilePickerAdapter(this);
        adapter.setJsonArray(jsonArray);
        adapter.setAction(action);
        adapter.setResult(result);
        // Three tiles per row: a 1080-pixel-wide screen gives 360-pixel tiles, and integer
        // division drops any remainder.
        adapter.setWidth(getResources().getDisplayMetrics().widthPixels / 3);
        gridView.setAdapter(adapter);
    }
}
