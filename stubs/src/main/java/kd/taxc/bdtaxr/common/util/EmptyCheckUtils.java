// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.util.EmptyCheckUtils (null/empty checks);
// the work is done by the project's kd.taxc.tsate.common.util.EmptyCheckUtils.
package kd.taxc.bdtaxr.common.util;

public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        return kd.taxc.tsate.common.util.EmptyCheckUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return kd.taxc.tsate.common.util.EmptyCheckUtils.isNotEmpty(obj);
    }
}
