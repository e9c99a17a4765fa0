/*
 * Fetches a picture over the network on the calling thread, with strings[0] as a search term and
 * strings[1] as a username. If the profile-image check answers exactly "success", the user's
 * avatar is downloaded. Otherwise an image search for the term asks for ten results and one of
 * them is downloaded at random. Every failure returns null.
 */
package dorvivel.com.dorvivel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceRequest {

    Bitmap getDeviceImage(String ... strings) {
        Bitmap bitmap;
        JsonParser jsonParser = new JsonParser();
        jsonParser.request(new String[]{"username"}, new String[]{strings[1]});
        String response = jsonParser.makeHttpRequest("https://cloud.filevault.example/check_user_profile_image.php");
        // Any other reply, including an error text, falls through to the image search.
        if (response.equals("success")) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size below 1 is treated as 1, so the image decodes at full size.
                options.inSampleSize = 0;
                bitmap = BitmapFactory.decodeStream(((HttpURLConnection) new URL("https://cloud.filevault.example/files/avatars/"+strings[1]+"_avatar.jpg").openConnection()).getInputStream(),null, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            System.out.println("***DEVICE ICON PARSER***SUCCESS");
            return bitmap;
        }
        else {
            ArrayList<String> imageArray = new ArrayList<>();
            Random random = new Random();
            try {
                JsonRequest json = new JsonRequest();
                String url = "https://api.qwant.com/api/search/images?count=" + 10 + "&offset=1&q=" + strings[0];

                JSONObject jsonObject = new JSONObject(json.makeHttpRequest(url));
                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONObject resultObject = dataObject.getJSONObject("result");
                // Expects the reply shaped as data.result.items, each item with a "media" URL.
                JSONArray items = resultObject.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    imageArray.add(item.getString("media"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 0;
                // With no items, nextInt(0) throws IllegalArgumentException, which is caught and
                // returns null; with ten items, each index 0..9 is equally likely.
                bitmap = BitmapFactory.decodeStream(((HttpURLConnection) new URL(imageArray.get(random.nextInt(imageArray.size()))).openConnection()).getInputStream(), null, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            System.out.println("***DEVICE ICON PARSER***SUCCESS");
            return bitmap;
        }
    }
}
