// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper:
// administrative divisions from entity "bd_admindivision" (id, name, longnumber).
package kd.taxc.bdtaxr.common.helper.bd.admindivision;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class AdminDivisionDataServiceHelper {

    public static final String ENTITY = "bd_admindivision";

    /** Divisions whose name is one of the names (an empty array when none). */
    public static TaxResult<DynamicObject[]> getByNames(List<String> names) {
        List<String> list = names == null ? Collections.emptyList() : names;
        List<DynamicObject> rows = StoreRows.loadAll(ENTITY, new QFilter("name", "in", list));
        return new TaxResult<>(true, "200", null, rows.toArray(new DynamicObject[0]));
    }
}
