// Stand-in for the platform's distributed lock (kd.bos.dlock.DLock): an in-process lock per key.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean holding;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key if nobody holds it; does not wait. */
    public synchronized boolean tryLock() {
        if (holding) {
            return true;
        }
        holding = HELD.add(key);
        return holding;
    }

    public synchronized void unlock() {
        if (holding) {
            HELD.remove(key);
            holding = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
