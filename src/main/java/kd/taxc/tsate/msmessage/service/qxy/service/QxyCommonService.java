/*
 * Resolves the QXY area code used for requests. For an organisation, it finds the top tax office
 * in the mainland taxation system and maps its id through QxyAreaMapEnum. A special declare config
 * reads the code straight from its tax office location instead.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.msmessage.service.qxy.service.enums.QxyAreaMapEnum;

public class QxyCommonService {
    /**
     * Returns null when no QxyAreaMapEnum entry matches the top tax office id, so callers must
     * handle a missing area code.
     */
    public static String getQxyAreaCodeByOrgId(Long orgId) {
        TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
        Long topTaxOfficeId = tsateCfg.getTopTaxofficeId(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
        QxyAreaMapEnum qxyAreaMapEnum = QxyAreaMapEnum.valueOfTopTaxOfficeId(topTaxOfficeId);
        if (qxyAreaMapEnum != null) {
            return qxyAreaMapEnum.getQxyCode();
        }
        return null;
    }
    
    
    public static String getQxyAreaCodeByDeclareConfig(DynamicObject declareConfigDyn, boolean isSpecial) {
        if (!isSpecial) {
            // Non-special configs derive the code from the config's organisation; "org.id" must be
            // readable as a Long.
            return getQxyAreaCodeByOrgId(declareConfigDyn.getLong("org.id"));
        }
        return declareConfigDyn.getString("taxofficelocation.qxynumber");
    }
    
    
}
