// Stand-in for the outside providers' servers: one local JDK HTTP server on 127.0.0.1 with a handler per provider path prefix.
package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
    /** How to empty each map or list a handler keeps its state in. */
    private static final List<Runnable> STATE = new CopyOnWriteArrayList<>();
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

    /** Registers a map a handler keeps its state in, so that reset() empties it. */
    public static <T extends Map<?, ?>> T state(T map) {
        STATE.add(map::clear);
        return map;
    }

    /** Registers a list or set a handler keeps its state in, so that reset() empties it. */
    public static <T extends Collection<?>> T state(T items) {
        STATE.add(items::clear);
        return items;
    }

    /** Forgets what every handler holds (tests that need a fresh server call it). */
    public static void reset() {
        STATE.forEach(Runnable::run);
    }

    /** The request body as text, trimmed. */
    public static String body(HttpExchange e) throws IOException {
        return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /** The request body as a JSON object; an empty body is an empty object. */
    public static JSONObject jsonBody(HttpExchange e) throws IOException {
        JSONObject json = JSON.parseObject(body(e));
        return json == null ? new JSONObject() : json;
    }

    /** Sends the JSON text with the status and closes the exchange. */
    public static void send(HttpExchange e, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        try (HttpExchange x = e) {
            x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = x.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The URL-decoded parameters of a raw query string (a value that is not validly encoded is taken as it is). */
    public static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A PNG image showing the text, for the screenshots the providers hand out. */
    public static byte[] png(String text) {
        BufferedImage img = new BufferedImage(480, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 40);
        g.setColor(Color.BLACK);
        g.drawString(text, 8, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF showing the text, for the returns and vouchers the providers hand out. */
    public static byte[] pdf(String text) {
        String safe = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 40 780 Td (" + safe + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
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
