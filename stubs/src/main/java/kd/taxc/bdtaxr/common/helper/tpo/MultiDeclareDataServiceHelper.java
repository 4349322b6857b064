// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper:
// declaration main objects from entity "tctb_declare_main" (org, taxtype, declareversiontype, templatetype,
// taxauthority references; declarestatus, paystatus, sbrq, bqybtse, skssqq, skssqz, ...).
package kd.taxc.bdtaxr.common.helper.tpo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class MultiDeclareDataServiceHelper {

    public static final String ENTITY = "tctb_declare_main";

    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new TaxResult<>(true, "200", null, new ArrayList<>());
        }
        List<DynamicObject> rows = StoreRows.loadAll(ENTITY, new QFilter("id", "in", ids));
        if (rows.isEmpty()) {
            return new TaxResult<>(false, "404", "declaration " + ids + " not found", Collections.emptyList());
        }
        return new TaxResult<>(true, "200", null, rows);
    }
}
