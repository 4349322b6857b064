// Stand-in for the outside providers' servers: one local JDK HTTP server on 127.0.0.1 with a handler per provider path prefix.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ProviderServer {

    /** Path prefix -> handler class name; a class that is not there is skipped. */
    private static final String[][] HANDLERS = {
            {"/taxopenservice", "host.providers.ZwyHandler"},
            {"/open/api", "host.providers.YzfHandler"},
            {"/v2", "host.providers.QxyHandler"},
            {"/AGG", "host.providers.QxyHandler"},
            {"/servyou", "host.providers.CloudccHandler"},
            {"/xn", "host.providers.XnHandler"},
            {"/iras", "host.providers.IrasHandler"},
            {"/gxsj", "host.providers.GxsjHandler"},
    };

    private static final String FILES = "/files/";
    private static final Map<String, byte[]> FILE_DATA = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String baseUrl;

    private ProviderServer() {
    }

    /** Starts the server once; returns its base URL "http://127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server != null) {
            return baseUrl;
        }
        int port = Integer.parseInt(System.getProperty("provider.port", "0"));
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            Map<String, HttpHandler> made = new ConcurrentHashMap<>();
            for (String[] h : HANDLERS) {
                HttpHandler handler = made.computeIfAbsent(h[1], ProviderServer::load);
                if (handler != null && handler != NONE) {
                    s.createContext(h[0], handler);
                }
            }
            s.createContext("/files", ProviderServer::serveFile);
            s.start();
            server = s;
            baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("provider server could not start on port " + port, e);
        }
    }

    /** Stops the server (host.Run's main does this before it exits). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            baseUrl = null;
        }
    }

    public static String baseUrl() {
        return start();
    }

    /** Keeps the bytes under the name and returns the URL that serves them. */
    public static String putFile(String name, byte[] bytes) {
        FILE_DATA.put(name, bytes);
        return baseUrl() + FILES + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static final HttpHandler NONE = exchange -> { };

    private static HttpHandler load(String className) {
        try {
            return (HttpHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return NONE;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith(FILES) ? path.substring(FILES.length()) : "";
        byte[] body = FILE_DATA.get(name);
        try (HttpExchange e = ex) {
            if (body == null) {
                e.sendResponseHeaders(404, -1);
                return;
            }
            e.getResponseHeaders().set("Content-Type", "application/octet-stream");
            e.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = e.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
