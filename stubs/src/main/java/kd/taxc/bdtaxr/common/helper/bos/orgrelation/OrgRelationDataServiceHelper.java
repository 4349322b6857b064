// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper:
// tax-organisation to accounting-organisation relations from entity "tctb_org_relation":
//   taxorg (reference/id), accountorg (reference/id), isdefault (boolean).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class OrgRelationDataServiceHelper {

    public static final String ENTITY = "tctb_org_relation";

    /** The default accounting organisation of the tax organisation (else its first one), or null. */
    public static Long getDefaultAccountOrgByTaxOrgInAccountToTax(Long taxOrgId) {
        if (taxOrgId == null) {
            return null;
        }
        List<DynamicObject> rows = StoreRows.loadAll(ENTITY, new QFilter("taxorg", "=", taxOrgId));
        DynamicObject chosen = null;
        for (DynamicObject row : rows) {
            if (row.getLong("accountorg") == 0L) {
                continue;
            }
            if (row.getBoolean("isdefault")) {
                chosen = row;
                break;
            }
            if (chosen == null) {
                chosen = row;
            }
        }
        return chosen == null ? null : chosen.getLong("accountorg");
    }
}
