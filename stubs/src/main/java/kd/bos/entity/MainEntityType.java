// Stand-in for the platform's MainEntityType: entity name, its SQL table ("t_" + name) and fields seen in the in-memory store.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The physical table of the entity. */
    public String getAlias() {
        return "t_" + name;
    }

    /** Fields of the entity as found on its stored rows, with the type of their values. */
    public Map<String, IDataEntityProperty> getAllFields() {
        // Unlike the platform, which reads declared entity metadata, this stub derives fields from
        // the values on stored rows, so an entity with no stored rows gives an empty map and a
        // field that is null on every row stays typed Object.
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        if (name == null) {
            return fields;
        }
        for (DynamicObject row : EntityStore.rows(name)) {
            for (Map.Entry<String, Object> e : row.propertyEntries()) {
                String key = e.getKey();
                if (key.startsWith("$")) {
                    continue;
                }
                Class<?> type = typeOf(e.getValue());
                IDataEntityProperty old = fields.get(key);
                if (old == null || (old.getPropertyType() == Object.class && type != Object.class)) {
                    fields.put(key, new Field(key, type));
                }
            }
        }
        return fields;
    }

    private static Class<?> typeOf(Object v) {
        if (v == null) {
            return Object.class;
        }
        if (v instanceof DynamicObject) {
            return DynamicObject.class;
        }
        if (v instanceof Collection) {
            return DynamicObjectCollection.class;
        }
        if (v instanceof Integer || v instanceof Long) {
            return Long.class;
        }
        return v.getClass();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Field implements IDataEntityProperty {
        private final String name;
        private final Class<?> type;

        Field(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class getPropertyType() {
            return type;
        }
    }
}
