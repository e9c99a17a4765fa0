/*
 * Fetches S3 connection settings from the backend and stores them in the myPrefs shared
 * preferences under s3_endpoint, s3_api_key, s3_secret_key and s3_bucket. RetrievePhotosActivity
 * reads those keys. All the work happens in the constructor, which also permits network access on
 * the calling thread.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.net.URLEncoder;

import org.json.JSONObject;

class S3ClientCredentials
{

    /**
     * These stay empty unless the reply parses; a failure partway leaves earlier fields set and
     * nothing saved.
     */
    String ENDPOINT = "";
    String API_KEY = "";
    String SECRET_KEY = "";
    String BUCKET = "";

    S3ClientCredentials(Context context)
    {

        SharedPreferences settings = context.getSharedPreferences("myPrefs",Context.MODE_PRIVATE);

        // Network access on the calling thread is allowed so the constructor can run the request
        // there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try
        {
            JsonParser jsonParser= new JsonParser();

            jsonParser.request(new String[] {

                    "username"

            }, new String[] {

                    URLEncoder.encode("","UTF-8")
            });

            String output = jsonParser.makeHttpRequest("https://backend.example/get_s3_credentials.php");
            System.out.println("S3 Credentials received");
            JSONObject obj = new JSONObject(output);

            ENDPOINT     = obj.getString("endpoint");
            API_KEY      = obj.getString("key");
            SECRET_KEY   = obj.getString("secret");
            BUCKET       = obj.getString("bucket");

            SharedPreferences.Editor editor = settings.edit();

            editor.putString("s3_endpoint", ENDPOINT);
            editor.putString("s3_api_key",API_KEY);
            editor.putString("s3_secret_key", SECRET_KEY);
            editor.putString("s3_bucket", BUCKET);

            // commit writes synchronously, so the values are in preferences when the constructor
            // returns.
            editor.commit();

        }
        catch(Exception e)
        {
            // Any failure, in the request, the JSON parse or a missing field, is only printed, and
            // the constructor still returns normally.
            e.printStackTrace();
        }

    }
}
