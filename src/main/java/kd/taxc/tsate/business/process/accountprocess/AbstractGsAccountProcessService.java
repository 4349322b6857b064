/*
 * Personal income tax login account sync. The context comes from tsate_declare_config_per through
 * the shared account builder, only the gs sync action is routed, the task type defaults to TGZHGL,
 * and a run that neither fails nor asks for a status ends successful.
 */
package kd.taxc.tsate.business.process.accountprocess;

import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Personal income tax login account sync for one declare config. Action "syncGsLoginInfoAction"
 * runs {@link #channelSyncGsLoginInfo}; the record ends successful unless the channel failed the
 * task.
 */
public abstract class AbstractGsAccountProcessService extends AbstractTaskProcessService<TsateAccountTaskMsg, AccountTaskContext> {

    public static final String ACTION_SYNC_GS_LOGIN_INFO = "syncGsLoginInfoAction";

    public Object action(TsateAccountTaskMsg msg) {
        return runAction(msg);
    }

    protected abstract void channelSyncGsLoginInfo(AccountTaskContext context);

    @Override
    protected AccountTaskContext buildContext(TsateAccountTaskMsg msg) {
        // Same context building as the enterprise sync, but reading the personal config entity.
        return AbstractAccountProcessService.buildAccountContext(msg, "tsate_declare_config_per");
    }

    @Override
    protected Object route(AccountTaskContext ctx, String action) {
        if (ACTION_SYNC_GS_LOGIN_INFO.equals(action)) {
            // The channel method returns nothing, so the action result is always null. The outcome
            // depends only on the fail flag or a requested status.
            channelSyncGsLoginInfo(ctx);
            return null;
        }
        return unknownAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        return ExecuteTypeEnums.TGZHGL;
    }

    @Override
    protected ExecuteStatusEnum statusWhenNothingReported(AccountTaskContext ctx) {
        // Without this, a successful sync would leave the record unchanged, because the base
        // default is null.
        return ExecuteStatusEnum.SUCCESS;
    }
}
