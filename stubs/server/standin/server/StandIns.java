/*
 * Starts the stand-ins for the tests: a JUnit RunListener, named in surefire's configuration, that starts the S3
 * stand-in and the back end once per test JVM before the first test and stops them when the JVM exits. Tests
 * reach them over HTTPS only: Robolectric loads test classes again, so they share no static state with this.
 */
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandIns extends RunListener {

    private static boolean started;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        File dir = new File(System.getProperty("standin.dir"));
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        S3 s3 = new S3();
        Backend backend = new Backend(s3);
        Endpoints.register(backend);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            backend.stop();
            try {
                s3.stop();
            } catch (InterruptedException ignored) {
            }
        }));
        s3.start(dir, password);
        backend.start(443, sslContext(new File(dir, "server.p12"), password.toCharArray()));
    }

    private static SSLContext sslContext(File keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }
}
