// Stand-in for the platform's DynamicObject: a lenient property bag (entity name + properties) kept in host.EntityStore.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.DataValues;
import host.EntityStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private List<String> selectOrder;

    /** Property naming the stored entity a bare reference ({"id":..}) points at. */
    public static final String ENTITY_KEY = "$entity";

    private final String entityName;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(MainEntityType type) {
        this(type == null ? null : type.getName());
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public synchronized Object get(String key) {
        if (props.containsKey(key)) {
            return props.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof Collection) {
                for (Object o : (Collection<?>) head) {
                    if (o instanceof DynamicObject) {
                        return ((DynamicObject) o).get(rest);
                    }
                }
                return null;
            }
            return head != null && "id".equals(rest) ? head : null;
        }
        Object ref = props.get(ENTITY_KEY);
        if (ref != null && !"id".equals(key)) {
            DynamicObject stored = EntityStore.byId(ref.toString(), props.get("id"));
            if (stored != null && stored != this) {
                return stored.get(key);
            }
        }
        // A key that is neither held nor reachable gives null in this stub, whereas the platform's
        // DynamicObject throws for a property its entity type does not define.
        return null;
    }

    /** Reads by position in the select list of the last load (else in the order the properties were set). */
    public Object get(int index) {
        List<String> keys = selectOrder != null ? selectOrder : getPropertyNames();
        return index >= 0 && index < keys.size() ? get(keys.get(index)) : null;
    }

    /** The select list of the load that returned this object (positional reads follow it). */
    public void setSelectOrder(List<String> selectOrder) {
        this.selectOrder = selectOrder;
    }

    public synchronized void set(String key, Object value) {
        props.put(key, value);
    }

    public String getString(String key) {
        return asString(get(key));
    }

    public String getString(int index) {
        return asString(get(index));
    }

    private static String asString(Object v) {
        v = DataValues.plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String key) {
        Long v = DataValues.toLongOrNull(get(key));
        return v == null ? 0L : v;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        return DataValues.toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal v = DataValues.toBigDecimalOrNull(get(key));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String key) {
        return DataValues.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Map) {
            DynamicObject d = new DynamicObject((String) null);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                d.set(String.valueOf(e.getKey()), e.getValue());
            }
            return d;
        }
        if (DataValues.isBlank(v) || Long.valueOf(0L).equals(DataValues.toLongOrNull(v))) {
            return null;
        }
        // a bare id standing for a reference
        DynamicObject d = new DynamicObject((String) null);
        d.set("id", v);
        return d;
    }

    /** An entry property: created empty on first read and kept. */
    public synchronized DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = props.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(key);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        props.put(key, c);
        return c;
    }

    /** The primary key, or null for an object not saved yet. */
    public Object getPkValue() {
        Object id = get("id");
        if (id == null || DataValues.isBlank(id) || Long.valueOf(0L).equals(DataValues.toLongOrNull(id))) {
            return null;
        }
        return id;
    }

    public boolean containsProperty(String name) {
        if (hasOwnProperty(name)) {
            return true;
        }
        MainEntityType type = getDataEntityType();
        return type != null && type.getAllFields().containsKey(name);
    }

    /** Whether the bag itself holds the key (no path walking). */
    public synchronized boolean hasOwnProperty(String name) {
        return props.containsKey(name);
    }

    /** Property names in the order they were set. */
    public synchronized List<String> getPropertyNames() {
        return new ArrayList<>(props.keySet());
    }

    public synchronized Set<Map.Entry<String, Object>> propertyEntries() {
        return new LinkedHashMap<>(props).entrySet();
    }

    @Override
    public synchronized String toString() {
        return (entityName == null ? "" : entityName) + props;
    }
}
