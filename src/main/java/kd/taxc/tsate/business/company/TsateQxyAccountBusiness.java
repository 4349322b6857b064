/*
 * Keeps the account ids bound to an enterprise, per login config and per login kind (special
 * subject or ordinary). Lookups and saves both go through find, which loads the enterprise's rows
 * of one login kind with the newest first. An ordinary login with no row for the requested config
 * falls back to the newest row of that kind, while a special login does not.
 */
package kd.taxc.tsate.business.company;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * QXY accounts bound to an enterprise (aggorgid) and a login config (tsate_qxy_account: accountid,
 * declareconfigid, specificsubjectlogin, taxmanname, products = bound product codes).
 */
public class TsateQxyAccountBusiness {

    private static final String ENTITY = "tsate_qxy_account";
    private static final String FIELDS = "id,aggorgid,accountid,declareconfigid,specificsubjectlogin,taxmanname,products,createtime,modifytime,creator";

    /**
     * Account of the enterprise for the login config and login kind; without a config id the
     * enterprise's ordinary account. Null when none.
     */
    public static String getAccountId(String aggOrgId, Long declareConfigId, Boolean isSpecial) {
        // A null config id becomes a null string, so find skips the config match and returns the
        // newest row of that login kind.
        DynamicObject row = find(aggOrgId, declareConfigId == null ? null : String.valueOf(declareConfigId), isSpecial);
        return row == null ? null : row.getString("accountid");
    }

    /**
     * Stores (or updates) the account of the enterprise, login config and login kind, with the
     * product codes that were bound.
     */
    public static void addAccountAndProduct(String aggOrgId, String personalUserName, String accountId, String declareConfigId,
                                            Boolean isSpecial, List<String> boundProducts) {
        DynamicObject row = find(aggOrgId, declareConfigId, isSpecial);
        // find can return the newest row of another config for an ordinary login. The config check
        // makes such a row start a new record instead of being overwritten. Example: config "9"
        // requested, newest row has "4", so a new row for "9" is created.
        if (row == null || !StringUtils.equals(declareConfigId, row.getString("declareconfigid"))) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("aggorgid", aggOrgId);
            row.set("declareconfigid", declareConfigId);
            // The login kind is stored as "1" or "0"; a null isSpecial is stored as "0", the same
            // way find queries it.
            row.set("specificsubjectlogin", Boolean.TRUE.equals(isSpecial) ? "1" : "0");
            row.set("createtime", new Date());
            row.set("creator", RequestContext.get().getUserId());
        }
        row.set("accountid", accountId);
        row.set("taxmanname", personalUserName);
        // Example: ["A", "B"] is stored as "A,B"; a null list stores "" and so clears any earlier
        // product codes.
        row.set("products", boundProducts == null ? "" : String.join(",", boundProducts));
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject find(String aggOrgId, String declareConfigId, Boolean isSpecial) {
        if (StringUtils.isEmpty(aggOrgId)) {
            return null;
        }
        QFilter filter = new QFilter("aggorgid", "=", aggOrgId);
        filter.and(new QFilter("specificsubjectlogin", "=", Boolean.TRUE.equals(isSpecial) ? "1" : "0"));
        // Sorting by modifytime descending makes rows[0] the most recently modified row wherever a
        // fallback is used.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "modifytime desc");
        if (rows == null || rows.length == 0) {
            return null;
        }
        if (declareConfigId != null) {
            for (DynamicObject row : rows) {
                if (declareConfigId.equals(row.getString("declareconfigid"))) {
                    return row;
                }
            }
            // an ordinary login shares the enterprise's account across configs
            return Boolean.TRUE.equals(isSpecial) ? null : rows[0];
        }
        // Without a config id, the newest row of the login kind is returned for both ordinary and
        // special logins.
        return rows[0];
    }
}
