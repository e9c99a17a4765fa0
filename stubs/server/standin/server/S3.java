/*
 * Stand-in for the S3 bucket whose endpoint and keys the back end hands out: S3Proxy (the jar the build copies
 * into target/standin), run as its own process, keeping objects in its memory and answering HTTPS with the back
 * end's key store. The app reaches it as s3.example:<port> (stubs/hosts) in path style. Its in-memory store lists
 * a folder object ("E/Photos/", as Login makes them) under its own prefix as S3 does; the filesystem store
 * doesn't.
 */
package standin.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3 {

    public static final String HOST = "s3.example";
    public final String bucket = "backup";
    public final String key = "standin-key";
    public final String secret = "standin-secret";
    public final int port;
    private Process process;

    S3() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    /**
     * host:port; the back end hands it out with https://, which the S3 client then uses whatever protocol it
     * asks for.
     */
    public String endpoint() {
        return HOST + ":" + port;
    }

    /** Starts S3Proxy on an empty store and creates the bucket once it answers. */
    void start(File dir, String password) throws Exception {
        Properties conf = new Properties();
        conf.setProperty("s3proxy.secure-endpoint", "https://127.0.0.1:" + port);
        conf.setProperty("s3proxy.keystore-path", new File(dir, "server.p12").getPath());
        conf.setProperty("s3proxy.keystore-password", password);
        // With authorization "none", S3Proxy takes requests unsigned, so the key and secret the
        // back end hands out are never checked, unlike S3, which refuses an unsigned request to a
        // bucket that is not public.
        conf.setProperty("s3proxy.authorization", "none");
        conf.setProperty("jclouds.provider", "transient");
        conf.setProperty("jclouds.identity", key);
        conf.setProperty("jclouds.credential", secret);
        File file = new File(dir, "s3proxy.properties");
        try (FileWriter out = new FileWriter(file)) {
            conf.store(out, "S3 stand-in");
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                new File(dir, "s3proxy.jar").getPath(), "--properties", file.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.log")).start();
        for (int tries = 0; ; tries++) {
            try {
                HttpURLConnection put = (HttpURLConnection) new URL("https://" + endpoint() + "/" + bucket).openConnection();
                put.setRequestMethod("PUT");
                if (put.getResponseCode() != 200) {
                    throw new IOException("S3 stand-in: creating the bucket answered " + put.getResponseCode());
                }
                return;
            } catch (ConnectException e) {
                if (!process.isAlive() || tries == 600) {
                    throw new IOException("S3 stand-in did not start: see " + dir + "/s3proxy.log", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** The bucket's object keys under the prefix with their sizes in bytes, listed by S3Proxy page by page. */
    public Map<String, Long> objects(String prefix) throws IOException {
        Map<String, Long> objects = new LinkedHashMap<>();
        String token = null;
        do {
            String url = "https://" + endpoint() + "/" + bucket + "?list-type=2&prefix=" + encode(prefix)
                    + (token == null ? "" : "&continuation-token=" + encode(token));
            String listing;
            try (InputStream in = new URL(url).openStream()) {
                listing = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher object = Pattern.compile("<Key>([^<]*)</Key>.*?<Size>(\\d+)<", Pattern.DOTALL).matcher(listing);
            while (object.find()) {
                objects.put(unescape(object.group(1)), Long.parseLong(object.group(2)));
            }
            Matcher next = Pattern.compile("<NextContinuationToken>([^<]*)<").matcher(listing);
            token = listing.contains("<IsTruncated>true<") && next.find() ? unescape(next.group(1)) : null;
        } while (token != null);
        return objects;
    }

    /** Deletes the bucket's object of that key (deleting a missing key is no error). */
    public void delete(String objectKey) throws IOException {
        try {
            URL url = new URI("https", null, HOST, port, "/" + bucket + "/" + objectKey, null, null).toURL();
            HttpURLConnection delete = (HttpURLConnection) url.openConnection();
            delete.setRequestMethod("DELETE");
            if (delete.getResponseCode() / 100 != 2) {
                throw new IOException("S3 stand-in: deleting " + objectKey + " answered " + delete.getResponseCode());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String unescape(String xml) {
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }
}
