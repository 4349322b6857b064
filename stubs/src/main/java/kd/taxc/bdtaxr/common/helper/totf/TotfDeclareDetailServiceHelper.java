// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.totf.TotfDeclareDetailServiceHelper:
// cultural-undertaking-fee declaration detail rows from entity "totf_whsyjsf_detail" (sbbid, ewblxh, isshow, ...),
// given as text maps (sbbid "123", ewblxh "1").
package kd.taxc.bdtaxr.common.helper.totf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class TotfDeclareDetailServiceHelper {

    public static final String ENTITY = "totf_whsyjsf_detail";

    public static TaxResult<List<Map<String, Object>>> getWhsyjsfDetailBySbbId(List<Long> sbbIds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (sbbIds != null && !sbbIds.isEmpty()) {
            for (DynamicObject row : StoreRows.loadAll(ENTITY, new QFilter("sbbid", "in", sbbIds))) {
                rows.add(StoreRows.toTextMap(row));
            }
        }
        return new TaxResult<>(true, "200", null, rows);
    }
}
