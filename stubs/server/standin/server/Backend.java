/*
 * Stand-in for the app's PHP back end (a server that can't be had): one HTTPS server on port 443 that answers
 * by path, whatever the host name, and keeps its state in memory (the cloud's in Cloud). Endpoint groups add their
 * paths with route() from their own classes, listed in Endpoints; a path ending in "/" answers the paths under it
 * that have no route of their own; an unknown path answers 404 and is printed to stderr.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class Backend {

    /** Answers one request of a path. */
    public interface Handler {
        void handle(Request request) throws Exception;
    }

    /** The S3 stand-in whose endpoint, keys and bucket the back end hands out. */
    public final S3 s3;
    /** The cloud storage's users, folders and files. */
    public final Cloud cloud = new Cloud();
    /** The clients, orders, invoices, services, products and SIM cards. */
    public final Accounts accounts = new Accounts();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private HttpsServer server;

    public Backend(S3 s3) {
        this.s3 = s3;
    }

    /** Answers requests of the path (like "/get_s3_credentials.php") on every host. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    void start(int port, SSLContext ssl) throws Exception {
        // One process at a time can hold the port: wait while another test run on this machine has it.
        for (int second = 0; server == null; second++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (second == 600) {
                    throw e;
                }
                if (second == 0) {
                    System.err.println("Back end stand-in: port " + port + " is taken, waiting for it");
                }
                Thread.sleep(1000);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange);
        try {
            Handler handler = routes.get(path);
            for (int at = path.lastIndexOf('/'); handler == null && at > 0; at = path.lastIndexOf('/', at - 1)) {
                handler = routes.get(path.substring(0, at + 1));
            }
            if (handler == null) {
                System.err.println("Back end stand-in: no endpoint " + path);
                request.reply(404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!request.answered) {
                request.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }
}
