/*
 * Fills the tax period start and end columns of declaration voucher rows that have a declaration
 * period but no period start yet, as a step run after the upgrade SQL. queryNeedUpgrade reads the
 * rows into maps, updateSssq turns each into a start/end pair using the organisations' channel
 * configuration, and batchSave writes them back in one batch update. The three steps run in that
 * order inside one try block, so a failure in any of them stops the rest and is reported through
 * the returned UpgradeResult instead of being thrown. Rows left without a start date would be
 * selected again by the same query on a later run.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tsate.business.TsateChannelDbBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * 申报凭证所属税期字段升级
 */
public class SbpzSssqUpgradeService implements IUpgradeService {

    private static Log LOGGER = LogFactory.getLog(SbpzSssqUpgradeService.class);

    /**
     * Key passed to DB.queryDataSet to label the query.
     */
    private static final String ALGOKEY = "SbpzSssqUpgradeService";

    /**
     * Route key for every read and write in this class.
     */
    private static final String DBKEY_TAX = "taxc";

    /**
     * Data source value for which the period depends on the organisation's channel supplier; rows
     * with any other value always use the month of the declaration period itself.
     */
    private static final String DATASOURCE_DOWNLOAD = "1";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Starts as success with the success message; the catch block overwrites both if any step
        // throws.
        UpgradeResult up = new UpgradeResult();
        up.setSuccess(true);
        up.setLog(ResManager.loadKDString("申报凭证所属税期属性升级成功","SbpzSssqUpgradeService_0","taxc-tsate-mservice",new Object[0]));
        LOGGER.info(ResManager.loadKDString("SbpzSssqUpgradeService申报凭证升级所属税期字段，开始升级","SbpzSssqUpgradeService_1","taxc-tsate-mservice",new Object[0]));
        try {
            List<Map<String, Object>> list = queryNeedUpgrade();
            LOGGER.info(ResManager.loadKDString("需要升级的数量","SbpzSssqUpgradeService_2","taxc-tsate-mservice",new Object[0]) + list.size());
            List<Map<String, Object>> info = updateSssq(list);
            LOGGER.info(ResManager.loadKDString("实际升级数量","SbpzSssqUpgradeService_3","taxc-tsate-mservice",new Object[0]) + info.size());
            batchSave(info);
            LOGGER.info(ResManager.loadKDString("升级结束","SbpzSssqUpgradeService_4","taxc-tsate-mservice",new Object[0]));
        } catch (Exception e) {
            up.setSuccess(false);
            up.setLog(ResManager.loadKDString("申报凭证所属税期属性升级失败：","SbpzSssqUpgradeService_5","taxc-tsate-mservice",new Object[0]) + ExceptionUtil.toString(e));
            LOGGER.error(ResManager.loadKDString("申报凭证所属税期属性升级失败：","SbpzSssqUpgradeService_5","taxc-tsate-mservice",new Object[0]) +ExceptionUtil.toString(e));
        }
        return up;
    }

    /**
     * Selects only rows with fsbqj set and fskssqq still null, so rows already upgraded are not
     * read again. The left join keeps rows whose declare type has no template type, giving a null
     * number. Each row becomes a map whose keys updateSssq reads.
     */
    private List<Map<String, Object>> queryNeedUpgrade() {
        List<Map<String, Object>> target = new ArrayList<>(8);
        StringBuilder sql = new StringBuilder("select t1.fid,t1.fdatasource ,t1.fsbqj,t1.forgid,t1.fdeclaretype,t2.fnumber");
        sql.append(" from t_tsate_sbpz_admin t1");
        sql.append(" left join t_tctb_template_type t2 on t1.fdeclaretype=t2.fid");
        sql.append(" where t1.fsbqj is not null and t1.fskssqq is null");
        try (DataSet datas = DB.queryDataSet(ALGOKEY, DBRoute.of(DBKEY_TAX), sql.toString())) {
            while (datas.hasNext()) {
                Row row = datas.next();
                Date sbqj = row.getDate("fsbqj");
                Long id = row.getLong("fid");
                Long orgId = row.getLong("forgid");
                String declareTypeId = row.getString("fdeclaretype");
                String declaretypenumber = row.getString("fnumber");
                String datasource = row.getString("fdatasource");
                Map<String, Object> sbpz = new HashMap<String, Object>(8);
                sbpz.put("sbqj", sbqj);
                sbpz.put("id", id);
                sbpz.put("orgid", orgId);
                sbpz.put("declaretypeid", declareTypeId);
                sbpz.put("declaretypenumber", declaretypenumber);
                sbpz.put("datasource", datasource);
                target.add(sbpz);
            }
        }
        return target;
    }

    /**
     * Builds one map per row to save, holding id, skssqq and skssqz. Skipped rows get no entry and
     * keep a null fskssqq.
     */
    private List<Map<String, Object>> updateSssq(List<Map<String, Object>> sbpzs) {
        List<Map<String, Object>> list = new ArrayList<>(20);
        // Channel configuration is loaded once for all organisation ids of the batch and reused
        // for every row, instead of one lookup per row.
        List<Long> orgIds = sbpzs.stream().map(item -> (Long) item.get("orgid")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> config = TsateChannelDbBusiness.getChannelConfigByOrgId(orgIds);
        sbpzs.forEach(sbpz -> {
            Map<String, Object> info = new HashMap<>();
            info.put("id", sbpz.get("id"));
            Long orgId = (Long) sbpz.get("orgid");
            Date sbqj = (Date) sbpz.get("sbqj");
            if (sbqj == null) {
                return;
            }
            String datasource = (String) sbpz.get("datasource");
            String declaretype = (String) sbpz.get("declaretypenumber");
            // For data source "1", the channel code comes from the organisation and the declare
            // type number. A code with no matching supplier skips the row.
            if (DATASOURCE_DOWNLOAD.equals(datasource)) {
                String channelCode = TsateChannelDbBusiness.getChannelNumberFromConfig(orgId, declaretype, config);
                SupplierEnum Supplier = SupplierEnum.valueOfCode(channelCode);
                if (Supplier == null) {
                    return;
                }
                // For these three suppliers the period is the month before sbqj: with sbqj in
                // month M, addMonth(-1) gives month M-1, and skssqq and skssqz become its first
                // and last day.
                if (Supplier == SupplierEnum.CLOUDCC || Supplier == SupplierEnum.SZYH || Supplier == SupplierEnum.GXSJ) {
                    Date date = DateUtils.addMonth(sbqj, -1);
                    info.put("skssqq", DateUtils.getFirstDateOfMonth(date));
                    info.put("skssqz", DateUtils.getLastDateOfMonth(date));
                    list.add(info);
                    return;
                }
            }
            // Every other row, including data source "1" with any other supplier, gets the first
            // and last day of sbqj's own month.
            info.put("skssqq", DateUtils.getFirstDateOfMonth(sbqj));
            info.put("skssqz", DateUtils.getLastDateOfMonth(sbqj));
            list.add(info);
        });
        return list;
    }

    /**
     * 批量保存已经更改的数据
     *
     * @param list
     */
    private void batchSave(List<Map<String, Object>> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        List<Object[]> params = new ArrayList<>(4);
        for (Map<String, Object> item : list) {
            // Each parameter array follows the placeholder order of the update: start, end, then
            // id.
            Object[] objs = new Object[3];
            objs[0] = item.get("skssqq");
            objs[1] = item.get("skssqz");
            objs[2] = item.get("id");
            params.add(objs);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update t_tsate_sbpz_admin set fskssqq = ? , fskssqz= ? where fid= ?");
        DBUtils.executeBatch(DBKEY_TAX, sql.toString(), params);
    }


}
