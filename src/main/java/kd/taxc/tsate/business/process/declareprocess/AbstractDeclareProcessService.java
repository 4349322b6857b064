/*
 * Direct declaration process. buildContext reads org, template type and period dates from the
 * declaration main row, and createRecord makes a record keyed by the declaration id. route sends
 * "declare" and "refresh" to the channel and everything else to otherAction. afterTask writes a
 * declaration status through DirectDeclareLogUtils, together with the record status mapped from
 * it, and falls back to the base record-only update when no declaration status was requested.
 * queryZlsbTaskRecordRealtime lets subclasses look up existing direct declaration records.
 */
package kd.taxc.tsate.business.process.declareprocess;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.DelcareTaskContext;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * Direct declaration of one declaration. Action "declare" runs {@link #channelStartDelcare},
 * "refresh" runs {@link #channelRetriveDelcareStatus}, any other action goes to
 * {@link #otherAction}. Afterwards a declaration status set by the channel is written to the
 * declaration together with the record (declared: record successful, declare failed: record
 * failed); otherwise the record takes the status the channel set.
 */
public abstract class AbstractDeclareProcessService extends AbstractTaskProcessService<TsateDelcareTaskMsg, DelcareTaskContext> {

    public static final String ACTION_DECLARE = "declare";

    public static final String ACTION_REFRESH = "refresh";

    /**
     * Columns loaded by queryZlsbTaskRecordRealtime; other fields of the loaded rows are not
     * available.
     */
    private static final String RECORD_FIELDS = "id,createtime,sbbid,executetype,executestatus";

    public Object action(TsateDelcareTaskMsg msg) {
        return runAction(msg);
    }

    public abstract boolean channelStartDelcare(DelcareTaskContext ctx);

    public abstract DeclareStatusEnum channelRetriveDelcareStatus(DelcareTaskContext ctx);

    /**
     * The default does nothing and returns null, so with no requested status the record is left
     * unchanged.
     */
    protected Object otherAction(DelcareTaskContext ctx, String action) {
        return null;
    }

    @Override
    protected DelcareTaskContext buildContext(TsateDelcareTaskMsg msg) {
        DelcareTaskContext ctx = new DelcareTaskContext();
        ctx.setSbbid(msg.getSbbid());
        ctx.setSupplier(msg.getSupplierEnum());
        ctx.getCustomExtParams().putAll(msg.getCustomExtParams());
        // Org, template type and period dates come from the declaration main row. If the row is
        // missing they stay null, and createRecord receives those nulls.
        DynamicObject declare = queryDeclareMain(msg.getSbbid());
        if (declare != null) {
            ctx.setOrgId(declare.getLong("org.id"));
            ctx.setDeclareType(declare.getString("templatetype.id"));
            // The dates travel in customExtProps because createRecord reads them back from there,
            // casting them to Date.
            ctx.addCustomExtProp("skssqq", declare.getDate("skssqq"));
            ctx.addCustomExtProp("skssqz", declare.getDate("skssqz"));
        }
        return ctx;
    }

    @Override
    protected DynamicObject createRecord(TsateDelcareTaskMsg msg, DelcareTaskContext ctx) {
        return TsateDeclareRecordBusiness.assembleDeclareRecordBySbbId(String.valueOf(ctx.getSbbid()), ctx.getOrgId(),
                (Date) ctx.getCustomExtProp("skssqq"), (Date) ctx.getCustomExtProp("skssqz"), ctx.getDeclareType(),
                ctx.getSupplier(), ctx.getExecuteType());
    }

    @Override
    protected Object route(DelcareTaskContext ctx, String action) {
        if (ACTION_DECLARE.equals(action)) {
            // The channel's boolean is returned as the action result; the record status still
            // comes from the context.
            return channelStartDelcare(ctx);
        }
        if (ACTION_REFRESH.equals(action)) {
            DeclareStatusEnum status = channelRetriveDelcareStatus(ctx);
            // A declaration status the channel already set takes precedence over the returned one.
            if (status != null && ctx.getDeclareStatusAfterTask() == null) {
                ctx.setDeclareStatusDirectAfterTask(status);
            }
            return status;
        }
        return otherAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        return ExecuteTypeEnums.ZLSB;
    }

    @Override
    protected void afterTask(DelcareTaskContext ctx) {
        DeclareStatusEnum declareStatus = ctx.getDeclareStatusAfterTask();
        // Falls back to the base record-only update when there is no declaration status,
        // declaration id or record.
        if (declareStatus == null || ctx.getSbbid() == null || ctx.getTaskRecordId() == null) {
            super.afterTask(ctx);
            return;
        }
        ExecuteStatusEnum recordStatus;
        // Maps the declaration status to the record status: DECLARED gives SUCCESS, DECLAREFAILED
        // gives FAIL, and any other status gives PROCESSING, leaving the task open.
        if (declareStatus == DeclareStatusEnum.DECLARED) {
            recordStatus = ExecuteStatusEnum.SUCCESS;
        } else if (declareStatus == DeclareStatusEnum.DECLAREFAILED) {
            recordStatus = ExecuteStatusEnum.FAIL;
        } else {
            recordStatus = ExecuteStatusEnum.PROCESSING;
        }
        // The log passed along starts from the task message, or is empty when there is none.
        StringBuilder log = new StringBuilder(ctx.getTaskMsg() == null ? "" : ctx.getTaskMsg());
        // Writes the declaration status and the record status in one call. On this path the record
        // status comes only from the declaration status.
        DirectDeclareLogUtils.updateDeclareStatusCompatible(String.valueOf(ctx.getSbbid()), ctx.getTaskRecordId(),
                "declarestatus", declareStatus.getCode(), recordStatus.getCode(), log, true);
    }

    /**
     * Direct declaration records of a declaration in the given status, read from the database.
     */
    protected DynamicObject[] queryZlsbTaskRecordRealtime(Long sbbid, ExecuteStatusEnum status) {
        // Matched against the text form of the id, as createRecord passes it.
        QFilter filter = new QFilter("sbbid", "=", String.valueOf(sbbid));
        // Limited to direct declaration records in the given status. The rows are loaded from the
        // database each call, not taken from the context.
        filter.and("executetype", "=", ExecuteTypeEnums.ZLSB.getExecuteType());
        filter.and("executestatus", "=", status.getCode());
        return BusinessDataServiceHelper.load("tsate_declare_record", RECORD_FIELDS, new QFilter[] { filter });
    }
}
