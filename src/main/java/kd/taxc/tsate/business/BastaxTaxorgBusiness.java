/*
 * Looks up a tax office's name by id in bastax_taxorgan, querying only the id and name columns,
 * and returns null for a null id or for an id with no row.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of the tax office base data (bastax_taxorgan).
 */
public final class BastaxTaxorgBusiness {

    private BastaxTaxorgBusiness() {
    }

    public static String getTaxOrganNameById(Long taxOrganId) {
        if (taxOrganId == null) {
            return null;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("bastax_taxorgan", "id,name", new QFilter[]{new QFilter("id", "=", taxOrganId)});
        return dyn == null ? null : dyn.getString("name");
    }
}
