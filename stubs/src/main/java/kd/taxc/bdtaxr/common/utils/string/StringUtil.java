// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.utils.string.StringUtil (null-safe string checks).
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil {

    public static boolean isBlank(String s) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isNotBlank(s);
    }
}
