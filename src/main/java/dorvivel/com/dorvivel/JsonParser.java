package dorvivel.com.dorvivel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the parameters set by request() to a back-end address as an
 * application/x-www-form-urlencoded body and gives back the answer as text.
 * Values are sent as given: callers URL-encode the ones that need it.
 */
class JsonParser {

    private String[] names = new String[0];
    private String[] values = new String[0];

    void request(String[] names, String[] values) {
        this.names = names;
        this.values = values;
    }

    /**
     * Never null: a failure gives a text starting with "Exception".
     */
    String makeHttpRequest(String url) {
        StringBuilder body = new StringBuilder();
        // Pairs are joined with "&". For example, names {a, b} with values {1, null} give
        // "a=1&b=".
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                body.append("&");
            }
            // Names are sent unencoded. values must be at least as long as names.
            body.append(names[i]).append("=").append(values[i] == null ? "" : values[i]);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            // For an error status, readBody throws, and the catch turns that into the "Exception"
            // text.
            return readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception: " + e;
        }
    }

    /**
     * HttpParseFile shares this method. It reads the whole answer into memory, then disconnects.
     */
    static String readBody(HttpURLConnection connection) throws java.io.IOException {
        InputStream input = connection.getInputStream();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            result.write(buffer, 0, read);
        }
        input.close();
        connection.disconnect();
        return result.toString("UTF-8");
    }
}
