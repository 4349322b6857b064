// Stand-in for the platform's plug-in collection helper (kd.bos.entity.plugin.support.util.CollectionUtils).
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
