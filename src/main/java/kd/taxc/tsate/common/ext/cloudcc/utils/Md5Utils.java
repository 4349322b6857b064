/*
 * Provides two digest helpers for cloudcc signing: getEncode hashes bytes with MD5 and returns
 * lowercase hex, and getSignature computes HMAC-MD5 with the given key and returns standard
 * Base64.
 */
package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests of a cloudcc request: the access key secret (MD5 hex of the password) and the request
 * signature (HMAC-MD5 of the query string, Base64).
 */
public class Md5Utils {

    private Md5Utils() {
    }

    public static String getEncode(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            // An MD5 digest is 16 bytes, so the hex string is always 32 characters.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns negative bytes into 0..255, so -1 prints "ff"; %02x pads
                // single digits, so 5 prints "05".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getSignature(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            // Checked algorithm and key errors are rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
