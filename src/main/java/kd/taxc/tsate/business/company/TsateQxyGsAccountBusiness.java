/*
 * Stores personal income tax accounts per enterprise and area, optionally narrowed by registration
 * number. load builds the filter and returns rows newest first. The two getters return the first
 * non-empty value found, and saveInfo updates the newest matching row or creates one.
 */
package kd.taxc.tsate.business.company;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * QXY personal income tax accounts (tsate_qxy_gsaccount): enterprise id (aggorgid) and area (dq)
 * to registration number (djxh) and account id (accountid).
 */
public class TsateQxyGsAccountBusiness {

    private static final String ENTITY = "tsate_qxy_gsaccount";
    private static final String FIELDS = "id,aggorgid,dq,nsrsbh,zgswjgmc,djxh,extinfo,accountid,modifytime";

    /**
     * Account id of the enterprise in the area (of the registration number when given).
     */
    public static String getAccountId(String qyId, String qxyAreaCode, String djxh) {
        // Rows are ordered newest first, so a newer row with an empty accountid is skipped in
        // favour of an older row that has one.
        for (DynamicObject row : load(qyId, qxyAreaCode, djxh)) {
            if (StringUtils.isNotEmpty(row.getString("accountid"))) {
                return row.getString("accountid");
            }
        }
        return null;
    }

    /**
     * Registration number of the enterprise in the area.
     */
    public static String getDjxh(String qyId, String qxyAreaCode, String djxh) {
        // When djxh is given, the filter already matches on it, so the result is either that same
        // value or null.
        for (DynamicObject row : load(qyId, qxyAreaCode, djxh)) {
            if (StringUtils.isNotEmpty(row.getString("djxh"))) {
                return row.getString("djxh");
            }
        }
        return null;
    }

    /**
     * Inserts or updates the row of (enterprise, area, registration number); only the non-null
     * values are written.
     */
    public static void saveInfo(String qyId, String dq, String nsrsbh, String zgswjgmc, String djxh, String extInfo, String accountId) {
        // A null dq loads rows of any area, so the newest row of the enterprise is updated; if
        // none exists, the new row gets a null dq.
        DynamicObject[] rows = load(qyId, dq, djxh);
        DynamicObject row;
        // Only the newest matching row is updated; older duplicates stay unchanged.
        if (rows.length > 0) {
            row = rows[0];
        } else {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("aggorgid", qyId);
            row.set("dq", dq);
        }
        // A null argument keeps the stored value, while an empty string overwrites it.
        setIfNotNull(row, "nsrsbh", nsrsbh);
        setIfNotNull(row, "zgswjgmc", zgswjgmc);
        setIfNotNull(row, "djxh", djxh);
        setIfNotNull(row, "extinfo", extInfo);
        setIfNotNull(row, "accountid", accountId);
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static void setIfNotNull(DynamicObject row, String field, String value) {
        if (value != null) {
            row.set(field, value);
        }
    }

    private static DynamicObject[] load(String qyId, String dq, String djxh) {
        // An empty enterprise id matches nothing, so the getters return null and saveInfo creates
        // a new row.
        if (StringUtils.isEmpty(qyId)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("aggorgid", "=", qyId);
        // A null dq and an empty djxh each drop their condition instead of matching empty values.
        if (dq != null) {
            filter.and(new QFilter("dq", "=", dq));
        }
        if (StringUtils.isNotEmpty(djxh)) {
            filter.and(new QFilter("djxh", "=", djxh));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "modifytime desc");
        return rows == null ? new DynamicObject[0] : rows;
    }
}
