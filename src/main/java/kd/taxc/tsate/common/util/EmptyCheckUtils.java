/*
 * Decides whether a value counts as empty for the types that the class comment lists. A
 * CharSequence is trimmed first, so whitespace alone is empty.
 */
package kd.taxc.tsate.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks: null, a blank String, an empty Collection / Map / array, and an integral
 * number 0 (an id that is not set) are empty.
 */
public class EmptyCheckUtils {

    private EmptyCheckUtils() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Only Long, Integer and Short count as ids. A zero BigDecimal, Double or Byte, and a
        // Boolean false, are never empty.
        if (obj instanceof Long || obj instanceof Integer || obj instanceof Short) {
            return ((Number) obj).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
