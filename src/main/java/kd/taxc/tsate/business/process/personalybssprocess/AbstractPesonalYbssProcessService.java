/*
 * Runs a personal-tax declaration task. action(msg) hands the message to the base class's
 * runAction, and the overrides here are the hooks it works through. buildContext copies the
 * message into a PersonalYbssTaskContext. route sends the "declare" action to the channel
 * implementation, and defaultExecuteType marks the task as YBSS. getBw gives a channel the
 * declaration message for the task's declaration, or null when that message cannot be built.
 */
package kd.taxc.tsate.business.process.personalybssprocess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalYbssTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.PersonalYbssTaskContext;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Personal tax asynchronous calculation of one declaration. Action "declare" runs
 * {@link #channelStartDelcare}; afterwards the record takes the status the channel set (it stays
 * processing until the calculation feedback arrives).
 */
public abstract class AbstractPesonalYbssProcessService extends AbstractTaskProcessService<TsatePersonalYbssTaskMsg, PersonalYbssTaskContext> {

    /**
     * Action name that route compares against; the comparison is exact and case-sensitive, so
     * "Declare" falls through to unknownAction.
     */
    public static final String ACTION_DECLARE = "declare";

    /**
     * Entry point for one task message; all building, routing and status handling happen inside
     * the inherited runAction.
     */
    public Object action(TsatePersonalYbssTaskMsg msg) {
        return runAction(msg);
    }

    /**
     * Channel-specific start of the calculation; it receives the context built from the same
     * message.
     */
    public abstract Object channelStartDelcare(PersonalYbssTaskContext ctx);

    @Override
    protected PersonalYbssTaskContext buildContext(TsatePersonalYbssTaskMsg msg) {
        PersonalYbssTaskContext ctx = new PersonalYbssTaskContext();
        ctx.setOrgId(msg.getOrgId());
        ctx.setBusinessId(msg.getBusinessId());
        ctx.setSkssqq(msg.getSkssqq());
        ctx.setSkssqz(msg.getSkssqz());
        // Extra request parameters go into the context so channel code can read them; putAll
        // overwrites any key the new context already held.
        ctx.getCustomExtProps().putAll(msg.getCustomExtParams());
        return ctx;
    }

    @Override
    protected Object route(PersonalYbssTaskContext ctx, String action) {
        // Constant-first equals, so a null action gets no exception here and goes on to
        // unknownAction.
        if (ACTION_DECLARE.equals(action)) {
            return channelStartDelcare(ctx);
        }
        return unknownAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        return ExecuteTypeEnums.YBSS;
    }

    /**
     * Declaration message (XML) of the task's declaration, from the declare template of its type
     * (e.g. iit_zhsd_sbb); null when it cannot be built.
     */
    protected String getBw(PersonalYbssTaskContext ctx) {
        // An empty businessId means there is no declaration to read, so no message is built.
        if (StringUtils.isEmpty(ctx.getBusinessId())) {
            return null;
        }
        Long sbbid;
        // businessId must be a decimal long; a value such as "abc" yields null here instead of an
        // exception.
        try {
            sbbid = Long.valueOf(ctx.getBusinessId());
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject declare = queryDeclareMain(sbbid);
        if (declare == null) {
            return null;
        }
        // The declaration's "type" field chooses the template, and the task record id and supplier
        // from the context go along with it.
        return getDeclareBw(ctx.getTaskRecordId(), ctx.getBusinessId(), declare.getString("type"), ctx.getSupplier());
    }
}
