/*
 * Migrates serial numbers from t_tsate_setting_qxy_xh into t_tsate_tgzhpz as 'qxy' channel rows,
 * then points matching declaration configs at the new rows, as a step run before the upgrade SQL.
 * update does this only when all three tables exist. It reads only serials not yet present for
 * that channel, builds insert parameters in getParamsList, batch-inserts them and finally runs the
 * config update. The result always reports success; a failed query is only logged and treated as
 * no data.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.common.util.DBUtils;

/**
 * @Description 将 t_tsate_setting_qxy_xh 中的历史序号迁移到 t_tsate_tgzhpz，并回写申报配置
 **/
public class TgzhUpgradeService implements IUpgradeService {

    Log logger = LogFactory.getLog(TgzhUpgradeService.class);

    /**
     * Excluding serials already stored as ftgzh for channel 'qxy' keeps a rerun from inserting
     * them twice.
     */
    private static final String QURY_SOURCE_DATA = "select fxh, fphone from t_tsate_setting_qxy_xh where fxh not in (select ftgzh from t_tsate_tgzhpz where fchannel = 'qxy')";

    private static final String INSERT_VALUE =  "INSERT INTO t_tsate_tgzhpz(fid, fmasterid, fnumber, fname, fchannel, ftelephone, ftgzh, fbandstatus, fregisterstatus, fstatus, fenable, fcreatorid, fmodifierid, fcreatetime, fmodifytime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Only configs with login type '7' and ftgzh 0 are changed. Each gets the fid of the tgzhpz
     * row whose ftgzh equals its ftelephone, so this must run after the insert.
     */
    private static final String UPDATE_VALUE =  "update t_tsate_declare_config a set ftgzh = (select b.fid from t_tsate_tgzhpz b where a.ftelephone = b.ftgzh) where a.flogintype  = '7' and a.ftgzh = 0 and a.ftelephone in (select ftgzh from t_tsate_tgzhpz);";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    public String update() {
        StringBuilder log = new StringBuilder();
        log.append("start TgzhUpgradeService");
        boolean exits1 = DB.exitsTable(DBRoute.of("taxc"),"t_tsate_setting_qxy_xh");
        boolean exits2 = DB.exitsTable(DBRoute.of("taxc"),"t_tsate_tgzhpz");
        boolean exits3 = DB.exitsTable(DBRoute.of("taxc"),"t_tsate_declare_config");
        List<Map<String,Object>> sourceData = new ArrayList<>(16);
        if (exits1 && exits2 && exits3) {
            try {
                sourceData = DBUtils.query(QURY_SOURCE_DATA);
            } catch (Exception e) {
                logger.error("update data fail for query!", e);
            }
        }
        // Missing tables and a failed query both end here and return an empty log string.
        if (CollectionUtils.isEmpty(sourceData)) {
            log.append("sourceData is empty!");
            return "";
        }
        List<Object[]> paramsList = getParamsList(sourceData);
        if (paramsList == null) {
            paramsList = new ArrayList<>(16);
        }
        if (CollectionUtils.isEmpty(paramsList)) {
            log.append("paramsList is empty!");
            return "";
        }
        DBUtils.executeBatch("taxc", INSERT_VALUE, paramsList);
        DBUtils.execute(UPDATE_VALUE);
        return log.toString();
    }

    private List<Object[]> getParamsList(List<Map<String,Object>> sourceData) {
        if (CollectionUtils.isEmpty(sourceData)) {
            return new ArrayList<>(0);
        }
        List<Object[]> paramsList = new ArrayList<>(sourceData.size());
        for (Map<String,Object> map : sourceData) {
            // Column keys are read in upper case; a row without FXH gets an empty string and is
            // skipped as blank.
            String tgzh = String.valueOf(map.getOrDefault("FXH", ""));
            if (StringUtil.isBlank(tgzh)) {
                continue;
            }
            // One generated id fills fid, fmasterid and fnumber, and the serial fills both fname
            // and ftgzh. Creator, modifier and both timestamps come from the current user and the
            // current time.
            long id = DBUtils.getLongId("t_tsate_tgzhpz");
            Object fphone=map.get("FPHONE");
            paramsList.add(new Object[]{id, id, id, tgzh, "qxy", fphone, tgzh, "ybd", "yzc", "C", "1",
                    RequestContext.get().getCurrUserId(), RequestContext.get().getCurrUserId(), new Date(),
                    new Date()});
        }
        return paramsList;
    }
}
