// Stand-in for the platform's entity database: in-memory rows per entity name (nested DynamicObjects).
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class EntityStore {

    private static final Map<String, List<DynamicObject>> DATA = new ConcurrentHashMap<>();
    /** New ids start well above the small ids used in seed data. */
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000L);

    private EntityStore() {
    }

    /** Inserts or replaces by id; gives an id to the object (and to its new entry rows) when 0/absent. */
    public static void put(String entity, DynamicObject obj) {
        if (obj == null) {
            return;
        }
        giveIds(obj);
        List<DynamicObject> rows = rows(entity);
        synchronized (rows) {
            Object id = obj.get("id");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject r = rows.get(i);
                if (r == obj) {
                    return;
                }
                if (DataValues.same(r.get("id"), id)) {
                    rows.set(i, obj);
                    return;
                }
            }
            rows.add(obj);
        }
    }

    private static void giveIds(DynamicObject obj) {
        Long id = DataValues.toLongOrNull(obj.get("id"));
        if (id == null || id == 0L) {
            obj.set("id", nextId());
        }
        for (String key : new ArrayList<>(obj.getPropertyNames())) {
            Object v = obj.get(key);
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    if (o instanceof DynamicObject) {
                        giveIds((DynamicObject) o);
                    }
                }
            }
        }
    }

    /** Live list of the entity's rows (never null). */
    public static List<DynamicObject> rows(String entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity name missing");
        }
        return DATA.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
    }

    public static DynamicObject byId(String entity, Object id) {
        Object key = DataValues.plain(id);
        if (key == null) {
            return null;
        }
        for (DynamicObject r : rows(entity)) {
            if (DataValues.same(r.get("id"), key)) {
                return r;
            }
        }
        return null;
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    /** Wipes all entities. */
    public static void clear() {
        DATA.clear();
    }
}
