// Part of the stand-in for the sibling tax module (kd.taxc.bdtaxr): shared reads of the entity store used by
// the bdtaxr helper stand-ins (whole objects through BusinessDataServiceHelper, rows as maps).
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataValues;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class StoreRows {

    private StoreRows() {
    }

    /** Whole objects of the entity matching the filters, in store order. */
    public static List<DynamicObject> loadAll(String entity, QFilter... filters) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id", filters);
        List<DynamicObject> out = new ArrayList<>(ids.size());
        for (DynamicObject idRow : ids) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(idRow.get("id"), entity);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out;
    }

    /** The object's own properties as a map (nested references and entries kept as they are). */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.propertyEntries()) {
            if (!DynamicObject.ENTITY_KEY.equals(e.getKey())) {
                map.put(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    /** Like toMap, with plain values (numbers, booleans, dates' text) given as text. */
    public static Map<String, Object> toTextMap(DynamicObject obj) {
        Map<String, Object> map = toMap(obj);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = DataValues.plain(e.getValue());
            if (v instanceof Number || v instanceof Boolean) {
                e.setValue(String.valueOf(v));
            }
        }
        return map;
    }

    /** A property holding JSON (text, or a map seeded as nested data) as JSON text; null when absent. */
    public static String jsonText(DynamicObject obj, String key) {
        Object v = obj.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return com.alibaba.fastjson.JSON.toJSONString(toMap((DynamicObject) v));
        }
        return com.alibaba.fastjson.JSON.toJSONString(v);
    }
}
