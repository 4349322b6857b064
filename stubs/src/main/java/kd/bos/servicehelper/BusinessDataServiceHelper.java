// Stand-in for the platform's BusinessDataServiceHelper: whole (nested) objects read from host.EntityStore.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataValues;
import host.EntityQuery;
import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The stored objects matching the filters; the select list is not needed as whole objects are returned. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        List<DynamicObject> rows = EntityQuery.find(entityName, filters, orderBy);
        if (selectProperties != null) {
            List<String> order = new java.util.ArrayList<>();
            for (String field : selectProperties.split(",")) {
                order.add(field.trim());
            }
            rows.forEach(row -> row.setSelectOrder(order));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.byId(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = EntityQuery.find(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Reads the in-memory store afresh on every call rather than keeping a cache as the platform
     * helper's name says it does, so a change made to a stored row shows up on the very next call.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : EntityQuery.find(entityName, filters, null)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        if (type == null || pks == null) {
            return;
        }
        List<DynamicObject> rows = EntityStore.rows(type.getName());
        for (Object pk : pks) {
            rows.removeIf(r -> DataValues.same(r.get("id"), pk));
        }
    }
}
