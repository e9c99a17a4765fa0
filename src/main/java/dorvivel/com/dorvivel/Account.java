/*
 * Shows the user's profile: their name, a circular profile picture and a pie chart of used versus
 * free backup space. onCreate reads the stored names and storage figures from the "myPrefs"
 * preferences and the picture path from a second preferences file. After a one-second timer,
 * designGraphic draws the chart into a bitmap sized to its image view and fills in the space
 * labels. A long press turns the picture in 90-degree steps, and a tap opens it full screen.
 */
package dorvivel.com.dorvivel;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class Account extends Activity {

    /**
     * Name of the preferences file that holds the profile picture path and name.
     */
    public static final String PICTURE_STRING = "profile";
    String name = null;
    String picturePath = null;
    /**
     * Number of quarter turns applied to the profile picture, from 0 to 3; the long-press handler
     * advances it.
     */
    int orientation = 0;
    /**
     * Used backup space read from total_size and compared against package_space in designGraphic.
     */
    float totalSize = 0;
    Bitmap bMap;
    ImageView profile;
    ImageView dialogBar;
    String pwd = null;
    String usernameStr = null;
    String firstName = "";
    String lastName = "";
    ImageButton backButton;
    Button okay;
    int diskUsage = 0;
    TextView username;
    TextView title;
    SharedPreferences settings;
    AmazonS3Client s3;
    String endpoint;
    String key;
    String secret;
    String bucketName;
    String unit_package_space;
    TextView message;
    Internet internet;
    ImageView graphical;
    long cameraSize = 0;
    TextView usedSpace;
    TextView freeSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_account);

        if (getIntent().getExtras() != null) {
            // Size passed in by the caller; the stored total_size already holds it, so the chart adds nothing.
            cameraSize = getIntent().getExtras().getLong("camera_size", 0);
        }

        // Keys that are not set fall back to the defaults given here. Of these values,
        // designGraphic reads only package_space and total_size.
        SharedPreferences prefs = getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE);
        endpoint = prefs.getString("s3_endpoint", "");
        key = prefs.getString("s3_api_key", "");
        secret = prefs.getString("s3_secret_key", "");
        bucketName = prefs.getString("s3_bucket", "");
        pwd = prefs.getString("password", null);
        unit_package_space = prefs.getString("package_space", "");
        usernameStr = prefs.getString("username", null);
        firstName = prefs.getString("first_name", "");
        lastName = prefs.getString("last_name", "");
        totalSize = prefs.getFloat("total_size", 0);
        settings = getSharedPreferences(PICTURE_STRING, Context.MODE_PRIVATE);
        diskUsage = prefs.getInt("space", 0);

        username = findViewById(R.id.account_username);
        username.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        profile = findViewById(R.id.account_profile);
        title = findViewById(R.id.account_title);
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        name = settings.getString("profile_name", null);
        picturePath = settings.getString("picture", null);

        if (picturePath != null) {
            // The picture is set up only if the saved path still points to an existing file.
            // Otherwise the view keeps its layout image and gets no click handlers.
            if (new File(picturePath).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, so a 2000x2000 file loads as 1000x1000, a
                // quarter of the pixels.
                options.inSampleSize = 2;
                this.bMap = BitmapFactory.decodeFile(picturePath, options);
                // getCircleBitmap recycles bMap, so after this line the field holds a recycled
                // bitmap that must not be drawn again.
                profile.setImageBitmap(getCircleBitmap(bMap));

                profile.setOnLongClickListener(v -> {
                    // Each press animates 90 degrees further from where the last one stopped. The
                    // fourth press ends at 360, which looks the same as 0, so the next 0-to-90
                    // step starts without a visible jump.
                    if (orientation == 0) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 0f, 90f);
                        anim.setDuration(500);
                        anim.start();
                        orientation++;
                    } else if (orientation == 1) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 90f, 180f);
                        anim.setDuration(500);
                        anim.start();
                        orientation++;
                    } else if (orientation == 2) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 180f, 270f);
                        anim.setDuration(500);
                        anim.start();
                        orientation++;
                    } else if (orientation == 3) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 270f, 360f);
                        anim.setDuration(500);
                        anim.start();
                        orientation = 0;
                    }
                    return true;
                });

                profile.setOnClickListener(v -> {
                    // Passes the file path, not the bitmap, so the viewer loads the image itself.
                    Intent intent = new Intent(Account.this, ImageActivity.class);
                    intent.putExtra("profile_picture_path", picturePath);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                });
            }
        }

        username.setText(String.format(getResources().getString(R.string.space_username), firstName, lastName));
        backButton = findViewById(R.id.account_back_button);
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
        });

        usedSpace = findViewById(R.id.account_backup_used_space);
        usedSpace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        freeSpace = findViewById(R.id.account_backup_free_space);
        freeSpace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        graphical = findViewById(R.id.account_graphic_image_backup);

        // Waits one second before drawing so the image view has been laid out, because
        // createBitmap in designGraphic throws for a zero width or height.
        new CountDownTimer(1000, 1) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                designGraphic();
            }
        }.start();
    }

    /**
     * Needs package_space to parse as an integer, total_size in the same unit, and graphical to
     * have a nonzero size. For example, a package of 5000 with a total of 1250 gives a 90-degree
     * used wedge and 3750 free, shown as 3.75 after dividing by 1000.
     */
    public void designGraphic() {
        Log.v("Used Space: " + unit_package_space, " Full Space: " + totalSize);
        // Sweep angle of the used part of the package
        double rotated = ((totalSize * 360) / Integer.parseInt(unit_package_space));

        // Integer.parseInt above rejects decimals while Double.parseDouble here accepts them, so
        // package_space has to be a whole number for both to succeed.
        double freeMegabytes = Double.parseDouble(unit_package_space) - totalSize;

        double freeGigabytes = freeMegabytes / 1000;
        // The ".00" pattern with RoundingMode.DOWN truncates to two decimals and prints no leading
        // zero, so 3.7509 shows as "3.75" and 0.5 as ".50".
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);

        Bitmap bitmap = Bitmap
                .createBitmap(graphical.getWidth(), graphical.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(50.0f);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#808080"));

        // Background ring
        RectF rectF = new RectF(20 + 10, 20 + 10,
                bitmap.getWidth() - 20 - 10, bitmap.getHeight() - 20 - 10);
        // Angles start at 3 o'clock and run clockwise, so 270 is 12 o'clock. The full 360-degree
        // sweep draws the grey backdrop ring behind the whole chart.
        canvas.drawArc(rectF, 270, 360, true, paint);

        // Used space
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(this, R.color.screen_blue));
        paint.setAntiAlias(true);
        paint.setShadowLayer(5, 0, 0, Color.BLACK);
        // The cast truncates the sweep, so 90.7 degrees draws as 90. With useCenter true the arc
        // is drawn as a filled wedge from the centre.
        canvas.drawArc(rectF, 270, (int) rotated, true, paint);

        // Grey free space
        paint.setColor(Color.parseColor("#E0E0E0"));
        // Starts where the used wedge ends and takes the remaining sweep, so the two sweeps add up
        // to 360.
        canvas.drawArc(rectF, 270 + (int) rotated, 360 - (int) rotated, true, paint);

        graphical.setImageBitmap(bitmap);

        // Scale-in animation for the graph
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(400);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        // Grows the chart from nothing around the view's centre over 400 ms.
        graphical.startAnimation(scaleAnimation);

        usedSpace.setTextColor(ContextCompat.getColor(this, R.color.screen_blue));
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so
        // 1250.0 becomes "1250.00".
        String usedMegabytesStr = String.format(Locale.ENGLISH, "%.2f", totalSize);
        usedSpace.setText(String.format(getResources().getString(R.string.used_space_label), usedMegabytesStr));

        String freeGigabytesStr = decimalFormat.format(freeGigabytes);
        freeSpace.setText(String.format(getResources().getString(R.string.free_space_label), freeGigabytesStr));
    }

    /**
     * Returns a new bitmap of the same size with the pixels outside the inscribed oval made
     * transparent. A non-square input gives an ellipse rather than a circle.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the white oval was drawn, which clips the photo to
        // that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // Recycles the input bitmap, so callers must not use it afterwards.
        bitmap.recycle();

        return output;
    }

    /**
     * Uses the same slide-out as the back button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
    }

    /**
     * Draws a blue 135-degree arc starting at 12 o'clock on a new 180x180 bitmap. The arc is inset
     * 24 pixels so the 12-pixel stroke and its shadow stay inside the bitmap.
     */
    public Bitmap RotatingArrow() {
        Bitmap rotatedBitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotatedBitmap);
        Paint myPaint = new Paint();
        myPaint.setAntiAlias(true);
        RectF rect;
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(12.0f);
        myPaint.setColor(Color.parseColor("#0C7EC0"));
        rect = new RectF(2 * 12, 2 * 12, canvas.getWidth() - 2 * 12, canvas.getHeight() - 2 * 12);
        myPaint.setShadowLayer(2, 0, 0, Color.BLACK);
        canvas.drawArc(rect, 270, 135, false, myPaint);
        return rotatedBitmap;
    }
}
