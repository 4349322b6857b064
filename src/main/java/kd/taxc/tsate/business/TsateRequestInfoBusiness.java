/*
 * Stores and tracks provider task ids. saveRequestId adds a processing row that links a task id to
 * a monitoring record id and, optionally, to a business id, org and supplier. The query methods
 * read rows back newest first by createtime. The update methods move rows to a new task id or
 * status. queryReuestId finds a task id still processing for a business id.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Provider task ids (requestid) issued for a task monitoring record, kept in
 * tsate_declare_status_info so that a later refresh can poll them.
 */
public class TsateRequestInfoBusiness {

    private static final String ENTITY = "tsate_declare_status_info";
    private static final String FIELDS = "id,org,billstatus,requesttype,executestatus,createtime,creator,requestid,recordid,businessid,channel,detailinfo_tag";

    public static void saveRequestId(String taskId, String recordId, String businessId, String type) {
        // No org and no supplier are set, so queryReuestId finds rows saved this way only when its
        // org and supplier arguments are null.
        saveRequestId(null, taskId, recordId, businessId, type, null);
    }

    public static void saveRequestId(String orgId, String taskId, String recordId, String businessId, String type, SupplierEnum supplier) {
        DynamicObject requestInfo = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Blank org text leaves org empty, and non-numeric text throws NumberFormatException
        // before the save.
        if (StringUtils.isNotBlank(orgId)) {
            requestInfo.set("org", Long.valueOf(orgId));
        }
        requestInfo.set("billstatus", "C");
        requestInfo.set("requestid", taskId);
        requestInfo.set("recordid", recordId);
        requestInfo.set("businessid", businessId);
        requestInfo.set("requesttype", type);
        if (supplier != null) {
            requestInfo.set("channel", supplier.getCode());
        }
        requestInfo.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        requestInfo.set("createtime", new Date());
        requestInfo.set("creator", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{requestInfo});
    }

    /**
     * Puts a new provider task id on an existing row and sets it back to processing.
     */
    public static void updateRequestId(String taskId, String recordId, DynamicObject requestRow) {
        // The row is reloaded by the id of requestRow, so requestRow needs to carry only id and
        // requesttype.
        DynamicObject requestInfo = BusinessDataServiceHelper.loadSingle(requestRow.getLong("id"), ENTITY);
        if (requestInfo == null) {
            // When the row has been deleted, a new one is saved instead, with the old type but no
            // business id, org or supplier.
            saveRequestId(taskId, recordId, null, requestRow.getString("requesttype"));
            return;
        }
        requestInfo.set("requestid", taskId);
        requestInfo.set("recordid", recordId);
        requestInfo.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        // createtime is reset to now, so this row becomes the first result of queries sorted
        // newest first.
        requestInfo.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{requestInfo});
    }

    /**
     * Latest row of the record, optionally of the type and status; null when none.
     */
    public static DynamicObject queryOne(String recordId, String type, String executeStatus) {
        List<DynamicObject> rows = query(recordId, type, executeStatus);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * All rows of the record (latest first), optionally of the type and status.
     */
    public static List<DynamicObject> query(String recordId, String type, String executeStatus) {
        QFilter filter = new QFilter("recordid", "=", recordId);
        // An empty type or status adds no condition, so queryOne(id, null, null) returns the
        // newest row of the record in any state.
        if (StringUtils.isNotEmpty(type)) {
            filter.and(new QFilter("requesttype", "=", type));
        }
        if (StringUtils.isNotEmpty(executeStatus)) {
            filter.and(new QFilter("executestatus", "=", executeStatus));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "createtime desc");
        // The result is always a modifiable list, empty when nothing matches, so queryOne can test
        // isEmpty without a null check.
        return rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }

    public static String queryOneRequestId(String recordId, String type, String executeStatus) {
        DynamicObject row = queryOne(recordId, type, executeStatus);
        return row == null ? null : row.getString("requestid");
    }

    public static String queryOneRequesdId(String recordId, String type, String executeStatus) {
        // Same lookup as queryOneRequestId under another name.
        return queryOneRequestId(recordId, type, executeStatus);
    }

    /**
     * Provider task id still running for the business id, org, type and supplier; null when none.
     */
    public static String queryReuestId(String businessId, Long orgId, String type, SupplierEnum supplier) {
        QFilter filter = new QFilter("businessid", "=", businessId);
        // Only rows still in processing status count. A null org, an empty type or a null supplier
        // drops that condition.
        filter.and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()));
        if (orgId != null) {
            filter.and(new QFilter("org", "=", orgId));
        }
        if (StringUtils.isNotEmpty(type)) {
            filter.and(new QFilter("requesttype", "=", type));
        }
        if (supplier != null) {
            filter.and(new QFilter("channel", "=", supplier.getCode()));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "createtime desc");
        if (rows == null || rows.length == 0) {
            return null;
        }
        return rows[0].getString("requestid");
    }

    /**
     * Sets the status of the rows with this provider task id. When no row carries it as task id,
     * the rows whose record id it is are updated instead. A blank id changes nothing.
     */
    public static void updateStatus(String requestId, ExecuteStatusEnum status) {
        // A null status is ignored just like a blank id.
        if (StringUtils.isBlank(requestId) || status == null) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("requestid", "=", requestId)});
        if (rows == null || rows.length == 0) {
            // When no row has this value as task id, it is tried as a record id instead. All rows
            // of that record then get the status, whatever their task id.
            rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("recordid", "=", requestId)});
        }
        if (rows == null || rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("executestatus", status.getCode());
        }
        // All matched rows are saved in one call.
        SaveServiceHelper.save(rows);
    }

    public static void updateStatusWithStatusInfo(Long requestRowId, ExecuteStatusEnum status, String detailInfoJson) {
        if (requestRowId == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(requestRowId, ENTITY);
        if (row == null) {
            return;
        }
        row.set("executestatus", status.getCode());
        // detailinfo_tag is replaced with the given JSON text, not merged, and a missing row
        // changes nothing.
        row.set("detailinfo_tag", detailInfoJson);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
