/*
 * Sends HTTP requests over HttpURLConnection and returns the response body. Every public method
 * ends in sendForBytes. That method opens the connection through open, writes a UTF-8 body if
 * there is one, and reads the body with readAll. The text variants decode the result as UTF-8 in
 * send. doGet first builds its query with appendQuery, and open turns spaces and non-ASCII
 * characters into percent escapes before the URL is parsed.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Plain HTTP client (java.net). Each call returns the response body (as text unless asked for
 * bytes); an HTTP error status or an I/O failure throws an unchecked exception carrying the
 * status and body.
 */
public class HttpUtil {

    /**
     * The connect limit is 30 seconds and the read limit is 120 seconds, both in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 120_000;

    private HttpUtil() {
    }

    /** POST of a JSON text body. */
    public static String doPost(String url, Map<String, String> headers, String body) {
        return send("POST", url, headers, "application/json;charset=UTF-8", body);
    }

    /** POST of a map as a JSON body. */
    public static String doPost(String url, Map<String, String> headers, Map<String, Object> body) {
        // A null map is sent as the empty JSON object "{}" rather than with no body.
        return send("POST", url, headers, "application/json;charset=UTF-8", body == null ? "{}" : JSON.toJSONString(body));
    }

    /** POST of a map as a JSON body; the response body as it came (e.g. a file). */
    public static byte[] doPostForBytes(String url, Map<String, String> headers, Map<String, Object> body) {
        return sendForBytes("POST", url, headers, "application/json;charset=UTF-8", body == null ? "{}" : JSON.toJSONString(body));
    }

    /** POST of an XML text body. */
    public static String doPostForXml(String url, Map<String, String> headers, String xml) {
        return send("POST", url, headers, "application/xml;charset=UTF-8", xml);
    }

    /**
     * GET. The params are appended as a query (values URL encoded) unless the URL already
     * carries a query, in which case it is sent as given.
     */
    public static String doGet(String url, Map<String, String> headers, Map<String, Object> params) {
        // No content type and no body are sent, so sendForBytes never opens an output stream for
        // GET.
        return send("GET", appendQuery(url, params), headers, null, null);
    }

    static String appendQuery(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty() || url.contains("?")) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = '?';
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Parameters with a null value are left out. The first parameter kept gets '?' and
                // each later one gets '&'.
                if (entry.getValue() == null) {
                    continue;
                }
                // URLEncoder uses form encoding, so a space becomes '+' and asciiUrl later has no
                // space left to escape.
                sb.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset in every Java runtime, so this path is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String send(String method, String url, Map<String, String> headers, String contentType, String body) {
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new String(sendForBytes(method, url, headers, contentType, body), StandardCharsets.UTF_8);
    }

    private static byte[] sendForBytes(String method, String url, Map<String, String> headers, String contentType, String body) {
        try {
            HttpURLConnection conn = open(method, url, headers, contentType);
            if (body != null) {
                // Output is enabled only when there is a body to write.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // For a status of 400 or more, the error stream is read so that the server's message
            // ends up in the exception. That stream can be null, and readAll then returns no
            // bytes.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = readAll(in);
            if (status >= 400) {
                throw new IllegalStateException("HTTP " + status + " " + method + " " + url + ": " + new String(data, StandardCharsets.UTF_8));
            }
            return data;
        } catch (IOException e) {
            // Connection and read failures, including timeouts, are wrapped with the method and
            // URL so callers catch only one unchecked type.
            throw new IllegalStateException("HTTP " + method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    private static HttpURLConnection open(String method, String url, Map<String, String> headers, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(asciiUrl(url)).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        if (contentType != null) {
            // The content type is set before the caller's headers, so a Content-Type entry in
            // headers replaces it. Headers with a null value are skipped.
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return conn;
    }

    /** Spaces and non-ASCII characters of a URL given as text (e.g. unencoded query values) percent-encoded as UTF-8. */
    private static String asciiUrl(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        // Code points are walked rather than chars, so a character outside the Basic Multilingual
        // Plane becomes its four UTF-8 bytes. For example, é becomes %C3%A9. The '%' character is
        // not a space and is ASCII, so existing escapes pass through unchanged.
        url.codePoints().forEach(cp -> {
            if (cp == ' ') {
                sb.append("%20");
            } else if (cp < 0x80) {
                sb.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
            }
        });
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        // The try-with-resources closes the caller's stream once it has been read to the end.
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
