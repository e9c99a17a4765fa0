/*
 * Keeps the parameter and file arrays set before makeHttpRequest and reuses them on later calls.
 * Each request streams the text parts, then each file's bytes, then the closing boundary, and
 * reads the reply through JsonParser.readBody. Arrays given to one setter must have matching
 * lengths.
 */
package dorvivel.com.dorvivel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the parameters set by request() and the files set by requestFile() to a back-end
 * address as a multipart/form-data body and gives back the answer as text.
 */
class HttpParseFile {

    /**
     * Fixed when the class loads and shared by every request; the hex time only makes it unlikely
     * to appear inside a file.
     */
    private static final String BOUNDARY = "Boundary" + Long.toHexString(System.currentTimeMillis());
    private static final String LINE_END = "\r\n";

    /**
     * Empty by default, so without setter calls the body holds only the closing boundary.
     */
    private String[] names = new String[0];
    private String[] values = new String[0];
    private String[] fieldNames = new String[0];
    private String[] fileNames = new String[0];
    private String[] paths = new String[0];

    /**
     * Names and values are paired by index; a shorter values array throws inside makeHttpRequest
     * and comes back as the "Exception" text.
     */
    void request(String[] names, String[] values) {
        this.names = names;
        this.values = values;
    }

    /**
     * Paired by index: the form field, the file name the server is told, and the local path whose
     * bytes are sent.
     */
    void requestFile(String[] fieldNames, String[] fileNames, String[] paths) {
        this.fieldNames = fieldNames;
        this.fileNames = fileNames;
        this.paths = paths;
    }

    /**
     * Never null: a failure gives a text starting with "Exception".
     */
    String makeHttpRequest(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The header's boundary must match the separators written into the body, or the server
            // cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream output = connection.getOutputStream();
            for (int i = 0; i < names.length; i++) {
                write(output, "--" + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"" + names[i] + "\"" + LINE_END + LINE_END
                        + (values[i] == null ? "" : values[i]) + LINE_END);
            }
            for (int i = 0; i < fieldNames.length; i++) {
                write(output, "--" + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"" + fieldNames[i] + "\"; filename=\"" + fileNames[i] + "\"" + LINE_END
                        + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                // Each file is copied in 4 KB chunks, so a large file is never held in memory
                // whole.
                InputStream file = new FileInputStream(paths[i]);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = file.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                file.close();
                // The CRLF ends the file's bytes before the next boundary line.
                write(output, LINE_END);
            }
            // The trailing "--" marks the end of the multipart body.
            write(output, "--" + BOUNDARY + "--" + LINE_END);
            output.close();
            // An HTTP error status makes getInputStream throw, so that case also comes back as the
            // "Exception" text.
            return JsonParser.readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception: " + e;
        }
    }

    private void write(OutputStream output, String text) throws java.io.IOException {
        // Every text part is encoded as UTF-8, so non-ASCII names reach the server unchanged.
        output.write(text.getBytes("UTF-8"));
    }
}
