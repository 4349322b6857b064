// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.tcret.CcxwsTaxSourceDetailServiceHelper:
// tax-source detail rows of a declaration from entity "tcret_ccxws_taxsource_detail" (sbbid, sourcetype, any
// other fields), grouped by sourcetype.
package kd.taxc.bdtaxr.common.helper.tcret;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class CcxwsTaxSourceDetailServiceHelper {

    public static final String ENTITY = "tcret_ccxws_taxsource_detail";

    public static TaxResult<Map<String, List<Map<String, Object>>>> getTaxSourceDetailBySbbId(long sbbId) {
        Map<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
        for (DynamicObject row : StoreRows.loadAll(ENTITY, new QFilter("sbbid", "=", sbbId))) {
            String type = row.getString("sourcetype");
            grouped.computeIfAbsent(type == null ? "" : type, k -> new ArrayList<>()).add(StoreRows.toMap(row));
        }
        return new TaxResult<>(true, "200", null, grouped);
    }
}
