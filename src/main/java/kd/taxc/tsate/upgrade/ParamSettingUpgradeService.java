/*
 * Reads each t_tsate_param_setting row whose ftype is not '0' and plans an update per row. An
 * empty type becomes "0" with the value kept. Type "1" has its value re-encoded through
 * TsateParamSettingUtil.getEncodeValueInUpgrade and its type set to "0". Rows of any other type
 * get no update. All updates run as one batch after the query is closed.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

/**
 * 参数配置信息升级 把 t_tsate_param_setting 中参数的加密方式升级
 */
public class ParamSettingUpgradeService implements ITsateUpgradService {
    private static final String SQL_QUERY_ALL =
            "select fid,fkey,fvalue,ftype from t_tsate_param_setting where ftype != '0'";
    private static final String SQL_UPDATE = "update t_tsate_param_setting set fvalue=? ,ftype=? where fid=?";

    @Override
    public String getName() {
        return "ParamSettingUpgradeService";
    }

    @Override
    public void upgrade(String id) {
        List<Object[]> needUpdate = new ArrayList<>(10);
        try (
                DataSet ds = DB.queryDataSet("ParamSettingUpgradeService", DBRoute.of("taxc"), SQL_QUERY_ALL);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long fid = row.getLong("fid");
                row.getString("fkey");
                String value = row.getString("fvalue");
                String type = row.getString("ftype");
                // The slot order value, type, fid matches the fvalue, ftype and fid placeholders
                // of SQL_UPDATE.
                Object[] rowparam = new Object[3];
                rowparam[0] = value;
                rowparam[1] = type;
                rowparam[2] = fid;
                // 参数存在 type为空的情况
                if (StringUtil.isEmpty(type)) {
                    rowparam[1] = "0";
                    needUpdate.add(rowparam);
                }
                // type为1的参数重新加密
                if ("1".equals(type)) {
                    // After re-encoding, the row is stored with type "0", so the query above no
                    // longer selects it on a later run.
                    String encodeV = TsateParamSettingUtil.getEncodeValueInUpgrade(value);
                    rowparam[0] = encodeV;
                    rowparam[1] = "0";
                    needUpdate.add(rowparam);
                }
            }
        }
        DB.executeBatch(DBRoute.of("taxc"), SQL_UPDATE, needUpdate);
    }
}
