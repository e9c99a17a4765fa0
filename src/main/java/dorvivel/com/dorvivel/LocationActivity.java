/*
 * Shows where a given user's device was last reported. onCreate reads the user id and picture path
 * from the intent and loads the picture if that file exists. It then starts getLocation, whose
 * background task posts the user id to the location endpoint through a JsonParser. On the main
 * thread the answer is read as JSON: a true "status" puts latitude, longitude and time in the
 * label, a false one shows the no-location text, and an answer that is not such an object shows
 * the connection error text.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Find device: the last location LocationService reported for this user (extra "cloud_user_id"), fetched from
 * the back end, with the user's picture (extra "picture").
 */
public class LocationActivity extends Activity {

    String GET_LOCATION = "https://cloud.storage-host.example/app_files/get_location.php";
    String cloudUserId = "", picture = "";
    TextView locationLabel;
    AVLoadingIndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras, or a missing key, leave both fields at "", so the request is then
            // sent with an empty user id.
            cloudUserId = extras.getString("cloud_user_id", "");
            picture = extras.getString("picture", "");
        }

        ImageButton back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> finish());

        ImageView pictureView = findViewById(R.id.activity_location_picture);
        // Only a path to an existing file is loaded; otherwise the view keeps what the layout
        // gives it.
        if (picture != null && new File(picture).exists()) {
            Picasso.with(this).load(new File(picture)).transform(new CircleTransform()).fit().centerCrop().into(pictureView);
        }

        locationLabel = findViewById(R.id.activity_location_label);
        indicatorView = findViewById(R.id.activity_location_indicator);

        // Runs last because the task's onPostExecute uses locationLabel and indicatorView, which
        // are found just above.
        getLocation();
    }

    @SuppressLint("StaticFieldLeak")
    private void getLocation() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JsonParser parser = new JsonParser();
                parser.request(new String[]{"userId"}, new String[]{cloudUserId});
                return parser.makeHttpRequest(GET_LOCATION);
            }

            @Override
            protected void onPostExecute(String response) {
                indicatorView.hide();
                try {
                    JSONObject location = new JSONObject(response);
                    // getBoolean and the getString calls throw JSONException when a key is
                    // missing, so such an answer also ends in the catch below.
                    if (location.getBoolean("status")) {
                        locationLabel.setText(String.format(getResources().getString(R.string.last_location_label),
                                location.getString("latitude"), location.getString("longitude"),
                                location.getString("date_time")));
                    } else {
                        locationLabel.setText(getResources().getString(R.string.no_location_label));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    locationLabel.setText(getResources().getString(R.string.exception_connection_message));
                }
            }
        }.execute();
    }
}
