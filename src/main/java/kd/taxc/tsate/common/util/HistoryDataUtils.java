/*
 * Flattens nested declaration data, keyed by entity and row, into one ordered map whose keys join
 * entity, row number and field. embeded2Plate walks the entities in order and hands each row map
 * to putRow, which writes that row's fields.
 */
package kd.taxc.tsate.common.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattening of converted declaration data.
 */
public class HistoryDataUtils {

    private HistoryDataUtils() {
    }

    /**
     * Turns {entity: row map or list of row maps} into {entity+sep+rowNo+sep+field: value}, rows
     * numbered from 1 (e.g. "tcvat_nsrxx#1#attachment"). A scalar directly under an entity key is
     * kept under that key.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> embeded2Plate(Map<String, Object> nested, String sep) {
        // A LinkedHashMap keeps the flat keys in the order of the entities and rows. A null input
        // gives an empty map.
        Map<String, Object> flat = new LinkedHashMap<>();
        if (nested == null) {
            return flat;
        }
        for (Map.Entry<String, Object> entry : nested.entrySet()) {
            String entity = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                putRow(flat, entity, 1, (Map<String, Object>) value, sep);
            } else if (value instanceof Collection) {
                int rowNo = 1;
                for (Object row : (Collection<Object>) value) {
                    if (row instanceof Map) {
                        putRow(flat, entity, rowNo, (Map<String, Object>) row, sep);
                    }
                    // The row number goes up even for an element that is not a map. That element
                    // is skipped, so later rows keep their position in the list.
                    rowNo++;
                }
            } else {
                flat.put(entity, value);
            }
        }
        return flat;
    }

    private static void putRow(Map<String, Object> flat, String entity, int rowNo, Map<String, Object> row, String sep) {
        for (Map.Entry<String, Object> field : row.entrySet()) {
            flat.put(entity + sep + rowNo + sep + field.getKey(), field.getValue());
        }
    }
}
