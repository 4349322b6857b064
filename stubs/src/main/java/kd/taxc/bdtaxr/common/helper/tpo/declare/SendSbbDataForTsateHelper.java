// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.tpo.declare.SendSbbDataForTsateHelper:
// the full data of a declaration from entity "tpo_sbb_alldata" (sbbid, alldata = JSON object text with keys
// "data", "dynRowList" and others).
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class SendSbbDataForTsateHelper {

    public static final String ENTITY = "tpo_sbb_alldata";

    public static TaxResult<String> getSbbAllDataForTsate(Long sbbId) {
        List<DynamicObject> rows = StoreRows.loadAll(ENTITY, new QFilter("sbbid", "=", sbbId));
        String text = rows.isEmpty() ? null : StoreRows.jsonText(rows.get(0), "alldata");
        if (text == null) {
            return new TaxResult<>(false, "404", "no declaration data for " + sbbId, null);
        }
        return new TaxResult<>(true, "200", null, text);
    }
}
