/*
 * Serializes UrlParams into a query string. Non-null values go into a TreeMap so the parameters
 * come out sorted by name, each name and value is URL encoded as UTF-8, and the pairs are joined
 * with '&'.
 */
package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;

/**
 * Builds the query string of a cloudcc request.
 */
public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The set parameters as "Name=value&..." in name order, names and values URL encoded (UTF-8).
     */
    public static String buildUrlParams(UrlParams params) throws UnsupportedEncodingException {
        // TreeMap orders names by natural String order, so the output always runs AccessKeyID,
        // Signature, SignatureNonce, TimeStamp, Version, whatever the insertion order.
        Map<String, String> map = new TreeMap<>();
        put(map, "AccessKeyID", params.getAccessKeyID());
        put(map, "Signature", params.getSignature());
        put(map, "SignatureNonce", params.getSignatureNonce());
        put(map, "TimeStamp", params.getTimeStamp());
        put(map, "Version", params.getVersion());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder uses form encoding, so a space becomes '+' and a '/' in a Base64
            // signature becomes %2F.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Dropping null values keeps URLEncoder.encode from receiving null and omits the pair
     * entirely; an empty string is still written as "Name=".
     */
    private static void put(Map<String, String> map, String name, String value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
