// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.utils.ObjectUtils (null/empty checks, as the platform's).
package kd.taxc.bdtaxr.common.utils;

public class ObjectUtils {

    /** True for null, an empty CharSequence, an empty Collection, Map or array. */
    public static boolean isEmpty(Object obj) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
