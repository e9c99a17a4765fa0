package dorvivel.com.dorvivel;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.wonderkiln.camerakit.CameraView;
import com.zplesac.connectionbuddy.activities.ConnectionBuddyActivity;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MainActivity extends ConnectionBuddyActivity implements View.OnClickListener {

    RelativeLayout cameraLayout, relative, productButton, button_retrieve_main, button_buckup_main, cameraButton;
    TextView cameraText, data_capacity;
    LinearLayout linearLayout;
    CameraView cameraView;
    ProgressBar navProgressBar;
    ProgressBar progressBar;
    ObjectAnimator rotation;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    Typeface pacifico;
    ImageView logo;
    //variables to check internet connection
    Internet connection;

    String GET_PRODUCTS_PURCHASED = "https://cloud.backup-host.example/get_products_purchased.php";
    String unit_package_space, expired = "false";
    boolean firstTime = true, isExpired;
    float totalSize = 0f;
    int diskUsage = 0;
    ImageView refreshMain;
    float downY = 0f;
    float upY = 0f;

    String purchasedSpace = "";

    FrameLayout snackbar;
    TextView snackbarText;
    String shared = "";
    boolean cameraOpened = false;

    String status = "", cloudUserId = "", username = "", password = "";

    public void runAsyncTask(){
        if(!new File("data/data/"+getPackageName()+"/files/secret.key.txt").exists()) {
            SymmetricKeyGenerator symKey = new SymmetricKeyGenerator("data/data/"+getPackageName()+"/files", 256, "AES", cloudUserId, username);
            symKey.generateSymmetricKey();
            new UploadEncodedKey().execute(cloudUserId, "data/data/"+getPackageName()+"/files/secret.key.txt");
        }


        if (expired.equals("true")){
            isExpired = true;
        }
        //get username
        username = settings.getString("username", "");
        //get password
        password = settings.getString("password", "");
        firstTime = settings.getBoolean("firstTime", true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            status = bundle.getString("status", "");
        }

        linearLayout = findViewById(R.id.relative);
        pacifico = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");

        relative = findViewById(R.id.main_linear_layout);
        logo = findViewById(R.id.logo);
        //Get preferences
        settings = getSharedPreferences("myPrefs", MODE_PRIVATE);

        //must disable hardware rendering to get certain effects on textview
        data_capacity.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        data_capacity.setTextColor(ContextCompat.getColor(this, R.color.white));

        button_buckup_main.setOnClickListener((View v) -> {
            connection = new Internet(this);
            if (!connection.isAvailable()) {
                mytoast(getResources().getString(R.string.no_internet_connection));
            } else {
                File file = new File("data/data/"+getPackageName()+"/files/secret.key.txt");
                if(file.exists()) {
                    Intent uploadService = new Intent(MainActivity.this, BackUpMainActivity.class);
                    startActivity(uploadService);
                    overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                }else{
                    Toast.makeText(this, getResources().getString(R.string.encoded_key_missing_label), Toast.LENGTH_SHORT).show();
                }
            }
        });

        button_retrieve_main.setOnClickListener((View v) -> {
            File file = new File("data/data/"+getPackageName()+"/files/secret.key.txt");
            if(file.exists()) {
                Intent retrieve = new Intent(MainActivity.this, RetrieveMainActivity.class);
                startActivity(retrieve);
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
            }else{
                Toast.makeText(this, getResources().getString(R.string.encoded_key_missing_label), Toast.LENGTH_SHORT).show();
            }
        });

        cameraButton = findViewById(R.id.camera_icon_button);
        cameraText = findViewById(R.id.camera_button_label);
        cameraText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        cameraButton.setOnClickListener((View v) -> {
            String[] permissionsRequired = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

            if (!hasPermissions(this, permissionsRequired)) {
                ActivityCompat.requestPermissions(this, permissionsRequired, 2);
            } else {
                try {
                    cameraView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cameraOpened = true;
                cameraLayout.setVisibility(View.VISIBLE);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cameraLayout, "alpha", 0f, 1f);
                fadeIn.setDuration(400);
                fadeIn.setInterpolator(new LinearInterpolator());
                fadeIn.start();
            }
        });

        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        snackbarText.setText(fromHtml(getString(R.string.snackbar_message_info)));
        snackbar.bringToFront();
        snackbar.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progressBar);

        if (!unit_package_space.equals("")) {
            progressBar.setMax(Integer.parseInt(unit_package_space));
            progressBar.setProgress((int) totalSize);
            navProgressBar.setMax(Integer.parseInt(unit_package_space));
            navProgressBar.setProgress((int) totalSize);
        }
        productButton = findViewById(R.id.product_icon_button);
        productButton.setOnClickListener((View v) -> {
            Intent intent = new Intent(MainActivity.this, ProductActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
            overridePendingTransition(R.anim.animation1, R.anim.animation);
        });

        try {
            updateDorvivelCloud();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        refreshMain = findViewById(R.id.activity_main_refresh);
        refreshMain.bringToFront();
        // pulling down far enough refreshes the storage usage
        relative.setOnTouchListener((View v, MotionEvent event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    upY = event.getY();
                    if (upY - 800f > downY) {
                        refreshSpaceView();
                    } else {
                        refreshMain.setVisibility(View.INVISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    refreshMain.setVisibility(View.VISIBLE);
                    refreshMain.setY(event.getY() / 5);
                    refreshMain.setRotation(event.getY() / 5);
                    break;
            }
            return true;
        });

        Static s = new Static(MainActivity.this);
        //Handle content shared from other apps
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.GALLERY);
                } else {
                    shared = handleSendText(intent);
                    if(!shared.equals("")) {
                        new UrlService(shared).execute(shared);
                    }else{
                        Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                    }
                }
            } else if(type.startsWith("application/pdf")){
                handleSendFile(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.DOCUMENTS);
                } else {
                    Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                }
            }else if(type.startsWith("application/vnd.ms-xpsdocument")){
                handleSendFile(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.DOCUMENTS);
                } else {
                    Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                }
            }else if(type.startsWith("text/plain")){
                handleSendFile(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.DOCUMENTS);
                } else {
                    shared = handleSendText(intent);
                    if(!shared.equals("")) {
                        Intent intent1 = new Intent(MainActivity.this, TextFile.class);
                        intent1.putExtra("user_id", cloudUserId);
                        intent1.putExtra("username", username);
                        intent1.putExtra("shared", shared);
                        startActivity(intent1);
                    }else {
                        Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }else if(type.startsWith("application/msword")){
                handleSendFile(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.DOCUMENTS);
                } else {
                    Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                }
            }else if(type.startsWith("application/vnd.ms-excel")){
                handleSendFile(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.DOCUMENTS);
                } else {
                    Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                }
            }else {
                handleSendFile(intent);
                if (!shared.equals("") && new File(shared).exists()) {
                    Log.v("Data: ", shared);
                    File file = new File(shared);
                    new FileUploader(file.getName()).execute(shared, file.getName(), s.DOCUMENTS);
                } else {
                    shared = handleSendText(intent);
                    if(!shared.equals("")) {
                        Intent intent1 = new Intent(MainActivity.this, TextFile.class);
                        intent1.putExtra("user_id", cloudUserId);
                        intent1.putExtra("username", username);
                        intent1.putExtra("shared", shared);
                        startActivity(intent1);
                    }else {
                        Snackbar.make(relative, getResources().getString(R.string.not_shared_file_label), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        }

        System.out.println("***PAGE LOADED***");

    }
    class UploadEncodedKey extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HttpParseFile httpParseFile = new HttpParseFile();
            httpParseFile.request(new String[]{"userId", "action"}, new String[]{params[0], "upload"});
            httpParseFile.requestFile(new String[]{"encoded_secret_key"},
                    new String[]{"secret.key.txt"}, new String[]{params[1]});
            String result = httpParseFile.makeHttpRequest(UPLOAD_ENCODED_KEY);
            System.out.println("Upload Encoded Key: " + result);
            return null;
        }
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void refreshSpaceView() {
        data_capacity.setVisibility(View.INVISIBLE);
        countS3FilesWithAsyncTask();
        getProductDetails();
    }

    public void getProductDetails() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                rotation = ObjectAnimator.ofFloat(refreshMain, "rotation", 0f, 360f);
                rotation.setDuration(500);
                rotation.setRepeatMode(ValueAnimator.RESTART);
                rotation.setRepeatCount(ValueAnimator.INFINITE);
                rotation.setInterpolator(new AccelerateInterpolator());
                rotation.start();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JsonParser jsonParser = new JsonParser();
                    jsonParser.request(new String[]{"username"},
                            new String[]{URLEncoder.encode(username, "UTF-8")});

                    String result = jsonParser.makeHttpRequest(GET_PRODUCTS_PURCHASED);
                    System.out.println("Get Products Purchased: " + result);
                    JSONObject jObj = new JSONObject(result).getJSONObject("products");

                    JSONArray products = jObj.getJSONArray("product");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject jsonObject = products.getJSONObject(i);
                        JSONArray jsonArray = jsonObject.getJSONObject("customfields").getJSONArray("customfield");
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(k);
                            if (jsonObject1.getString("translated_name").equals("Storage")) {
                                purchasedSpace = jsonObject1.getString("value");
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshMain.setVisibility(View.INVISIBLE);
                refreshMain.clearAnimation();
                rotation.cancel();
                double pur = Double.parseDouble(purchasedSpace) / 1000.0;
                DecimalFormat decimalFormat = new DecimalFormat(".00");
                decimalFormat.setRoundingMode(RoundingMode.DOWN);

                if (!unit_package_space.equals("")) {
                    progressBar.setMax(Integer.parseInt(unit_package_space));
                    navProgressBar.setMax(Integer.parseInt(unit_package_space));
                }
                progressBar.setProgress((int) (totalSize));
                navProgressBar.setProgress((int) (totalSize));

                data_capacity.setText(String.format(getResources().getString(R.string.main_space_label),
                        String.format(Locale.ENGLISH, "%.2f", totalSize), decimalFormat.format(pur)));

                if (!unit_package_space.equals("")) {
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
                data_capacity.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }


        }.execute();
    }
}
