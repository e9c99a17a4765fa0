/*
 * One request to the back end stand-in: its fields from the query string and from an
 * application/x-www-form-urlencoded or multipart/form-data body, its file parts, and the answer.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {

    /** A file part of a multipart body. */
    public static class Part {
        public final String filename;
        public final byte[] bytes;

        Part(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private final HttpExchange exchange;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, Part> files = new HashMap<>();
    boolean answered;
    private boolean multipart;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        readForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart = true;
            String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            readMultipart(new String(body, StandardCharsets.ISO_8859_1), "--" + boundary);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** A field of the query string or the body, or null. */
    public String param(String name) {
        return params.get(name);
    }

    /**
     * A field as the app meant it, or null: the app URL-encodes most values it writes into multipart bodies by
     * hand, so those are decoded once more; form values are as param() gives them.
     */
    public String value(String name) {
        String value = params.get(name);
        return multipart && value != null ? decode(value) : value;
    }

    /** A file part of a multipart body, or null. */
    public Part file(String name) {
        return files.get(name);
    }

    public void reply(int status, String contentType, byte[] body) throws IOException {
        answered = true;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void text(String text) throws IOException {
        reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a JSONObject, a JSONArray or JSON text. */
    public void json(Object json) throws IOException {
        reply(200, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the back end's error, {"result": "error", "message": message}. */
    public void error(String message) throws IOException, JSONException {
        json(new JSONObject().put("result", "error").put("message", message));
    }

    private void readForm(String form) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** The body as Latin-1 text, one char a byte, so that file parts keep their bytes. */
    private void readMultipart(String body, String delimiter) {
        int at = body.indexOf(delimiter);
        while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
            int start = at + delimiter.length();
            int next = body.indexOf("\r\n" + delimiter, start);
            // The app's hand-built bodies may end without the closing boundary: the last part runs to the end.
            String part = next < 0 ? body.substring(start).replaceFirst("\r\n$", "") : body.substring(start, next);
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
            String name = attribute(headers, "name");
            if (name != null) {
                String value = part.substring(headersEnd + 4);
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    files.put(name, new Part(filename, value.getBytes(StandardCharsets.ISO_8859_1)));
                } else {
                    params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            at = next < 0 ? -1 : next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
