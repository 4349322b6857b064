/*
 * Runs after the upgrade SQL and hands a fixed mapping list to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Each row in the list pairs a permission item
 * of tsate_declare_config with the same item id on tsate_declare_config_all. Success follows
 * PermResult.isOk, and on failure the error info is whatever the helper wrote into the shared
 * StringBuilder. An exception is logged with its stack and rethrown as KDBizException, with the
 * trace text from the inherited printMyStatckTrace appended.
 */
package kd.taxc.tsate.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 申报基础-申报配置 权限项升级服务
 */
public class DeclareConfigPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(DeclareConfigPermItemUpgradeService.class);

    /*
     * 新权限点名称与原权限点名称相同，不需要指定
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[]{"tsate_declare_config", "47150e89000000ac", "tsate_declare_config_all", "47150e89000000ac", null},
            new Object[]{"tsate_declare_config", "47156aff000000ac", "tsate_declare_config_all", "47156aff000000ac", null},
            new Object[]{"tsate_declare_config", "4715a0df000000ac", "tsate_declare_config_all", "4715a0df000000ac", null},
            new Object[]{"tsate_declare_config", "47160c2b000000ac", "tsate_declare_config_all", "47160c2b000000ac", null},
            new Object[]{"tsate_declare_config", "4730fc5d000000ac", "tsate_declare_config_all", "4730fc5d000000ac", null},
            new Object[]{"tsate_declare_config", "4715e1f1000000ac", "tsate_declare_config_all", "4715e1f1000000ac", null},
            new Object[]{"tsate_declare_config", "4730fc9f000003ae", "tsate_declare_config_all", "4730fc9f000003ae", null},
            new Object[]{"tsate_declare_config", "4730fc9f000004ae", "tsate_declare_config_all", "4730fc9f000004ae", null}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before the try, so both the success and the failure result carry it.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加“业务角色”的“分配”权限项-升级程序升级开始。","DeclareConfigPermItemUpgradeService_0","taxc-tsate-mservice", new Object[]{}));
            logger.info(ResManager.loadKDString("权限治理税企直连权限升级。","DeclareConfigPermItemUpgradeService_1","taxc-tsate-mservice", new Object[]{}));
            StringBuilder processInfo = new StringBuilder();
            // 权限项自动赋权升级
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            // This replaces the start message set above, so the returned result holds only the
            // completion log.
            result.setLog(ResManager.loadKDString("追加“税局登陆配置”的“查看”权限项-升级程序升级执行完毕。","DeclareConfigPermItemUpgradeService_2","taxc-tsate-mservice", new Object[]{}));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“税局登陆配置”的“查看”权限项-升级程序升级执行异常。","DeclareConfigPermItemUpgradeService_3","taxc-tsate-mservice", new Object[]{});
            logger.error(errorInfo, e);
            // Throwing rather than returning the result means the caller sees the failure as an
            // exception.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
