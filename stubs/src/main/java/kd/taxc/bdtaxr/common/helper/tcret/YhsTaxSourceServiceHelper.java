// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.tcret.YhsTaxSourceServiceHelper:
// stamp-duty tax-source rows of a declaration from entity "tcret_yhs_tax_source_info" (sbbid, ...).
package kd.taxc.bdtaxr.common.helper.tcret;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class YhsTaxSourceServiceHelper {

    public static final String ENTITY = "tcret_yhs_tax_source_info";

    public static TaxResult<List<Map<String, Object>>> getYhsTaxSourceInfoBySbbId(long sbbId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : StoreRows.loadAll(ENTITY, new QFilter("sbbid", "=", sbbId))) {
            rows.add(StoreRows.toMap(row));
        }
        return new TaxResult<>(true, "200", null, rows);
    }
}
