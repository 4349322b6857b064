/*
 * Reads entity metadata from EntityMetadataCache and reshapes it. getAllFieldString and
 * getEntityById expose the field keys as a comma-separated select list. getEntityById also wraps
 * each property in an EntityField, with a kind taken from its class name and combo items found by
 * reflection. getComboItemsMap turns those items into value-to-caption pairs. comboItems and
 * fieldType are the shared helpers behind the last two methods.
 */
package kd.taxc.tsate.common.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;

/**
 * Entity metadata lookups through EntityMetadataCache.
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * All field keys of the entity, comma separated (the select list for a full load).
     */
    public static String getAllFieldString(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Keys keep the order getAllFields returns, so this list and EntityInfo.getAllFields list
        // the fields the same way.
        return String.join(",", type.getAllFields().keySet());
    }

    /**
     * A new EntityInfo of the entity (callers may change it), or null for an unknown entity.
     */
    public static EntityInfo getEntityById(String entityId) {
        MainEntityType type;
        // A lookup failure is caught and turned into null, so callers can test for an unknown
        // entity without catching.
        try {
            type = EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException e) {
            return null;
        }
        if (type == null) {
            return null;
        }
        // The EntityInfo and its field list are new on every call; the combo item lists inside
        // them come from the properties as returned.
        EntityInfo info = new EntityInfo();
        info.setEntityId(entityId);
        List<EntityField> fields = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> entry : type.getAllFields().entrySet()) {
            EntityField field = new EntityField();
            field.setEntityId(entityId);
            field.setFieldId(entry.getKey());
            IDataEntityProperty prop = entry.getValue();
            field.setFieldType(fieldType(prop));
            field.setComboItems(comboItems(prop));
            fields.add(field);
        }
        info.setFieldList(fields);
        info.setAllFields(String.join(",", type.getAllFields().keySet()));
        return info;
    }

    /**
     * Value to caption of the items of a combo field; empty when the field is not a combo.
     */
    public static Map<String, String> getComboItemsMap(String entityId, String fieldKey) {
        Map<String, String> result = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty prop = type.getAllFields().get(fieldKey);
        List<ValueMapItem> items = comboItems(prop);
        if (items != null) {
            for (ValueMapItem item : items) {
                // A null caption is stored as a null map value, and a repeated value keeps its
                // first position but takes the later caption.
                result.put(item.getValue(), item.getName() == null ? null : item.getName().getLocaleValue());
            }
        }
        return result;
    }

    /**
     * The field key of an entry field path: "checklist.sbqx" gives "sbqx".
     */
    public static String slipNumber(String path) {
        if (path == null) {
            return null;
        }
        // Only the last segment counts: "a.b.c" gives "c", a path without a dot is returned
        // unchanged, and "a." gives an empty string.
        int index = path.lastIndexOf('.');
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * Items of a combo property (a property class with getComboItems), null for other kinds.
     */
    @SuppressWarnings("unchecked")
    private static List<ValueMapItem> comboItems(IDataEntityProperty prop) {
        if (prop == null) {
            return null;
        }
        try {
            // Any property class with a public no-argument getComboItems qualifies without a
            // compile-time type check; a class without that method is treated as not a combo.
            Method method = prop.getClass().getMethod("getComboItems");
            return (List<ValueMapItem>) method.invoke(prop);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // Other reflection failures, such as the getter itself throwing, surface as
            // IllegalStateException instead of being mistaken for a non-combo.
            throw new IllegalStateException("combo items of " + prop.getClass().getName() + " not readable", e);
        }
    }

    /** Kind of a property: its class name without the "Prop" suffix ("BigIntProp" gives "BigInt"). */
    private static String fieldType(IDataEntityProperty prop) {
        if (prop == null) {
            return null;
        }
        String name = prop.getClass().getSimpleName();
        // Only a trailing "Prop" is cut, so "ComboProp" gives "Combo", while a name without the
        // suffix is returned whole.
        return name.endsWith("Prop") ? name.substring(0, name.length() - 4) : name;
    }
}
