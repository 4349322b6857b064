/*
 * Before the upgrade SQL runs, gives each t_tsate_declare_config row whose fbillno is null or a
 * single space a number from the code rule of tsate_declare_config. It then writes those numbers
 * in one batch inside a new transaction. In the same transaction it copies fbillno into fnumber of
 * the t_tsate_declare_conf_all rows with the fixed fgroupid whose fnumber is empty. getService and
 * getLogger supply this instance and its logger to AbstractUpgradeFormPlugin.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 税企直连：企业税配置编码升级，为编码为空的配置按编码规则生成编码
 */
public class QydlDeclareConfigNumberUpdateService extends AbstractUpgradeFormPlugin {

    /**
     * 编码规则值长度
     */
    public static final int SERIAL_SIZE = 6;

    private Log LOGGER = LogFactory.getLog(QydlDeclareConfigNumberUpdateService.class);

    /**
     * 更新编码语句
     */
    public static final String UPDATE_SQL = "update t_tsate_declare_config set fbillno=? where fid=?";

    /**
     * 查询已有编码
     */
    public static final String EXIST_QUERY_SQL = "select fid,fbillno from t_tsate_declare_config where fbillno is not  null and fbillno != ' ' order by fbillno desc";

    /**
     * 查询需要更新的表
     */
    public static final String QUERY_UPD_SQL = "select fid,fbillno from t_tsate_declare_config where fbillno is null or fbillno = ' '";

    /**
     * 同步 编码到 父表
     */
    public static final String SYNC_BILLNO_SQL =
            "update t_tsate_declare_conf_all as a set fnumber = (select b.fbillno from t_tsate_declare_config b where b.fid=a.fid) where fgroupid=2215408081561584640 and (fnumber is null or fnumber =' ');";

    /**
     * 记录最大编码
     */
    private long theMaxNumber = 0L;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try {
            LOGGER.info("开始执行税企直连：企业税配置编码升级处理===>>>>>>");
            // The result is already marked successful, so only an exception from update signals
            // failure; it is logged and rethrown unchanged.
            update();
            return result;
        } catch (Exception e) {
            LOGGER.error("企业税配置编码升级处理 FAILURE", e);
            throw e;
        }
    }

    /**
     * 更新 空置 编码
     */
    private void update() {
        String maxNumber = null;
        List<Object[]> paramList = new ArrayList<>(16);
        // 循环 生成 编码
        String curMaxNumber = maxNumber == null ? "" : maxNumber;
        // Column keys come back upper-case, which is why the id is read as "FID".
        List<Map<String, Object>> needUpdRecord = DBUtils.query(QUERY_UPD_SQL);
        int size = needUpdRecord.size();
        for (int i = 0; i < size; i++) {
            Object fid = needUpdRecord.get(i).get("FID");
            // Every call asks the code rule for a new number on a fresh empty tsate_declare_config
            // object, so each record receives its own generated number, in list order.
            String newMaxNumber = createNumber(curMaxNumber);
            curMaxNumber = newMaxNumber;
            paramList.add(new Object[] {newMaxNumber, fid});
        }
        // 更新数据库
        // 开始事务
        TXHandle h = TX.requiresNew("QydlDeclareConfigNumberUpdateService");
        try {
            // When no record needs a number, neither statement runs.
            if (EmptyCheckUtils.isNotEmpty(paramList)) {
                DBUtils.executeBatch("taxc", UPDATE_SQL, paramList);
                // Runs after the batch, so its subquery reads the fbillno values just written.
                DBUtils.execute(SYNC_BILLNO_SQL);
            }
        } catch (Throwable e) {
            // The transaction is marked for rollback before rethrowing, so a failed batch or sync
            // leaves both tables as they were.
            h.markRollback();
            LOGGER.error("save error", e);
            throw e;
        } finally {
            // Closing in finally ends the transaction on both the success and the failure path.
            h.close();
        }
    }

    private String createNumber(String maxNumber) {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_config");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("tsate_declare_config", newObj, "0");
        String number = CodeRuleServiceHelper.getNumber(codeRule, newObj);
        return number;
    }



    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }


}
