/*
 * Customs declaration download. The context is built straight from the message with no lookups,
 * "download" and "refresh" go to their channel methods, and the task type defaults to CKBGDXZ.
 * With no status override, a run that neither fails nor requests a status leaves the record status
 * unchanged, and only a non-empty message is appended to its log.
 */
package kd.taxc.tsate.business.process.bgdprocess;

import kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.BgdDownloadTaskContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Customs declaration download. Action "download" runs {@link #channelDownload}, "refresh" runs
 * {@link #channelRefresh}; afterwards the record takes the status the channel set.
 */
public abstract class AbstractBgdProcessService extends AbstractTaskProcessService<TsateBgdDownloadTaskMsg, BgdDownloadTaskContext> {

    public static final String ACTION_DOWNLOAD = "download";

    public static final String ACTION_REFRESH = "refresh";

    public Object action(TsateBgdDownloadTaskMsg msg) {
        return runAction(msg);
    }

    public abstract void channelDownload(BgdDownloadTaskContext ctx);

    public abstract void channelRefresh(BgdDownloadTaskContext ctx);

    @Override
    protected BgdDownloadTaskContext buildContext(TsateBgdDownloadTaskMsg msg) {
        BgdDownloadTaskContext ctx = new BgdDownloadTaskContext();
        // The org comes only from the message. If it is null, no monitoring record is created.
        ctx.setOrgId(msg.getOrgId());
        // customs declarations come from one provider
        ctx.setSupplier(msg.getSupplierEnum() != null ? msg.getSupplierEnum() : SupplierEnum.XN);
        // Date type, the ssqq and ssqz bounds, jgzt and the declaration numbers are copied as
        // given, without validation.
        ctx.setDateType(msg.getDateType());
        ctx.setSsqq(msg.getSsqq());
        ctx.setSsqz(msg.getSsqz());
        ctx.setJgzt(msg.getJgZt());
        ctx.setBgdNos(msg.getBgdNos());
        // Copies the message's extension params into the shared property map for the channel.
        ctx.getCustomExtProps().putAll(msg.getCustomExtParams());
        return ctx;
    }

    @Override
    protected Object route(BgdDownloadTaskContext ctx, String action) {
        if (ACTION_DOWNLOAD.equals(action)) {
            // The channel requests a record status through setExecuteStatusByAction; without a
            // request the record stays as it is.
            channelDownload(ctx);
            return null;
        }
        if (ACTION_REFRESH.equals(action)) {
            channelRefresh(ctx);
            return null;
        }
        return unknownAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        // Used only when neither the context nor the message names a task type.
        return ExecuteTypeEnums.CKBGDXZ;
    }
}
