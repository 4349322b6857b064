/*
 * Converts declaration template rows to and from flat string maps. dataToMap loads rows through
 * the entity's metadata and writes one key per row and field. dataFormatPreSave fixes the text
 * form of each value, and dealData applies that same form to a map built elsewhere before it is
 * saved. Because every key follows the layout entity, separator, row number, separator, field, the
 * separator given to dataToMap and to dealData must match.
 */
package kd.taxc.tsate.common.util.template;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;

/**
 * Declaration template data as flat maps keyed entity + sep + rowNo + sep + field, rows from 1
 * (e.g. "tcvat_nsrxx#1#type"); a reference field gives its id under field + "_id".
 */
public class TemplateUtils {

    /**
     * Each call builds its own SimpleDateFormat with this pattern, so no formatter is shared
     * between threads.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private TemplateUtils() {
    }

    /**
     * The stored rows of the entity that match the filters, flattened; empty when none.
     */
    public static Map<String, String> dataToMap(String entity, String sep, QFilter[] filters) {
        Map<String, String> result = new LinkedHashMap<>();
        EntityInfo info = MetadataUtil.getEntityById(entity);
        // If the entity has no metadata, the method returns an empty map without loading anything.
        if (info == null) {
            return result;
        }
        // The loaded properties come from getAllFields, while the keys written follow
        // getFieldList.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, info.getAllFields(), filters);
        // Row numbers start at 1 and follow the order that load returns. For two rows of
        // tcvat_nsrxx with "#", the keys begin "tcvat_nsrxx#1#" and "tcvat_nsrxx#2#".
        int rowNo = 1;
        for (DynamicObject row : rows) {
            String prefix = entity + sep + rowNo + sep;
            // The primary key is written once per row under "id", which is why the field loop
            // skips a field named id.
            result.put(prefix + "id", String.valueOf(row.getPkValue()));
            for (EntityField field : info.getFieldList()) {
                String fieldId = field.getFieldId();
                if ("id".equals(fieldId)) {
                    continue;
                }
                Object value = row.get(fieldId);
                // A reference writes only its id under field + "_id", with no plain field key.
                if (value instanceof DynamicObject) {
                    result.put(prefix + fieldId + "_id", String.valueOf(((DynamicObject) value).getPkValue()));
                } else if (!(value instanceof Iterable)) {
                    result.put(prefix + fieldId, dataFormatPreSave(value, field));
                }
            }
            rowNo++;
        }
        return result;
    }

    /**
     * A field value as saved text: "" for null, yyyy-MM-dd for a date, plain digits for a
     * decimal, the id for a reference, "1"/"0" for a boolean, the text otherwise.
     */
    public static String dataFormatPreSave(Object value, EntityField field) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, so a value of 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        // The field argument is never read, which is why dealData can pass null.
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return String.valueOf(value);
    }

    /**
     * Prepares a flattened map for saving: null values become "", dates and decimals become
     * their saved text. Only keys of the form entity + sep + rowNo + sep + field are touched.
     */
    public static void dealData(String sep, Map<String, Object> data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // The separator is quoted, so regex characters such as "." or "|" act literally. Only
            // keys that split into exactly three parts count: "tcvat_nsrxx#1#type" qualifies, but
            // "tcvat_nsrxx#1" or a key whose field contains the separator does not.
            if (entry.getKey() != null && entry.getKey().split(java.util.regex.Pattern.quote(sep)).length == 3) {
                Object value = entry.getValue();
                // Booleans also become "1" or "0". Text, references and non-BigDecimal numbers
                // keep their values.
                if (value == null || value instanceof Date || value instanceof BigDecimal || value instanceof Boolean) {
                    // Changing the value through the entry leaves the map's structure alone, so
                    // the iteration can continue.
                    entry.setValue(dataFormatPreSave(value, null));
                }
            }
        }
    }

    /**
     * dealData for a map flattened with "#".
     */
    public static void dealMultiData(Map<String, Object> data) {
        dealData("#", data);
    }
}
