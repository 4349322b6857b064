// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper:
// the organisation's tax main from entity "tctb_tax_main" (orgid, taxoffice reference, ...).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class TaxcMainDataServiceHelper {

    public static final String ENTITY = "tctb_tax_main";

    /** Data: the tax main object of the organisation (read with paths such as "taxoffice.number"); null when none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(long orgId) {
        List<DynamicObject> rows = StoreRows.loadAll(ENTITY, new QFilter("orgid", "=", orgId));
        if (rows.isEmpty()) {
            return new TaxResult<>(false, "404", "tax main of org " + orgId + " not found", null);
        }
        return new TaxResult<>(true, "200", null, rows.get(0));
    }
}
