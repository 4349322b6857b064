// Stand-in helper for the platform's ORM: filtering, ordering and flat select rows over host.EntityStore.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityQuery {

    private EntityQuery() {
    }

    /** Stored objects of the entity matching all filters, in the given order ("a desc, b"). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows(entity)) {
            if (QFilter.matchesAll(filters, row)) {
                out.add(row);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> DataValues.compare(valueOf(a, key), valueOf(b, key));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    private static Object valueOf(DynamicObject row, String key) {
        return DataValues.plain(DataValues.pathValues(row, key).get(0));
    }

    /** Flat rows keyed by the select text ("org.id", "x as y"); entry fields give one row per entry row. */
    public static DynamicObjectCollection select(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> cols = parseFields(fields);
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (DynamicObject obj : new ArrayList<>(EntityStore.rows(entity))) {
            Set<String> entries = new LinkedHashSet<>();
            for (String[] col : cols) {
                int dot = col[0].indexOf('.');
                String head = dot > 0 ? col[0].substring(0, dot) : col[0];
                if (!obj.hasOwnProperty(col[0]) && obj.get(head) instanceof Collection) {
                    entries.add(head);
                }
            }
            for (DynamicObject view : views(obj, new ArrayList<>(entries))) {
                if (!QFilter.matchesAll(filters, view)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(entity);
                for (String[] col : cols) {
                    Object v = DataValues.pathValues(view, col[0]).get(0);
                    flat.set(col[1], DataValues.plain(v));
                }
                result.add(flat);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** One view of the object per combination of entry rows (an empty entry gives one view with no row). */
    private static List<DynamicObject> views(DynamicObject obj, List<String> entries) {
        List<DynamicObject> out = new ArrayList<>();
        out.add(obj);
        for (String entry : entries) {
            Object v = obj.get(entry);
            List<Object> rows = v instanceof Collection ? new ArrayList<>((Collection<?>) v) : new ArrayList<>();
            if (rows.isEmpty()) {
                continue;
            }
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject base : out) {
                for (Object r : rows) {
                    DynamicObject copy = shallowCopy(base);
                    DynamicObjectCollection one = new DynamicObjectCollection(entry);
                    if (r instanceof DynamicObject) {
                        one.add((DynamicObject) r);
                    }
                    copy.set(entry, one);
                    next.add(copy);
                }
            }
            out = next;
        }
        return out;
    }

    private static DynamicObject shallowCopy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : src.propertyEntries()) {
            copy.set(e.getKey(), e.getValue());
        }
        return copy;
    }

    /** [path, key] per select item; "a.b as c" gives key "c". */
    public static List<String[]> parseFields(String fields) {
        Map<String, String[]> cols = new LinkedHashMap<>();
        if (fields == null) {
            return new ArrayList<>();
        }
        for (String item : fields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String key = parts.length > 1 ? parts[1].trim() : path;
            cols.put(key, new String[]{path, key});
        }
        return new ArrayList<>(cols.values());
    }
}
