/*
 * Takes the user through paying an unpaid invoice. It finds the invoice, asks a server for a
 * payment signature, then posts a payment form to a card gateway inside a WebView and returns to
 * Login once the gateway lands on the callback page. Control runs from onCreate to getInvoice or
 * getParameteres (a background lookup), then to decryptSignature (a second background request),
 * then to the WebView post. The steps hand data over through shared fields: invoiceId, ammount and
 * clientId feed the signature request, and the returned signature and amount feed the gateway
 * form. If no invoice id is left after the lookup, ProductActivity is opened with action "delete"
 * instead.
 */
package dorvivel.com.dorvivel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class ExpiredActivity extends Activity {


    Internet internet;
    WebView webView;
    /**
     * lineEnd, twoHyphens and boundary together make the multipart delimiter line "--*****\r\n"
     * written before each form part. boundary must match the value given in the Content-Type
     * header.
     */
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    /**
     * Each background request reassigns this before opening its connection.
     */
    URL url;
    String clientId = "";
    public static String GET_INVOICE = "https://cloud.insurance-portal.example/get_invoice.php";
    /**
     * Holds the last raw response from getInvoice or getParameteres. decryptSignature parses its
     * own local copy and leaves this untouched.
     */
    String json = "";
    /**
     * Set by the invoice lookup and sent to the signature service. It is then overwritten by that
     * service's "ammount" reply before it goes into the gateway form.
     */
    String ammount = "" ;
    /**
     * Receives the "signature" value from the signature service and is sent as the gateway's
     * Signature field. It stays empty if that request fails before parsing.
     */
    String decryptedPassword = "";
    String strUrl = "";
    /**
     * Form-encoded gateway body, built in decryptSignature's onPostExecute and also logged after
     * every page load.
     */
    String postData = "";
    public static final String PREFS_NAME = "myPrefs";
    SharedPreferences preferences;
    Typewriter jccLabel;
    ImageView loader;
    String username  = "";
    /**
     * An empty string means no invoice is known. It starts from the intent extra, may be replaced
     * by a server lookup, and decides the branch in onCreate and in both lookups' onPostExecute.
     */
    String invoiceId = "";

    RelativeLayout jccLayout;
    FrameLayout snackbar;
    TextView snackbarText;
    ImageView snackbarIcon;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expired);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            invoiceId = extras.getString("invoice_id", "");
            username = extras.getString("username", "");

        }

        preferences = getSharedPreferences(PREFS_NAME,0);
        // Empty when no client id has been stored. It is sent to both the lookup and signature
        // services and becomes the first half of OrderID.
        clientId = preferences.getString("client_id","");
        strUrl = "https://jccpg.jccsecure.com/EcomPayment/RedirectAuthLink";

        snackbar = findViewById(R.id.main_snackbar_frame);
        snackbar.setVisibility(View.INVISIBLE);
        snackbarText = findViewById(R.id.snackbar_main_text);
        snackbarText.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        snackbarIcon = findViewById(R.id.snackbar_icon);
        snackbar.bringToFront();

        loader = findViewById(R.id.activity_expired_loader);

        webView = findViewById(R.id.activity_expired_webview);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        webView.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCachePath( getApplicationContext().getCacheDir().getPath());
        webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT);
        // The WebView stays hidden until its first page finishes loading, so the redirect label is
        // what the user sees meanwhile.
        webView.setVisibility(View.INVISIBLE);

        jccLayout = findViewById(R.id.activity_expired_jcc_redirect_layout);
        jccLabel = findViewById(R.id.activity_expired_jcc_redirect_label);
        jccLabel.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        jccLabel.setShadowLayer(2,0,0,Color.BLACK);
        jccLayout.setVisibility(View.VISIBLE);
        jccLabel.bringToFront();
        // The Typewriter label reveals its text one character every 50 ms.
        jccLabel.setCharacterDelay(50);
        jccLabel.animateText(getResources().getString(R.string.jcc_redirect_label));

        // With no invoice id from the caller, the client's invoice list is searched for an unpaid
        // one; otherwise that single invoice is fetched.
        if(invoiceId.equals("")) {
            getParameteres();
        } else {
            getInvoice();
        }
    }

    public void getInvoice() {

        internet = new Internet(this);

        // When offline, only the snackbar is shown. No request runs and the screen stays on the
        // redirect label.
        if(internet.isAvailable()) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        JsonParser jsonParser = new JsonParser();
                        // Sends the invoice id as the "invoice_id" field to GET_INVOICE; the raw
                        // reply is parsed below.
                        jsonParser.request(new String[] {"invoice_id"},new String[] {invoiceId});
                        json = jsonParser.makeHttpRequest(GET_INVOICE);

                        System.out.println("Get Invoice: " + json);

                        JSONObject object = new JSONObject(json);

                        ammount = object.getString("total");
                        // The server's invoice id replaces the extra. If parsing throws first,
                        // invoiceId keeps the extra's value and ammount keeps whatever was set
                        // before the failure.
                        invoiceId = object.getString("invoiceid");

                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    loader.clearAnimation();
                    loader.setVisibility(View.INVISIBLE);

                    // A non-empty id moves on to the signature request. An empty one sends the
                    // user to ProductActivity with action "delete".
                    if(!invoiceId.equals("")) {
                        decryptSignature();
                    } else {
                        Intent intent = new Intent(ExpiredActivity.this,ProductActivity.class);
                        intent.putExtra("username", username);
                        intent.putExtra("action", "delete");
                        // finish only schedules closing, so startActivity and the transition below
                        // still take effect.
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.animation1, R.anim.animation);
                    }

                    super.onPostExecute(aVoid);
                }
            }.execute();

        } else {
            showSnackbar(R.drawable.no_internet_connection,getResources().getString(R.string.no_internet_connection));
        }

    }



    /**
     * Used when no invoice id arrived. It posts client_id as a multipart form to the invoice list
     * service and picks an unpaid invoice from the reply.
     */
    public void getParameteres() {

        internet = new Internet(this);

        if (internet.isAvailable()) {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {

                        url = new URL("https://cloud.insurance-portal.example/get_invoices.php");

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        // The connect and read steps each give up after 60 seconds, which ends in
                        // the catch below.
                        connection.setConnectTimeout(60 * 1000);
                        connection.setReadTimeout(60 * 1000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                        // Each part is a delimiter line, a Content-Disposition header, a blank
                        // line, the value, then a line end.
                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"client_id\"" + lineEnd);
                        dataOutputStream.writeBytes(lineEnd);
                        dataOutputStream.writeBytes(clientId);
                        dataOutputStream.writeBytes(lineEnd);

                        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        dataOutputStream.flush();

                        InputStream inputStream = connection.getInputStream();
                        StringBuilder sb = new StringBuilder();

                        int in;
                        // Reads one byte at a time until the stream reports -1 at its end.
                        while ((in = inputStream.read()) != -1) {
                            sb.append((char) in);
                        }

                        json = sb.toString();

                        JSONObject obj = new JSONObject(json);
                        JSONObject objInv = obj.getJSONObject("invoices");
                        JSONArray arr = objInv.getJSONArray("invoice");

                        // Later matches overwrite earlier ones, so the last "Unpaid" entry wins.
                        // For statuses [Paid id 5, Unpaid id 7, Unpaid id 9], invoiceId becomes
                        // "9" with that entry's total. With no unpaid entry, invoiceId stays as it
                        // was.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.getJSONObject(i);

                            if (object.getString("status").equals("Unpaid")) {
                                invoiceId = object.getString("id");
                                ammount = object.getString("total");
                            }
                        }

                        System.out.print("Get Invoices: " + json + "\n");

                        connection.disconnect();

                    } catch (Exception e) {
                        // Any network or JSON failure lands here and leaves invoiceId and ammount
                        // unchanged.
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    if (!invoiceId.equals("")) {
                        decryptSignature();
                    } else {
                        Intent intent = new Intent(ExpiredActivity.this, ProductActivity.class);
                        intent.putExtra("username", username);
                        intent.putExtra("action", "delete");
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.animation1, R.anim.animation);
                    }

                    super.onPostExecute(aVoid);
                }
            }.execute();
        } else {
            showSnackbar(R.drawable.no_internet_connection,getResources().getString(R.string.no_internet_connection));
        }

    }

    /**
     * Posts invoice_id, ammount and client_id as multipart parts to the decrypt service and reads
     * back the signature and amount. On the UI thread it then builds the gateway form and posts it
     * into the WebView. onPostExecute runs even when the request failed.
     */
    public void decryptSignature() {
       new AsyncTask<Void,Void,Void>() {

           @Override
           protected void onPreExecute() {
               super.onPreExecute();
           }

           @Override
           protected Void doInBackground(Void... voids) {
               try {
                   url = new URL("https://cloud.insurance-portal.example/decrypt.php");

                   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                   connection.setDoInput(true);
                   connection.setDoOutput(true);
                   connection.setUseCaches(false);
                   connection.setConnectTimeout(60 * 1000);
                   connection.setRequestMethod("POST");
                   connection.setRequestProperty("Connection", "Keep-Alive");
                   connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                   DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                   dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                   dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"invoice_id\"" + lineEnd);
                   dataOutputStream.writeBytes(lineEnd);
                   dataOutputStream.writeBytes(invoiceId);
                   dataOutputStream.writeBytes(lineEnd);

                   dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                   dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"ammount\"" + lineEnd);
                   dataOutputStream.writeBytes(lineEnd);
                   dataOutputStream.writeBytes(ammount);
                   dataOutputStream.writeBytes(lineEnd);

                   dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                   dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"client_id\"" + lineEnd);
                   dataOutputStream.writeBytes(lineEnd);
                   dataOutputStream.writeBytes(clientId);
                   dataOutputStream.writeBytes(lineEnd);

                   dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                   dataOutputStream.flush();

                   InputStream inputStream = connection.getInputStream();
                   StringBuilder sb = new StringBuilder();

                   int in;
                   while ((in = inputStream.read()) != -1) {
                       sb.append((char) in);
                   }

                   // This local shadows the json field, so the field still holds the invoice
                   // lookup reply.
                   String json = sb.toString();


                   JSONObject jsonObject = new JSONObject(json);

                   decryptedPassword = jsonObject.getString("signature");
                   // The amount from this reply replaces the one sent, so the gateway receives the
                   // server's figure.
                   ammount = jsonObject.getString("ammount");

                   ACRA.log.v("RESPONSE: "," " + decryptedPassword);

               } catch (Exception e ){
                   // On failure the error is only logged through ACRA. decryptedPassword and
                   // ammount keep their earlier values for the form built next.
                   ACRA.log.v("Error: ",e.toString());
               }

               return null;
           }

           @Override
           protected void onPostExecute(Void aVoid) {

               snackbarText.setText(getResources().getString(R.string.account_created));

               try {
                   // Every value is URL-encoded before joining with "&". OrderID joins clientId
                   // and invoiceId with "/", so client "12" and invoice "345" give "12%2F345".
                   postData =
                           "Version=" + URLEncoder.encode("1.0.0","UTF-8") +
                           "&MerID=" + URLEncoder.encode("YOUR_MERCHANT_ID","UTF-8") + "&AcqID=" + URLEncoder.encode("YOUR_ACQUIRER_ID","UTF-8") +
                           "&MerRespURL=" + URLEncoder.encode("https://insurance-portal.example/modules/gateways/callback/gatewaymodule.php","UTF-8") +
                           "&PurchaseAmt=" + URLEncoder.encode(ammount,"UTF-8") +
                           "&PurchaseCurrency=" + URLEncoder.encode("978","UTF-8") +
                           "&PurchaseCurrencyExponent=" + URLEncoder.encode("2","UTF-8") +
                           "&OrderID=" + URLEncoder.encode(clientId + "/" + invoiceId,"UTF-8") +
                           "&CaptureFlag=" + URLEncoder.encode("A","UTF-8") +
                           "&Signature=" + URLEncoder.encode(decryptedPassword,"UTF-8") +
                           "&SignatureMethod=" + URLEncoder.encode("SHA1","UTF-8");

               } catch(UnsupportedEncodingException e) {
                   e.printStackTrace();
               }

               // Sends postData as the POST body of the gateway request. After URL encoding the
               // body is plain ASCII, so the default charset of getBytes does not change it.
               webView.postUrl(strUrl,postData.getBytes());

               // This client handles every load after the initial post.
               webView.setWebViewClient(new WebViewClient() {

                   @Override
                   public void onPageFinished(WebView view, String url) {
                       super.onPageFinished(view, url);

                       // Each finished page shows the WebView and hides the redirect label layout.
                       view.setVisibility(View.VISIBLE);
                       jccLayout.setVisibility(View.INVISIBLE);

                       // Only an exact match with the callback URL counts, so the same page with a
                       // query string appended would not. On a match, state_subscription is stored
                       // as true and Login opens after 1.5 s.
                       if (url.equals("https://insurance-portal.example/modules/gateways/callback/gatewaymodule.php")) {
                           SharedPreferences.Editor editor = preferences.edit();
                           editor.putBoolean("state_subscription", true);
                           editor.commit();

                           // delay moving to Login activity

                           new CountDownTimer(1500, 1) {
                               @Override
                               public void onTick(long l) {

                               }

                               @Override
                               public void onFinish() {
                                   // finish is called before startActivity, so this activity does
                                   // not stay on the back stack behind Login.
                                   Intent intent = new Intent(ExpiredActivity.this, Login.class);
                                   finish();
                                   startActivity(intent);
                                   overridePendingTransition(R.anim.animation1, R.anim.animation);
                               }
                           }.start();
                           // end time delay
                       }

                       Log.v("POST_DATA: ", postData);
                       Log.v("URL: ", view.getUrl());

                   }

                   @Override
                   public boolean shouldOverrideUrlLoading(WebView view, String url) {
                       // Links stay inside this WebView instead of opening another app. Returning
                       // true tells the WebView the load was already handled here.
                       view.loadUrl(url);


                       return true;
                   }

               });

               snackbarText.setText(getResources().getString(R.string.account_created));

               super.onPostExecute(aVoid);
           }
       }.execute();

    }

    /**
     * Builds a 180×180 bitmap with an open arc stroked 8 px wide in cloud_text_color.
     */
    public Bitmap RotatingWhiteArrow() {

        Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw an open arc
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(ContextCompat.getColor(this,R.color.cloud_text_color));
        // The oval is inset 24 px, spanning 24 to 156 on both axes. The arc starts at 270° (the
        // top; angles run clockwise from three o'clock) and sweeps 135° to 45°. useCenter is
        // false, so no lines go to the centre.
        canvas.drawArc(new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24), 270, 135, false, paint);



        return bitmap;
    }

    /**
     * Slides the snackbar down into view with the given icon and text, then slides it back up
     * after 2 s.
     */
    public void showSnackbar(int resource, String text) {

        snackbarIcon.setImageResource(resource);
        snackbarText.setText(text);

        snackbar.setVisibility(View.VISIBLE);
        // Moves from one own-height above the top to y = 0 over 400 ms. If the frame has not been
        // laid out, its height is 0 and no motion is seen.
        ObjectAnimator animator = ObjectAnimator.ofFloat(snackbar,"y", -snackbar.getHeight(), 0);
        animator.setDuration(400);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // onTick does nothing; only onFinish matters. It fires after 2 s and reverses the slide.
        new CountDownTimer(2000,1) {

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
