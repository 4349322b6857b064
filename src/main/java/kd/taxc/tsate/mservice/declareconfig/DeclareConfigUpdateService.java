/*
 * Upgrade step that copies each declare config's taxusername and taxpassword into taxmanname and
 * taxmanpassword when allowed. The upgrade hook uses the metadata path: checkCondition decides,
 * then dataOverride rewrites every config record. dataOverrideIfOnlyZwyBySql applies the same two
 * conditions with direct SQL on the taxc route and a single UPDATE statement, but the hook does
 * not call it.
 */
package kd.taxc.tsate.mservice.declareconfig;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

public class DeclareConfigUpdateService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(DeclareConfigUpdateService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Runs before the result is built, so an exception here leaves this method instead of
        // returning an UpgradeResult.
        dataOverrideIfOnlyZwyByMeta();
        UpgradeResult up = new UpgradeResult();
        up.setSuccess(true);
        up.setLog("success");
        return up;
    }

    /**
     * 条件1：系统参数配置为启用数据覆盖  条件2：启用的通道只有账无忧  条件3：有启用的通道
     * 满足条件1，或同时满足条件2和条件3时，用登录账号密码覆盖办税人账号密码
     */
    public void dataOverrideIfOnlyZwyByMeta() {
        if (checkCondition()) {
            dataOverride();
        }
    }

    public void dataOverrideIfOnlyZwyBySql() {
        boolean dataOverrideIfOnlyZwy = false;
        // Condition one: any parameter row with this key and the value '1' is enough.
        String paramsettingsql = "select fkey,fvalue from t_tsate_param_setting where fkey = 'decalre_config_overridedata' and fvalue ='1' ";
        try (DataSet ds = DB.queryDataSet("checkCondition", DBRoute.of("taxc"), paramsettingsql)) {
            if (ds.hasNext()) {
                logger.info("系统参数配置为启用数据覆盖");
                dataOverrideIfOnlyZwy = true;
            }
        }

        if (!dataOverrideIfOnlyZwy) {
            //检查启用的通道是否都是账无忧
            String channelSql = "select fid,fdeclarechannel from t_tsate_channel_config where fenable = '1'";
            // Counting rows rejects an empty channel table, which would otherwise pass the
            // no-other-channel test.
            int rowSize = 0;
            boolean hasOtherChannel = false;
            try (DataSet ds = DB.queryDataSet("checkCondition", DBRoute.of("taxc"), channelSql)) {
                while (ds.hasNext()) {
                    rowSize++;
                    Row row = ds.next();
                    Long channelId = row.getLong("fdeclarechannel");
                    // Unboxing channelId requires fdeclarechannel to be non-null on every enabled
                    // row.
                    if (SupplierEnum.ZWY.getId() != channelId.longValue()) {
                        hasOtherChannel = true;
                    }
                }
            }
            // Example: enabled channels ZWY, ZWY lead to an override. ZWY, QXY set hasOtherChannel
            // and skip it, and no rows also skip it.
            if (rowSize > 0 && !hasOtherChannel) {
                logger.info("启用的通道只有账无忧且通道数量大于0");
                dataOverrideIfOnlyZwy = true;
            }
        }

        if (!dataOverrideIfOnlyZwy) {
            logger.info("条件不满足");
            return;
        }

        // No WHERE clause, so every config row is overwritten, the same set that dataOverride
        // loads.
        String updateSql = "update t_tsate_declare_config set ftaxmanname = ftaxusername,ftaxmanpassword = ftaxpassword";
        DB.execute(new DBRoute("taxc"), updateSql);
    }

    private boolean checkCondition() {
        // A value of exactly "1" forces the override whatever the channels are; null or any other
        // value falls through to the channel check.
        String data = TsateCommonConfig.getInstance().getPramSettingValue("decalre_config_overridedata");
        if ("1".equals(data)) {
            logger.info("系统参数配置为启用数据覆盖");
            return true;
        }
        //检查启用的通道是否都是账无忧
        QFilter q = new QFilter("enable", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_channel", "id,declarechannel.id", new QFilter[]{q});
        // Keeps only enabled channels whose supplier is ZWY. Example: 3 enabled and 3 ZWY returns
        // true. 3 enabled and 2 ZWY logs 1 and returns false, and 0 enabled returns false.
        List<DynamicObject> zwyDyns = dyns.stream().filter(v -> SupplierEnum.ZWY.getId() == v.getLong("declarechannel.id")).collect(Collectors.toList());
        if (zwyDyns.size() > 0 && zwyDyns.size() == dyns.size()) {
            return true;
        }
        logger.info("存在启用的非账无忧通道配置：" + (dyns.size() - zwyDyns.size()));
        return false;
    }

    public void dataOverride() {
        // The empty filter array loads every config record, with only the fields read and written
        // below.
        DynamicObject[] declareCfgs = BusinessDataServiceHelper.load("tsate_declare_config", "id,taxusername,taxpassword,taxmanname,taxmanpassword", new QFilter[]{});
        for (DynamicObject obj : declareCfgs) {
            String taxusername = obj.getString("taxusername");
            String taxpassword = obj.getString("taxpassword");
            obj.set("taxmanname", taxusername);
            obj.set("taxmanpassword", taxpassword);
        }
        // All records are saved in one call, with values copied as read, including empty ones.
        SaveServiceHelper.update(declareCfgs);
    }


}
