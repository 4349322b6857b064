// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.tcret.DeclareDataServiceHelper:
// processed property-and-behaviour tax declaration data from entity "tcret_declare_processed"
// (sbbid, datajson = JSON object text with keys such as "zbData", "jmData").
package kd.taxc.bdtaxr.common.helper.tcret;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class DeclareDataServiceHelper {

    public static final String ENTITY = "tcret_declare_processed";

    /** Code "200" with the parsed data, else "404". The first argument is not used. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static TaxResult getProcessedDeclareData(Object option, long sbbId) {
        List<DynamicObject> rows = StoreRows.loadAll(ENTITY, new QFilter("sbbid", "=", sbbId));
        String text = rows.isEmpty() ? null : StoreRows.jsonText(rows.get(0), "datajson");
        if (text == null) {
            return new TaxResult(false, "404", "no processed declaration data for " + sbbId, null);
        }
        return new TaxResult(true, "200", null, JSON.parseObject(text));
    }
}
