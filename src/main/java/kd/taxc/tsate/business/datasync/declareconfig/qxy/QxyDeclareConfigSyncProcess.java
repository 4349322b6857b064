/*
 * Reads the given declare config rows and posts them as one JSON array to the configured endpoint
 * in a single request. syncToFpy first checks the setting and the id list. It then queries only
 * the columns listed in FIELDS, turns each row into a JSON object keyed by column name, and sends
 * the whole array with HttpUtil.doPost.
 */
package kd.taxc.tsate.business.datasync.declareconfig.qxy;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.util.HttpUtil;

/**
 * Pushes verified tax bureau login configs to the invoice cloud, at the URL of the setting
 * fpy_sync_url (nothing is sent when it is not set). Passwords are never sent.
 */
public class QxyDeclareConfigSyncProcess {

    private static final Log LOGGER = LogFactory.getLog(QxyDeclareConfigSyncProcess.class);
    private static final String URL_KEY = "fpy_sync_url";
    /**
     * These columns are both what the query reads and, with every ".id" removed, the keys of the
     * posted JSON, so a column added here is read and sent. Example: "org.id" is read as the org's
     * id and sent under the key "org".
     */
    private static final String FIELDS = "id,org.id,taxorgan.id,logintype,taxusername,taxmanname,dlsf,telephone,specificsubjectlogin,validatestatus,enable";

    public static void syncToFpy(List<Long> declareConfigIds) {
        String url = TsateCommonConfig.getInstance().getPramSettingValue(URL_KEY);
        // A blank setting, a null list or an empty list ends the call after an info log, with no
        // query and no request.
        if (StringUtils.isBlank(url) || declareConfigIds == null || declareConfigIds.isEmpty()) {
            LOGGER.info("syncToFpy skipped, url {} configs {}", url, declareConfigIds);
            return;
        }
        JSONArray configs = new JSONArray();
        // The "in" filter yields one row per existing id, so a duplicate id gives one object and
        // ids with no row are left out without notice.
        for (DynamicObject row : QueryServiceHelper.query("tsate_declare_config", FIELDS,
                new QFilter[]{new QFilter("id", "in", declareConfigIds)})) {
            JSONObject config = new JSONObject();
            for (String field : FIELDS.split(",")) {
                config.put(field.replace(".id", ""), row.get(field));
            }
            configs.add(config);
        }
        // The whole array is posted even when no row matched, in which case the body is "[]".
        HttpUtil.doPost(url, null, configs.toJSONString());
    }
}
