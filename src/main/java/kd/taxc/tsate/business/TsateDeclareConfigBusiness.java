/*
 * Reads and updates tax bureau login configurations. The lookup filters by org, tax office, the
 * special-subject login flag and the enable flag, and returns the most recently modified match
 * with the FIELDS columns. The status update loads one config by id, sets accountstatus and
 * modifytime, and saves it.
 */
package kd.taxc.tsate.business;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Tax bureau login configs (tsate_declare_config).
 */
public class TsateDeclareConfigBusiness {

    private static final String ENTITY = "tsate_declare_config";
    private static final String FIELDS = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus,newpage,tgzhconfig,realnameaccount,realnamepassword,declarepassword";

    /**
     * Enabled special-subject login config of the org for the tax office; null when none.
     */
    public static DynamicObject getByDeclareTaxOfficeId(Long orgId, Long taxOfficeId) {
        if (orgId == null || taxOfficeId == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("taxorgan", "=", taxOfficeId));
        filter.and(new QFilter("specificsubjectlogin", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        // Sorting by modifytime descending means that, when several configs match, the one changed
        // last is returned.
        DynamicObject[] configs = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "modifytime desc");
        if (configs == null || configs.length == 0) {
            return null;
        }
        return configs[0];
    }

    /**
     * A null id or a config that no longer exists changes nothing and raises nothing. The status
     * value is stored as given, null included.
     */
    public static void modifyTsateDeclareConfigAccountStatus(Long declareConfigId, String accountStatus) {
        if (declareConfigId == null) {
            return;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(declareConfigId, ENTITY);
        if (config == null) {
            return;
        }
        config.set("accountstatus", accountStatus);
        config.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{config});
    }
}
