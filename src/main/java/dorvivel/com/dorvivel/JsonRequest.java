package dorvivel.com.dorvivel;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an address with a GET and gives back the answer as text.
 */
class JsonRequest {

    /**
     * Never null: a failure gives a text starting with "Exception".
     */
    String makeHttpRequest(String url) {
        try {
            // Only openConnection and readBody can throw here; any exception, including a
            // malformed address, ends in the catch.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            return JsonParser.readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            // The text starts with "Exception:" and then the exception's own text, which no JSON
            // parser takes as an object.
            return "Exception: " + e;
        }
    }
}
