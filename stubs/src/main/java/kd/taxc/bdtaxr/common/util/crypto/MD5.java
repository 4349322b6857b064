// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.util.crypto.MD5 (hex MD5 digest).
package kd.taxc.bdtaxr.common.util.crypto;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {

    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        return DigestUtils.md5Hex(text);
    }
}
