// Part of the stand-ins for the provider SDKs and the other apps' services: a plain JDK HTTP POST used by
// com.ttk.agg.openapi.sdk.AggOpenAPI, com.xunoi.openapi.sdk.client.EncryptClient, host.dispatch.IscApicService
// and host.dispatch.MicroServiceApiDispatcher.
package host.dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HostHttp {

    private HostHttp() {
    }

    /** POSTs the body (UTF-8) and returns the answer's text, whatever its status; throws IOException when unreachable. */
    public static String post(String url, Map<String, String> headers, String body, int timeoutMillis) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(java.net.URI.create(url).toASCIIString()).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(timeoutMillis);
        con.setReadTimeout(timeoutMillis);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getValue() != null) {
                    con.setRequestProperty(h.getKey(), h.getValue());
                }
            }
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = con.getOutputStream()) {
            out.write(bytes);
        }
        int status = con.getResponseCode();
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            is.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
    }

    /** Joins a base URL and a path with exactly one slash. */
    public static String join(String base, String path) {
        String b = base == null ? "" : base;
        String p = path == null ? "" : path;
        if (b.endsWith("/") && p.startsWith("/")) {
            return b + p.substring(1);
        }
        if (!b.endsWith("/") && !p.startsWith("/") && !p.isEmpty()) {
            return b + "/" + p;
        }
        return b + p;
    }
}
