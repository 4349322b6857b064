/*
 * Reads task types by number with a plain query that always selects id, number and name, plus an
 * optional caller-supplied field list.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Task types (tsate_tasktype).
 */
public class TsateTaskTypeBusiness {

    /**
     * Task types with this number; the second argument is an extra select list (null: none).
     */
    public static DynamicObjectCollection getByTakeNumber(String number, String selectFields) {
        // Example: selectFields "remark" gives "id,number,name,remark"; null or "" adds no
        // trailing comma.
        String fields = "id,number,name" + (selectFields == null || selectFields.isEmpty() ? "" : "," + selectFields);
        return QueryServiceHelper.query("tsate_tasktype", fields, new QFilter[]{new QFilter("number", "=", number)});
    }
}
