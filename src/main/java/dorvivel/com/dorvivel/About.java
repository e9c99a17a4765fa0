/*
 * Shows the app's about screen: a version label, a link that opens an email composer, and a list
 * of terms fetched from a server. onCreate wires up the views, shows a loading indicator and
 * starts the PrivacyPolicy task. The task downloads and parses the terms off the main thread, then
 * hides the indicator and fills a LinearLayout with one button per term. Tapping a term replaces
 * the list with that term's text and a back button, and the back button rebuilds the list from the
 * same array without fetching again.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class About extends Activity {
    ImageButton button_back;
    TextView supportLink;
    Typeface pacifico;
    TextView info;
    TextView textViewVersionInfo;
    AVLoadingIndicatorView indicatorView;

    /**
     * Leaves with the same slide animation as the on-screen back button, so both exits look alike.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Bar colors can only be set from API 21. The translucent-status flag is cleared because
        // setStatusBarColor has no effect while it is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        pacifico = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");
        info = findViewById(R.id.about_dorvivel_info);
        info.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        info.setText(getResources().getString(R.string.animated_text));

        String versionName = "";
        // If the package lookup fails, the exception is only logged and the version label below is
        // still formatted.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textViewVersionInfo = findViewById(R.id.settings_about_version);
        textViewVersionInfo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textViewVersionInfo.setText(String.format(getResources().getString(R.string.app_version_label), versionName));

        button_back = findViewById(R.id.back_button);
        button_back.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });
        supportLink = findViewById(R.id.settings_about_support);
        supportLink.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        supportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //When button is clicked it will direct to the app support
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Reviews for Vendor ICCID");
                intent.putExtra(Intent.EXTRA_TEXT, "My Review is: ");
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                // createChooser shows the picker even when a default app is set.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Choose an Email App..."));
            }
        });

        indicatorView = findViewById(R.id.activity_about_loader_indicator);
        indicatorView.setIndicatorColor(ContextCompat.getColor(About.this, R.color.colorPrimary));
        // The indicator stays visible until the terms arrive, and it is not hidden if the fetch
        // fails.
        indicatorView.show();
        // Runs on every onCreate, so a recreated activity fetches the terms again.
        new PrivacyPolicy().execute();
    }

    /**
     * A non-static inner class, so its callbacks can reach indicatorView and the enclosing
     * activity's findViewById.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrivacyPolicy extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... voids) {
            try {
                JsonParser myParser = new JsonParser();
                String jsonString = myParser.makeHttpRequest("https://cloud.vendor.example/app_files/termodule.php");
                JSONObject myObject = new JSONObject(jsonString);
                return myObject.getJSONArray("terms");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            if (jsonArray != null) {
                indicatorView.hide();

                System.out.println("Termodule: " + jsonArray);
                showTermsLayout(jsonArray);
            }
        }

        /**
         * Adds one button per array element, with the title as its label and the body in its tag
         * so the click handler can read the text without another lookup. The detail view's back
         * button calls this method again to restore the list.
         */
        private void showTermsLayout(JSONArray jsonArray) {
            LinearLayout linearLayout = findViewById(R.id.activity_about_terms_linear_layout);
            for (int x = 0; x < jsonArray.length(); x++) {
                try {
                    JSONObject myTerm = jsonArray.getJSONObject(x);
                    // These margins are raw pixels, not density-independent units.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margins = 20;
                    params.setMargins(margins, margins, margins, margins);

                    Button termButton = new Button(About.this);
                    termButton.setLayoutParams(params);
                    termButton.setBackgroundResource(R.drawable.register_drawable);
                    // Both fields are URL-decoded as UTF-8, so "Terms%20of%20Use" becomes "Terms
                    // of Use". A term missing either field throws before addView; the exception is
                    // logged, that term is skipped, and the rest still appear.
                    termButton.setText(URLDecoder.decode(myTerm.getString("title"), "UTF-8"));
                    termButton.setTag(URLDecoder.decode(myTerm.getString("body"), "UTF-8"));
                    termButton.setOnClickListener(view -> {
                        // Clearing the container replaces the whole list with a detail view of
                        // this one term.
                        linearLayout.removeAllViews();
                        linearLayout.invalidate();

                        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(120, 120);
                        backButtonParams.gravity = Gravity.END;

                        ImageButton backButton = new ImageButton(About.this);
                        backButton.setLayoutParams(backButtonParams);
                        backButton.setBackgroundResource(R.drawable.register_drawable);
                        backButton.setImageResource(R.drawable.back_button);
                        backButton.setPadding(10, 10, 10, 10);
                        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        backButton.setOnClickListener(view1 -> {
                            linearLayout.removeAllViews();
                            linearLayout.invalidate();
                            // Rebuilds from the captured array, so going back to the list needs no
                            // network call.
                            showTermsLayout(jsonArray);
                        });

                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int textMargins = 5;
                        textViewParams.setMargins(textMargins, textMargins, textMargins, textMargins);

                        TextView infoTextView = new TextView(About.this);
                        infoTextView.setLayoutParams(textViewParams);
                        infoTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        if (view.getTag() instanceof String) {
                            // The body is parsed twice. The inner pass turns escaped entities into
                            // tag text and the outer pass renders it, so "&lt;b&gt;Hi&lt;/b&gt;"
                            // ends up as a bold "Hi".
                            infoTextView.setText(Html.fromHtml(Html.fromHtml(view.getTag().toString()).toString()));
                        }

                        // The back button is added first so it sits before the text.
                        linearLayout.addView(backButton);
                        linearLayout.addView(infoTextView);
                    });

                    linearLayout.addView(termButton);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
