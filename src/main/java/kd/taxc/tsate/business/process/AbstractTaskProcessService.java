/*
 * Template for running one task message. runAction builds a subclass context, completes its
 * action, supplier and execute type, ensures a monitoring record, then calls route and finally
 * afterTask. Subclasses supply buildContext, route and defaultExecuteType. The channel method
 * reports back only through the context: the fail flag, the message and a requested record status.
 * An exception thrown by route is caught, marks the context failed, and still reaches afterTask,
 * so the record is closed as failed rather than left open. Static helpers load a declaration main
 * row and render a declaration's declare message.
 */
package kd.taxc.tsate.business.process;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.TsateTaskMsg;
import kd.taxc.tsate.business.process.context.TaskContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.service.MessageService;

/**
 * Runs one task message: builds the context, creates or reuses the task monitoring record
 * (tsate_declare_record), routes the action to the channel method and then writes the status the
 * channel reported onto the record.
 */
public abstract class AbstractTaskProcessService<M extends TsateTaskMsg, C extends TaskContext> {

    private static final Log logger = LogFactory.getLog(AbstractTaskProcessService.class);

    /**
     * Order matters here. The context is completed before prepareRecord because createRecord reads
     * org, execute type and supplier from it. The record id is set before route so the channel can
     * write to that record. Returns whatever route returned, or null when route threw.
     */
    protected Object runAction(M msg) {
        C ctx = buildContext(msg);
        ctx.setAction(msg.getAction());
        // Values set by buildContext win; the message only fills what is still null.
        if (ctx.getSupplier() == null) {
            ctx.setSupplier(msg.getSupplierEnum());
        }
        if (ctx.getExecuteType() == null) {
            // Execute type falls back from the context, to the message, then to
            // defaultExecuteType.
            ctx.setExecuteType(msg.getExecuteTypeEnum() != null ? msg.getExecuteTypeEnum() : defaultExecuteType());
        }
        ctx.setTaskRecordId(prepareRecord(msg, ctx));

        Object result = null;
        // Any exception fails the task. The task message is the exception message, or the
        // exception class name when the message is empty, and afterTask then writes FAIL with that
        // text.
        try {
            result = route(ctx, msg.getAction());
        } catch (Exception e) {
            logger.error("task action " + msg.getAction() + " failed", e);
            ctx.setTaskFail(true);
            ctx.setTaskMsg(StringUtils.isEmpty(e.getMessage()) ? e.getClass().getName() : e.getMessage());
        }
        afterTask(ctx);
        return result;
    }

    /**
     * Context filled from the message.
     */
    protected abstract C buildContext(M msg);

    /**
     * Calls the channel method for the action.
     */
    protected abstract Object route(C ctx, String action);

    /**
     * Task type of the record when the message names none.
     */
    protected abstract ExecuteTypeEnums defaultExecuteType();

    /**
     * Record status when the channel neither failed nor asked for a status; null keeps the record
     * as it is (the task goes on, e.g. waiting for the provider).
     */
    protected ExecuteStatusEnum statusWhenNothingReported(C ctx) {
        return null;
    }

    /**
     * The record given by the message when it exists, otherwise a new processing record.
     */
    protected Long prepareRecord(M msg, C ctx) {
        // A null or zero id, or an id whose record no longer loads, leads to a new record instead.
        Long recordId = msg.getRecordId();
        if (recordId != null && recordId.longValue() != 0L && TsateDeclareRecordBusiness.getRecordById(recordId) != null) {
            return recordId;
        }
        DynamicObject record = createRecord(msg, ctx);
        // A null from createRecord leaves the task without a record; updateRecordStatus then does
        // nothing.
        return record == null ? null : record.getLong("id");
    }

    protected DynamicObject createRecord(M msg, C ctx) {
        // Without an org no record is created, but the task still runs.
        if (ctx.getOrgId() == null) {
            logger.error("task without org, no monitoring record: " + msg.getAction());
            return null;
        }
        return TsateDeclareRecordBusiness.assembleDeclareRecord(String.valueOf(ctx.getOrgId()), ctx.getExecuteType(), ctx.getSupplier());
    }

    /**
     * A failed task closes the record as failed; otherwise the status the channel asked for is
     * written.
     */
    protected void afterTask(C ctx) {
        // Failure outranks any requested status. For example, if the channel sets SUCCESS and then
        // throws, FAIL is written.
        ExecuteStatusEnum status = ctx.isTaskFail() ? ExecuteStatusEnum.FAIL : ctx.getRecordStatusAfterTask();
        if (status == null) {
            // The subclass default applies only when there is neither a failure nor a requested
            // status. The account processes return SUCCESS here; the base class returns null.
            status = statusWhenNothingReported(ctx);
        }
        updateRecordStatus(ctx, status);
    }

    protected void updateRecordStatus(C ctx, ExecuteStatusEnum status) {
        Long recordId = ctx.getTaskRecordId();
        if (recordId == null) {
            return;
        }
        // With a status, the record is updated together with the task message. Without one, only a
        // non-empty message is appended to the detail log and the status is left unchanged.
        if (status != null) {
            TsateDeclareRecordBusiness.updateRecord(recordId, ctx.getTaskMsg(), null, status);
        } else if (StringUtils.isNotEmpty(ctx.getTaskMsg())) {
            TsateDeclareRecordBusiness.appendDetailLog(recordId, ctx.getTaskMsg());
        }
    }

    /**
     * Declaration main row of a declaration id, or null.
     */
    protected static DynamicObject queryDeclareMain(Long sbbid) {
        if (sbbid == null) {
            return null;
        }
        TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(sbbid));
        // Only the first row of a successful, non-empty result is used.
        if (r != null && r.isSuccess() && r.getData() != null && !r.getData().isEmpty()) {
            return r.getData().get(0);
        }
        return null;
    }

    /**
     * Declaration message (XML) of a declaration, rendered from the supplier's declare template of
     * its template type; null when it cannot be built.
     */
    protected static String getDeclareBw(Long recordId, String sbbid, String declareType, SupplierEnum supplier) {
        MessageSend send = new MessageSend();
        // The message id is the record id as text, and declareType fills both the business type
        // and the nsr type.
        send.setId(recordId + "");
        send.setMsgtype("declare");
        send.setBusinessid(sbbid);
        send.setBusinesstype(declareType);
        send.setNsrType(declareType);
        send.setSupplier(supplier == null ? null : supplier.getName());
        try {
            // Any exception is logged and turned into null, so callers must handle a missing
            // message.
            return MessageService.collectionData(send, null, null);
        } catch (Exception ex) {
            logger.error("declare message failed", ex);
        }
        return null;
    }

    /**
     * Ends a task whose action this process does not know.
     */
    protected Object unknownAction(C ctx, String action) {
        // Marks the task failed so afterTask writes FAIL with this text; null is the route result.
        ctx.setTaskFail(true);
        ctx.setTaskMsg("Unsupported action: " + action);
        return null;
    }
}
