// Stand-in for the platform's shared cache (kd.bos.servicehelper.util.CacheUtil): an in-process map with expiry.
package kd.bos.servicehelper.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheUtil {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) entry[1]) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public static void put(String key, Object value, int timeout, TimeUnit unit) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    /** Empties the cache (host.Run calls it before a run). */
    public static void clear() {
        CACHE.clear();
    }
}
