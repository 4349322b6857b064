/*
 * Stores API call logs and reads back the latest one for a declaration. genLog only builds an
 * ApiLog in memory; writeLog turns it into a new tsate_api_log row and gives the log its id.
 * queryOneLogBySbbid goes from the declaration to its task records in tsate_declare_record, and
 * from those records to their logs. A log is therefore found only if it was written with a
 * taskRecordId.
 */
package kd.taxc.tsate.business.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Writes and reads provider API logs (entity tsate_api_log).
 */
public class ApiLogService {

    private static final String ENTITY = "tsate_api_log";
    /**
     * The columns loaded by queryOneLogBySbbid; a column not listed here is not read into the
     * ApiLog.
     */
    private static final String FIELDS = "id,logcfg,businesskey,url,req_tag,rep_tag,taskrecordid,createtime";

    /**
     * Nothing is saved here. createTime is the time of this call, and a null cfg leaves logCfg
     * null.
     */
    public static ApiLog genLog(LogCfgEnum cfg, String businessKey, String url, String reqBody, String rawRep, Long taskRecordId) {
        ApiLog log = new ApiLog();
        log.setLogCfg(cfg == null ? null : cfg.name());
        log.setBusinessKey(businessKey);
        log.setUrl(url);
        log.setReq(reqBody);
        log.setRep(rawRep);
        log.setTaskRecordId(taskRecordId);
        log.setCreateTime(new Date());
        return log;
    }

    /**
     * A null log is ignored. Each call inserts a new row, so writing the same ApiLog twice gives
     * two rows.
     */
    public static void writeLog(ApiLog log) {
        if (log == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("logcfg", log.getLogCfg());
        row.set("businesskey", log.getBusinessKey());
        row.set("url", log.getUrl());
        row.set("req_tag", log.getReq());
        row.set("rep_tag", log.getRep());
        row.set("taskrecordid", log.getTaskRecordId());
        row.set("createtime", log.getCreateTime() == null ? new Date() : log.getCreateTime());
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{row});
        // The id is copied back only when the save returns the saved object; otherwise the log's
        // id is left as it was.
        if (saved.length > 0 && saved[0] instanceof DynamicObject) {
            log.setId(((DynamicObject) saved[0]).getLong("id"));
        }
    }

    /**
     * Latest log of this kind written for a task record of the execute type on the declaration;
     * null when none.
     */
    public static ApiLog queryOneLogBySbbid(LogCfgEnum cfg, ExecuteTypeEnums executeType, Long sbbid) {
        // A null kind or null declaration gives null without any query.
        if (cfg == null || sbbid == null) {
            return null;
        }
        // sbbid is compared as text, so the id is turned into a string first.
        QFilter recordFilter = new QFilter("sbbid", "=", String.valueOf(sbbid));
        if (executeType != null) {
            // Without an execute type, records of every execute type count.
            recordFilter.and(new QFilter("executetype", "=", executeType.getExecuteType()));
        }
        DynamicObjectCollection records = QueryServiceHelper.query("tsate_declare_record", "id", new QFilter[]{recordFilter});
        // With no record no log can match, so the second query is skipped.
        if (records.isEmpty()) {
            return null;
        }
        List<Long> recordIds = new ArrayList<>();
        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
        }
        QFilter logFilter = new QFilter("logcfg", "=", cfg.name());
        logFilter.and(new QFilter("taskrecordid", "in", recordIds));
        // Rows come newest first and only the first is used. Example: logs written at 09:00 and
        // 10:00 for the declaration's records yield the 10:00 one.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{logFilter}, "createtime desc");
        if (rows == null || rows.length == 0) {
            return null;
        }
        DynamicObject row = rows[0];
        ApiLog log = new ApiLog();
        log.setId(row.getLong("id"));
        log.setLogCfg(row.getString("logcfg"));
        log.setBusinessKey(row.getString("businesskey"));
        log.setUrl(row.getString("url"));
        log.setReq(row.getString("req_tag"));
        log.setRep(row.getString("rep_tag"));
        log.setTaskRecordId(row.getLong("taskrecordid"));
        log.setCreateTime(row.getDate("createtime"));
        return log;
    }
}
