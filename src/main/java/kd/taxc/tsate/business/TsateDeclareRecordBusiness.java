/*
 * Creates task monitoring records, then reads and updates them. Every assemble method builds the
 * record through newRecord, which marks it processing and fills org, creator, task type and
 * channel. Each adds its own fields and stores the record through saveWithBillno. Later calls read
 * the record back by id, status or business fields, and status and log changes go through
 * DirectDeclareLogUtils.
 */
package kd.taxc.tsate.business;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * Task monitoring records (tsate_declare_record): creation, lookup and status/log updates.
 */
public class TsateDeclareRecordBusiness {

    private static final String ENTITY = "tsate_declare_record";
    /**
     * ALL_FIELDS includes the import log entries and tag fields. SMALL_FIELDS leaves out the
     * import logs, the tag fields, the audit fields, dimentionindex and eventtrigger.
     */
    private static final String ALL_FIELDS = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag,eventtrigger";
    private static final String SMALL_FIELDS = "id,billno,billstatus,creator,modifier,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype";
    /** length of the short log text kept on the record */
    private static final int DETAIL_LOG_LENGTH = 255;

    public static DynamicObject assembleDeclareRecord(String orgId, ExecuteTypeEnums executeType, SupplierEnum supplier) {
        // orgId is parsed with Long.valueOf, so null or non-numeric text throws
        // NumberFormatException before anything is saved.
        DynamicObject recordObj = newRecord(Long.valueOf(orgId), executeType, supplier);
        return saveWithBillno(recordObj);
    }

    public static DynamicObject assembleSjyzDeclareRecord(long orgId, SupplierEnum supplier, Long declareConfigId) {
        DynamicObject recordObj = newRecord(orgId, ExecuteTypeEnums.SJYZ, supplier);
        JSONObject context = new JSONObject();
        // The config id is kept under "declareconfigid" in the JSON of taskcontext_tag.
        context.put("declareconfigid", declareConfigId);
        recordObj.set("taskcontext_tag", context.toJSONString());
        return saveWithBillno(recordObj);
    }

    public static DynamicObject assembleDeclareRecordBySbbId(String sbbid, Long orgId, Date skssqq, Date skssqz, String templateType,
                                                             SupplierEnum supplier, ExecuteTypeEnums executeType) {
        DynamicObject recordObj = newRecord(orgId, executeType, supplier);
        // sbbid and the tax period tie the record to one declaration, and type holds the template
        // type.
        recordObj.set("sbbid", sbbid);
        recordObj.set("skssqq", skssqq);
        recordObj.set("skssqz", skssqz);
        recordObj.set("type", templateType);
        return saveWithBillno(recordObj);
    }

    /**
     * The event trigger is kept on the record (field eventtrigger and key "eventTrigger" of
     * taskcontext_tag) for the trigger that runs when the record is closed.
     */
    public static DynamicObject assembleDeclareRecordWithEventTrigger(Long orgId, Date skssqq, Date skssqz, String declareTypeCode,
                                                                      SupplierEnum supplier, ExecuteTypeEnums executeType, String eventTrigger) {
        DynamicObject recordObj = newRecord(orgId, executeType, supplier);
        recordObj.set("skssqq", skssqq);
        recordObj.set("skssqz", skssqz);
        recordObj.set("type", declareTypeCode);
        // Without a trigger, neither eventtrigger nor taskcontext_tag is set.
        if (StringUtils.isNotEmpty(eventTrigger)) {
            recordObj.set("eventtrigger", eventTrigger);
            JSONObject context = new JSONObject();
            context.put("eventTrigger", eventTrigger);
            recordObj.set("taskcontext_tag", context.toJSONString());
        }
        return saveWithBillno(recordObj);
    }

    public static DynamicObject getRecordById(Long recordId) {
        // The exists check comes first, so a missing id returns null rather than reaching
        // loadSingle.
        if (recordId == null || !QueryServiceHelper.exists(ENTITY, recordId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(recordId, ENTITY);
    }

    public static DynamicObject getRecordByIdAndStatus(Long recordId, ExecuteStatusEnum status) {
        DynamicObject recordObj = getRecordById(recordId);
        // status must not be null. The status is compared only after the full record is loaded,
        // unlike the NoBigText variant, which filters on status in the query.
        if (recordObj == null || !StringUtils.equals(status.getCode(), recordObj.getString("executestatus"))) {
            return null;
        }
        return recordObj;
    }

    public static DynamicObject getRecordByIdAndStatusNoBigText(Long recordId, ExecuteStatusEnum status) {
        if (recordId == null) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", recordId);
        filter.and(new QFilter("executestatus", "=", status.getCode()));
        // Id and status are filtered in one query, so a record in another status matches nothing,
        // and only the SMALL_FIELDS columns are read.
        return BusinessDataServiceHelper.loadSingle(ENTITY, SMALL_FIELDS, new QFilter[]{filter});
    }

    /**
     * Latest record of the org with this execute type, channel and status; null when none.
     */
    public static DynamicObject getRecordByBusinessField(String orgId, String executeType, String channelCode, ExecuteStatusEnum status) {
        // orgId is parsed as a Long, so non-numeric text throws. Sorting by createtime descending
        // makes records[0] the newest match.
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId));
        filter.and(new QFilter("executetype", "=", executeType));
        filter.and(new QFilter("channel", "=", channelCode));
        filter.and(new QFilter("executestatus", "=", status.getCode()));
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, ALL_FIELDS, new QFilter[]{filter}, "createtime desc");
        if (records == null || records.length == 0) {
            return null;
        }
        return records[0];
    }

    /**
     * True when the record was created more than the given minutes ago.
     */
    public static boolean checkEnableRefreshByCreateTime(Long recordId, int minutes) {
        if (recordId == null) {
            return false;
        }
        DynamicObject recordObj = QueryServiceHelper.queryOne(ENTITY, "id,createtime", new QFilter[]{new QFilter("id", "=", recordId)});
        if (recordObj == null || recordObj.getDate("createtime") == null) {
            return false;
        }
        long age = System.currentTimeMillis() - recordObj.getDate("createtime").getTime();
        // 60L makes the product a long, so a large minute count cannot overflow int. Example: 5
        // minutes is 300000 ms, so a record 4 minutes old gives false. The test is strictly
        // greater, so exactly 5 minutes also gives false.
        return age > minutes * 60L * 1000L;
    }

    /**
     * Closes or updates the record with the status; the message goes to the record's log and the
     * extra text, when given, to its detail log.
     */
    public static void updateRecord(Long recordId, String message, String extraLog, ExecuteStatusEnum status) {
        if (StringUtils.isNotEmpty(extraLog)) {
            // The extra text is appended to the detail log before the status update, so it is
            // already stored when the record is closed.
            appendDetailLog(recordId, extraLog);
        }
        // A null message becomes an empty builder.
        DirectDeclareLogUtils.updateTaskRecordStatus(recordId, status.getCode(), new StringBuilder(message == null ? "" : message), true);
    }

    /**
     * Success sets status "2", failure "3"; the first text is the record's log, the second is
     * appended to the detail log.
     */
    public static void updateRecordByBoolean(Long recordId, String text1, String text2, boolean success) {
        ExecuteStatusEnum status = success ? ExecuteStatusEnum.SUCCESS : ExecuteStatusEnum.FAIL;
        updateRecord(recordId, text1, text2, status);
    }

    public static void appendDetailLog(Long recordId, String text) {
        if (text == null) {
            return;
        }
        DirectDeclareLogUtils.dealDetailLog(new StringBuilder(text), recordId);
    }

    public static void dealDetailLog(String text, Long recordId) {
        // Same as appendDetailLog, with the arguments in the opposite order.
        appendDetailLog(recordId, text);
    }

    /**
     * Keeps the start of the log in the record's short log field; the caller saves the record.
     */
    public static void setLogDetail(DynamicObject record, StringBuilder log) {
        if (record == null || log == null) {
            return;
        }
        String text = log.toString();
        // Example: a 300-character log keeps its first 255 characters, and a shorter log is stored
        // whole. The record is not saved here.
        if (text.length() > DETAIL_LOG_LENGTH) {
            text = text.substring(0, DETAIL_LOG_LENGTH);
        }
        record.set("detaillog", text);
    }

    /**
     * Stores the screenshot URLs of the task as the record's picture log.
     */
    public static void addPic(Long recordId, List<String> imgUrls) {
        Map<String, Object> info = new HashMap<>(2);
        // The URL list is wrapped under the key "picxx" in the map handed to dealPicxx.
        info.put("picxx", imgUrls);
        DirectDeclareLogUtils.dealPicxx(info, recordId);
    }

    private static DynamicObject newRecord(Long orgId, ExecuteTypeEnums executeType, SupplierEnum supplier) {
        DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // New records start in processing status with billstatus "C" and the current user as
        // creator. createtime and modifytime are both set to now.
        recordObj.set("org", orgId);
        recordObj.set("createtime", new Date());
        recordObj.set("modifytime", new Date());
        recordObj.set("creator", RequestContext.get().getUserId());
        recordObj.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        recordObj.set("billstatus", "C");
        if (executeType != null) {
            recordObj.set("executetype", executeType.getExecuteType());
            // The task type is found by a number equal to the execute type code. When no
            // tsate_tasktype has that number, tasktype stays empty while executetype is still set.
            DynamicObject taskObj = QueryServiceHelper.queryOne("tsate_tasktype", "id,number",
                    new QFilter[]{new QFilter("number", "=", executeType.getExecuteType())});
            if (taskObj != null) {
                recordObj.set("tasktype", taskObj.getLong("id"));
            }
        }
        if (supplier != null) {
            // The supplier provides both the channel code and the declarechannel reference id.
            recordObj.set("channel", supplier.getCode());
            recordObj.set("declarechannel", supplier.getId());
        }
        return recordObj;
    }

    /**
     * Saves the record, numbers it by the code rule and saves it again.
     */
    private static DynamicObject saveWithBillno(DynamicObject recordObj) {
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{recordObj});
        // The first save returns the persisted object, and the code rule is applied to that object
        // rather than to the unsaved one.
        recordObj = objs[0];
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        codeRuleService.getNumber(ENTITY, recordObj, null);
        String number = codeRuleService.readNumber(ENTITY, recordObj, null);
        // The number read back from the code rule goes into billno and the record is saved a
        // second time, so each new record costs two saves.
        recordObj.set("billno", number);
        objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{recordObj});
        return objs[0];
    }
}
