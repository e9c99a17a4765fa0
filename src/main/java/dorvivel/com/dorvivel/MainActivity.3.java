package dorvivel.com.dorvivel;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {

    String bucketName, unit_package_space;

    String endpoint, key, secret;

    String REVIEW_APP = "https://cloud.example/review.php";
    String GET_CAMERA_SIZE = "https://cloud.example/get_camera_size.php";
    String GET_S3_SIZE = "https://cloud.example/get_s3_size.php";
    String UPDATE_DISK_USAGE = "https://cloud.example/update_disk_usage.php";


    SharedPreferences.Editor editor;
    SharedPreferences settings;

    RelativeLayout button_buckup_main;
    AppCompatRatingBar ratingBar;
    TextInputEditText title, review;
    Button post;

    String json = "";
    String cloudUserId = "", reviewTitle = "", reviewStr = "", username = "", password = "";
    int ratingAmmount = 0;

    private void openMobInsurance(RelativeLayout button, View view) {
        Intent intent = new Intent(MainActivity.this, MobInsurance.class);
        intent.putExtra("username", username);
        startActivity(intent);

        overridePendingTransition(R.anim.animation1, R.anim.animation);
    }

    private void showExtraProductsDialog(String... args) throws UnsupportedEncodingException {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }

        dialog.setContentView(R.layout.extra_products_dialog);

        TextView info = (TextView) dialog.findViewById(R.id.extra_products_dialog_info);
        info.setMovementMethod(LinkMovementMethod.getInstance());
        info.setText(Html.fromHtml(String.format(getResources().getString(R.string.upgrade_account_features_info),
                URLEncoder.encode(username, "UTF-8"),
                URLEncoder.encode(password, "UTF-8"))));

        Button yes = (Button) dialog.findViewById(R.id.extra_products_dialog_accept);
        yes.setOnClickListener(view -> {
            if (dialog.isShowing())
                dialog.dismiss();

            ActivityCompat.requestPermissions(MainActivity.this, args, 3);
        });

        Button no = (Button) dialog.findViewById(R.id.extra_products_dialog_cancel);
        no.setOnClickListener(view -> {
            if (dialog.isShowing())
                dialog.dismiss();
        });

        dialog.show();
    }

    private void startLocationService() {
        Intent intent = new Intent(MainActivity.this, LocationService.class);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocationService();
                break;
        }
    }

    public void showReviewDialog() {
        // Load any review the user has already posted; if found, the dialog is shown read-only
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JsonParser jsonParser = new JsonParser();
                    jsonParser.request(new String[]{"user_id", "title", "review", "rating"},
                            new String[]{cloudUserId, URLEncoder.encode(reviewTitle, "UTF-8"), URLEncoder.encode(reviewStr, "UTF-8"),
                                    String.valueOf(ratingAmmount)});
                    json = jsonParser.makeHttpRequest(REVIEW_APP);
                    System.out.println("Review App: " + json);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("status").equals("select")) {
                        reviewTitle = URLDecoder.decode(jsonObject.getString("title"), "UTF-8");
                        reviewStr = URLDecoder.decode(jsonObject.getString("review"), "UTF-8");
                        ratingAmmount = Integer.parseInt(jsonObject.getString("rating"));

                        ratingBar.setRating(ratingAmmount);
                        ratingBar.setEnabled(false);

                        title.setText(reviewTitle);
                        title.setEnabled(false);

                        review.setText(reviewStr);
                        review.setEnabled(false);

                        post.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(aVoid);
            }
        }.execute();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }

        dialog.setContentView(R.layout.review_dialog_layout);

        ratingBar = (AppCompatRatingBar) dialog.findViewById(R.id.review_dialog_rating_bar);
        ratingBar.setOnRatingBarChangeListener((ratingBar, v, b) -> ratingAmmount = (int) v);

        title = (TextInputEditText) dialog.findViewById(R.id.review_dialog_title);
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().equals("") || review.getText().toString().equals(""))
                    post.setEnabled(false);
                else
                    post.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        review = (TextInputEditText) dialog.findViewById(R.id.review_dialog_review);
        review.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        review.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                System.out.println("Char Sequence: " + charSequence);
                if (charSequence.toString().equals("") || title.getText().toString().equals(""))
                    post.setEnabled(false);
                else
                    post.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        post = (Button) dialog.findViewById(R.id.review_dialog_post);
        post.setEnabled(false);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewTitle = title.getText().toString();
                reviewStr = review.getText().toString();

                if (reviewTitle.equals("") || reviewStr.equals("") || ratingAmmount == 0) {
                    if (ratingAmmount == 0) {
                        ScaleAnimation anim = new ScaleAnimation(1, 1.2f, 1, 1.2f);
                        anim.setDuration(400);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(1);
                        ratingBar.startAnimation(anim);
                    }
                } else {
                    v.setEnabled(false);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                JsonParser jsonParser = new JsonParser();
                                jsonParser.request(new String[]{"user_id", "title", "review", "rating"},
                                        new String[]{cloudUserId, URLEncoder.encode(reviewTitle, "UTF-8"), URLEncoder.encode(reviewStr, "UTF-8"),
                                                String.valueOf(ratingAmmount)});
                                json = jsonParser.makeHttpRequest(REVIEW_APP);
                                System.out.println("Review App: " + json);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            dialog.dismiss();
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                }
            }
        });

        dialog.show();
    }

    TextView data_capacity;
    ProgressBar navProgressBar, progressBar;
    float totalSize = 0;
    int diskUsage = 0;

    public void countS3FilesWithAsyncTask() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }


            @Override
            protected Void doInBackground(Void... params) {
                countS3Files();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                navProgressBar.setProgress((int) totalSize);
                progressBar.setProgress((int) totalSize);

                if (!unit_package_space.equals("")) {
                    double totalPackageSpace = Integer.parseInt(unit_package_space) / 1000.0;
                    data_capacity.setText(String.format(getResources().getString(R.string.main_space_label),
                            String.format(Locale.ENGLISH, "%.2f", totalSize),
                            String.format(Locale.ENGLISH, "%.2f", totalPackageSpace)));


                    if (totalSize >= Integer.parseInt(unit_package_space)) {
                        button_buckup_main.setAlpha(0.5f);
                        button_buckup_main.setEnabled(false);
                    } else {
                        button_buckup_main.setAlpha(1f);
                        button_buckup_main.setEnabled(true);
                    }
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("space", diskUsage);
                editor.commit();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    long cameraSize = 0;

    public void countS3Files() {
        totalSize = 0;
        JsonParser jsonParser = new JsonParser();
        jsonParser.request(new String[]{"username"}, new String[]{username});
        String json = jsonParser.makeHttpRequest(GET_CAMERA_SIZE);
        System.out.println("Get Camera Size: " + json);

        try {
            JSONObject jsonObject = new JSONObject(json);
            cameraSize = (jsonObject.getLong("filesize") / 1024) / 1024;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("camera_size", cameraSize);
        editor.commit();

        password = settings.getString("password", null);

        try {
            AesEncryption aesEncryption = new AesEncryption("AES");
            String encodedString = aesEncryption.encodeAesString(cloudUserId + username, username);

            JsonParser jsonParser1 = new JsonParser();
            jsonParser1.request(new String[]{"username", "endpoint", "key", "secret", "bucket"},
                    new String[]{encodedString, URLEncoder.encode(endpoint, "UTF-8"), URLEncoder.encode(key, "UTF-8"),
                            URLEncoder.encode(secret, "UTF-8"), URLEncoder.encode(bucketName, "UTF-8")});
            String json1 = jsonParser1.makeHttpRequest(GET_S3_SIZE);
            System.out.println("Get S3 Size: " + json1);
            totalSize += Float.parseFloat(json1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        totalSize += cameraSize;

        String service_id = settings.getString("service_id", "");

        try {
            JsonParser jsonParser1 = new JsonParser();
            jsonParser1.request(new String[]{"service_id", "total_size"},
                    new String[]{service_id, String.valueOf(totalSize)});
            String json1 = jsonParser1.makeHttpRequest(UPDATE_DISK_USAGE);
            System.out.println("Update Disk Usage: " + json1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.putFloat("total_size", totalSize);
        editor.apply();
    }
}
