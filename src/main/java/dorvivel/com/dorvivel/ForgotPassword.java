/*
 * Shows the website's password reset page in a WebView and hides its header and footer with
 * injected JavaScript. After each page finishes, a background thread checks once a second on the
 * UI thread whether the page has content. When it does, the spinner is hidden, the WebView is
 * shown and status_forgot_password is set in the "myPrefs" preferences. The snackbar is set up
 * with the logo and a please-wait text but starts invisible.
 */
package dorvivel.com.dorvivel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

public class ForgotPassword extends Activity {

    public static final String FORGOT_PASSWORD = "https://insurance-portal.example/pwreset.php";
    WebView webView;
    AVLoadingIndicatorView indicatorView;
    SharedPreferences preferences;

    FrameLayout snackbar;
    TextView snackbarText;
    ImageView snackbarIcon;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        snackbar = findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        snackbarIcon = findViewById(R.id.snackbar_icon);
        snackbar.bringToFront();

        snackbarIcon.setImageResource(R.mipmap.dorvivel_logo_redesign);
        snackbarText.setText(getResources().getString(R.string.please_wait));
        snackbar.setVisibility(View.INVISIBLE);

        preferences = getSharedPreferences("myPrefs", MODE_PRIVATE);

        webView = findViewById(R.id.forgot_password_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        indicatorView = findViewById(R.id.activity_forgot_password_loader_indicator);
        indicatorView.show();
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCachePath( getApplicationContext().getCacheDir().getPath());
        // A cached copy of the page is used when one exists, even if it is stale; the network is
        // used only when there is none.
        webView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(FORGOT_PASSWORD);
        // The page stays hidden behind the loading indicator until the polling below sees content.
        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page and sets display none on the elements with ids
                // "header" and "footer". It throws inside the page if either element is missing.
                webView.loadUrl("javascript:(function(){document.getElementById('header').style.display='none';document.getElementById('footer').style.display='none';})()");

                // Each finished page starts its own polling thread, so several can run at once
                // after redirects.
                new Thread() {
                    public void run() {
                        try {

                            // Each pass sleeps one second, then posts the content check to the UI
                            // thread, because WebView may only be touched there.
                            while (!isInterrupted()) {


                                Thread.sleep(1000);
                                runOnUiThread(() -> {

                                    if (webView.getContentHeight() > 0) {

                                        indicatorView.hide();
                                        // Inside the lambda, this is the polling thread, so this
                                        // interrupts it. The thread then either leaves the loop or
                                        // its sleep throws and the catch below ends it.
                                        this.interrupt();

                                        webView.setVisibility(View.VISIBLE);

                                        SharedPreferences.Editor editor = preferences.edit();
                                        // Stored with commit, which writes synchronously on the UI
                                        // thread.
                                        editor.putBoolean("status_forgot_password", true);
                                        editor.commit();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    };
                }.start();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every link inside this WebView. Returning true tells it the load was
                // already handled.
                view.loadUrl(url);
                return true;
            }

        });

    }

    /**
     * Slides the snackbar down into view with the given icon and text over 400 ms, then back up
     * after 5 s.
     */
    public void showSnackbar(int resource, String text) {

        snackbarIcon.setImageResource(resource);
        snackbarText.setText(text);

        snackbar.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar,"y", -snackbar.getHeight(), 0);
        animator.setDuration(400);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // onTick does nothing. Only onFinish, after 5000 ms, matters; it reverses the slide using
        // the frame's current height.
        new CountDownTimer(5000,1) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar,"y", 0, -snackbar.getHeight());
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();

            }
        }.start();
    }
}
