/*
 * Opens the user's portal page in a WebView, reusing the forgot-password layout. The WebView stays
 * hidden behind a loading indicator until onPageFinished, then is shown, and links the page
 * follows load in the same WebView. The username is URL-encoded into the query, so an absent extra
 * sends an empty value.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The insurance portal's page of the user (extra "username") in a WebView, as ForgotPassword shows the portal.
 */
public class MobInsurance extends Activity {

    public static final String MOB_INSURANCE = "https://insurance-portal.example/mobinsurance.php?username=";
    WebView webView;
    AVLoadingIndicatorView indicatorView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view ids below belong to this layout; its snackbar frame is hidden on this screen.
        setContentView(R.layout.activity_forgot_password);

        FrameLayout snackbar = findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);

        String username = getIntent().getStringExtra("username");
        indicatorView = findViewById(R.id.activity_forgot_password_loader_indicator);
        indicatorView.show();

        webView = findViewById(R.id.forgot_password_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                indicatorView.hide();
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        try {
            // Every Java platform supports UTF-8, so the catch is not reached in practice; "a b"
            // is sent as "a+b".
            webView.loadUrl(MOB_INSURANCE + URLEncoder.encode(username == null ? "" : username, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
