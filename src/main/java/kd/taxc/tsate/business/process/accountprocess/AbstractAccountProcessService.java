/*
 * Enterprise tax login account sync. The context is built from the declare config row in
 * tsate_declare_config, only the sync action is routed, and the task type defaults to TGZHGL.
 * buildAccountContext is shared with the personal income tax variant, which passes a different
 * config entity. A sync that neither throws nor reports a status ends with a successful record.
 */
package kd.taxc.tsate.business.process.accountprocess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCommonService;

/**
 * Enterprise tax login account sync for one declare config. Action "syncQsLoginInfoAction" runs
 * {@link #channelSyncQsLoginInfo}; the record ends successful unless the channel failed the task.
 */
public abstract class AbstractAccountProcessService extends AbstractTaskProcessService<TsateAccountTaskMsg, AccountTaskContext> {

    public static final String ACTION_SYNC_QS_LOGIN_INFO = "syncQsLoginInfoAction";

    public Object action(TsateAccountTaskMsg msg) {
        return runAction(msg);
    }

    protected abstract Object channelSyncQsLoginInfo(AccountTaskContext context);

    @Override
    protected AccountTaskContext buildContext(TsateAccountTaskMsg msg) {
        // The entity name is the only difference from the personal income tax variant, which uses
        // the same builder.
        return buildAccountContext(msg, "tsate_declare_config");
    }

    @Override
    protected Object route(AccountTaskContext ctx, String action) {
        if (ACTION_SYNC_QS_LOGIN_INFO.equals(action)) {
            return channelSyncQsLoginInfo(ctx);
        }
        // Any other action fails the task with an unsupported-action message.
        return unknownAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        return ExecuteTypeEnums.TGZHGL;
    }

    @Override
    protected ExecuteStatusEnum statusWhenNothingReported(AccountTaskContext ctx) {
        // Channels usually request no status, so a run with no failure writes SUCCESS instead of
        // leaving the record as it is.
        return ExecuteStatusEnum.SUCCESS;
    }

    /**
     * Loads the declare config of the message from the config entity and fills org, taxpayer id and area code from it.
     */
    static AccountTaskContext buildAccountContext(TsateAccountTaskMsg msg, String configEntity) {
        AccountTaskContext ctx = new AccountTaskContext();
        ctx.setSupplier(msg.getSupplierEnum());
        ctx.setTsateDeclareConfigId(msg.getTsateDeclareConfigId());
        // Extension params are copied before the config lookup, so they survive even when the
        // config is missing.
        ctx.getCustomExtProps().putAll(msg.getCustomExtParams());
        // Without a config id, or when the config row does not load, the context has no org.
        // createRecord then makes no monitoring record and the task runs unrecorded.
        if (msg.getTsateDeclareConfigId() == null) {
            return ctx;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(msg.getTsateDeclareConfigId(), configEntity);
        if (config == null) {
            return ctx;
        }
        // The loaded config is cached under EXTPROP_DECLARECONFIG so channel methods need not load
        // it again.
        ctx.addCustomExtProp(AccountTaskContext.EXTPROP_DECLARECONFIG, config);
        Long orgId = config.getLong("org.id");
        ctx.setOrgId(orgId);
        // setOrgId must come before getTaxmainData. That getter loads the tax main data for the
        // org on first use and caches it; called earlier, it would cache data with no org loaded.
        ctx.setNsrsbh(ctx.getTaxmainData().getNsrsbh(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId()));
        // The area code is filled only for QXY, read from the config and its specificsubjectlogin
        // flag.
        if (msg.getSupplierEnum() == SupplierEnum.QXY) {
            ctx.setXzqh(QxyCommonService.getQxyAreaCodeByDeclareConfig(config, config.getBoolean("specificsubjectlogin")));
        }
        return ctx;
    }
}
