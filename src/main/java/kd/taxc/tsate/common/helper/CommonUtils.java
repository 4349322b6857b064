/*
 * Builds a new tcvat_nsrxx header row as a flat map whose keys take the form
 * "tcvat_nsrxx#1#field", with insertion order kept by LinkedHashMap.
 */
package kd.taxc.tsate.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of declaration header (tcvat_nsrxx) data.
 */
public class CommonUtils {

    private static final String ENTITY = "tcvat_nsrxx";
    private static final String SEP = "#";

    private CommonUtils() {
    }

    /**
     * A new declaration header row as a map flattened like TemplateUtils.dataToMap(ENTITY, "#"):
     * id, org_id, type, skssqq, skssqz (yyyy-MM-dd); when initStatus is set also declarestatus
     * "editing" and paystatus "unpaid". Each extra entry is added as a field of the row; ext is
     * not used for the header and may be null.
     */
    public static Map<String, String> createYbnsr(String id, String type, String orgId, String skssqq, String skssqz,
                                                  boolean initStatus, Map<String, String> extra, Object ext) {
        Map<String, String> map = new LinkedHashMap<>();
        // The row index is fixed at 1, so "skssqq", for example, becomes "tcvat_nsrxx#1#skssqq".
        String prefix = ENTITY + SEP + 1 + SEP;
        map.put(prefix + "id", id);
        map.put(prefix + "org_id", orgId);
        map.put(prefix + "type", type);
        map.put(prefix + "skssqq", skssqq);
        map.put(prefix + "skssqz", skssqz);
        if (initStatus) {
            map.put(prefix + "declarestatus", "editing");
            map.put(prefix + "paystatus", "unpaid");
        }
        // Extra entries are written last, so an extra key such as "paystatus" overwrites the
        // status set above while keeping that key's original position in the map.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                map.put(prefix + entry.getKey(), entry.getValue());
            }
        }
        return map;
    }
}
