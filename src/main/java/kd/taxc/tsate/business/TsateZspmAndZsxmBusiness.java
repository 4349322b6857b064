/*
 * Looks up levy items and levy sub-items by name and, for a tax period, narrows the matches for
 * each name to the rows whose validity overlaps that period. queryByNames runs the name query, and
 * bestForPeriod groups the result by name and filters each group. getZspmCheckTaxtype then picks
 * one sub-item id from such a list, preferring the row that belongs to a given levy item.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Name lookups of levy items (zsxm, tsate_zsxm) and levy sub-items (zspm, tsate_zspm, with their
 * levy item in zsxm). Both carry a validity period (startdate, enddate; empty means open).
 */
public class TsateZspmAndZsxmBusiness {

    private static final String ZSXM_ENTITY = "tsate_zsxm";
    private static final String ZSPM_ENTITY = "tsate_zspm";
    private static final String ZSXM_FIELDS = "id,number,name,startdate,enddate";
    /**
     * zsxm.id must stay in this list because getZspmCheckTaxtype compares it against the levy item
     * id.
     */
    private static final String ZSPM_FIELDS = "id,number,name,zsxm.id,startdate,enddate";

    public static DynamicObjectCollection getZsxmByNames(List<String> names) {
        return queryByNames(ZSXM_ENTITY, ZSXM_FIELDS, names);
    }

    public static DynamicObjectCollection getZspmByNames(List<String> names) {
        return queryByNames(ZSPM_ENTITY, ZSPM_FIELDS, names);
    }

    public static DynamicObjectCollection getZsxmByDateAndNames(List<String> names, Date skssqq, Date skssqz) {
        return bestForPeriod(getZsxmByNames(names), skssqq, skssqz);
    }

    public static DynamicObjectCollection getZspmByDateAndNames(List<String> names, Date skssqq, Date skssqz) {
        return bestForPeriod(getZspmByNames(names), skssqq, skssqz);
    }

    /**
     * Id of the row that belongs to the levy item; with no levy item (or no row of it) the first
     * row; null for no rows.
     */
    public static Long getZspmCheckTaxtype(List<DynamicObject> zspmRows, Long zsxmId) {
        if (zspmRows == null || zspmRows.isEmpty()) {
            return null;
        }
        if (zsxmId != null) {
            for (DynamicObject row : zspmRows) {
                // getLong returns a primitive here, so zsxmId is unboxed and the ids are compared
                // by value rather than by reference; a row without a levy item reads as 0.
                if (row.getLong("zsxm.id") == zsxmId) {
                    return row.getLong("id");
                }
            }
        }
        return zspmRows.get(0).getLong("id");
    }

    private static DynamicObjectCollection queryByNames(String entity, String fields, List<String> names) {
        if (names == null || names.isEmpty()) {
            // An empty or null name list returns an empty collection without querying, so the
            // period filter then also returns an empty result.
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("name", "in", new ArrayList<>(names))});
    }

    /**
     * Per name the rows valid for the period; a name without a valid row keeps all its rows.
     */
    private static DynamicObjectCollection bestForPeriod(DynamicObjectCollection rows, Date skssqq, Date skssqz) {
        // LinkedHashMap keeps the names in the order they first appear in the query result, so the
        // output groups follow that order.
        Map<String, List<DynamicObject>> byName = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            byName.computeIfAbsent(row.getString("name"), k -> new ArrayList<>()).add(row);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (List<DynamicObject> group : byName.values()) {
            List<DynamicObject> valid = new ArrayList<>();
            for (DynamicObject row : group) {
                Date start = row.getDate("startdate");
                Date end = row.getDate("enddate");
                // A row overlaps the period when start ≤ skssqz and end ≥ skssqq, with both bounds
                // inclusive. A null date on either side is treated as unbounded. Example: a row
                // ending on the period's first day still counts as valid.
                boolean startOk = start == null || skssqz == null || !start.after(skssqz);
                boolean endOk = end == null || skssqq == null || !end.before(skssqq);
                if (startOk && endOk) {
                    valid.add(row);
                }
            }
            // If no row of a name is valid for the period, the whole group is kept, so a name
            // found by the query is never dropped by the date filter.
            result.addAll(valid.isEmpty() ? group : valid);
        }
        return result;
    }
}
