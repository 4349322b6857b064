/*
 * Upgrade step that recomputes the newpage flag on every declare config record. It first groups
 * the supplier ids of enabled channel records by tax office. For each config it then finds the top
 * tax office of its taxorgan through TsateCommonConfig. It sets newpage to "1" only when that
 * office's set holds the ZWY or QXY supplier id, and saves all records in one update call.
 */
package kd.taxc.tsate.mservice.declareconfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报配置更新是否需要新开页面打开
 * 当顶级税务机关启用的通道包含账无忧或QXY通道时，需要新开页面
 *
 */
public class DeclareConfigUpdateNewPageService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(DeclareConfigUpdateNewPageService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set at the start and never changed, so every run that returns reports
        // success.
        result.setSuccess(true);
        //获取所有的启用的税务机关通道配置
        QFilter channelQ = new QFilter("enable", "=", "1");
        DynamicObjectCollection channelDyns = QueryServiceHelper.query("tsate_declare_channel", "id,declarechannel,taxorgancopy.fbasedataid", new QFilter[]{channelQ});
        Map<Long, Set<Long>> taxofficeWithSupplierIds = new HashMap<>(8);
        for (DynamicObject channelDyn : channelDyns) {
            Long taxofficeid = channelDyn.getLong("taxorgancopy.fbasedataid");
            Long supplierId = channelDyn.getLong("declarechannel");
            // The set is created the first time an office is seen, and a supplier repeated for the
            // same office is kept only once.
            Set<Long> supplierIds = taxofficeWithSupplierIds.computeIfAbsent(taxofficeid, k -> new HashSet<>(8));
            supplierIds.add(supplierId);
        }
        TsateCommonConfig commonCfg = TsateCommonConfig.getInstance();
        DynamicObject[] declareConfgiDyns = BusinessDataServiceHelper.load("tsate_declare_config", "id,taxorgan,newpage", new QFilter[]{});
        // With no config records there is nothing to update.
        if (declareConfgiDyns == null || declareConfgiDyns.length == 0) {
            return result;
        }
        for (DynamicObject declareConfgiDyn : declareConfgiDyns) {
            Long taxofficeid = declareConfgiDyn.getLong("taxorgan.id");
            Long topTaxofficeid = commonCfg.getTopTaxofficeId(taxofficeid);

            // Sets are keyed by the office named on the channel, so a config matches only through
            // its top office. Example: a config on office 5 whose top office is 1, with ZWY
            // enabled on office 1, gets "1". A channel enabled only on office 5 is not counted.
            Set<Long> suppliers = taxofficeWithSupplierIds.get(topTaxofficeid);
            if (suppliers != null) {
                if (!(suppliers.contains(SupplierEnum.ZWY.getId()) || suppliers.contains(SupplierEnum.QXY.getId()))) {
                    declareConfgiDyn.set("newpage", "0");
                } else {
                    declareConfgiDyn.set("newpage", "1");
                }
            } else {
                // A top office with no enabled channel at all gets "0".
                declareConfgiDyn.set("newpage", "0");
            }
        }
        SaveServiceHelper.update(declareConfgiDyns);

        return result;
    }
}
