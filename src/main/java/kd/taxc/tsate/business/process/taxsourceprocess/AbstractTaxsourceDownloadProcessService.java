/*
 * Runs a tax-source download task for one org and tax type. action(msg) passes the message to the
 * inherited runAction. The overrides here build the TaxsourceDownloadTaskContext from the message
 * and route "download" and "refresh" to the two abstract channel methods. Refresh results fall
 * back to the stored tax-source ids.
 */
package kd.taxc.tsate.business.process.taxsourceprocess;

import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.TaxsourceDownloadTaskContext;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Tax source download. Action "download" runs {@link #channelDownload}, "refresh" runs
 * {@link #channelRefresh}; afterwards the record takes the status the channel set.
 */
public abstract class AbstractTaxsourceDownloadProcessService extends AbstractTaskProcessService<TsateTaxsourceDownloadTaskMsg, TaxsourceDownloadTaskContext> {

    public static final String ACTION_DOWNLOAD = "download";

    public static final String ACTION_REFRESH = "refresh";

    /**
     * Context ext-prop key under which the stored tax-source ids are kept; route reads it when a
     * refresh returns nothing.
     */
    public static final String EXTPROP_DOWNLOAD_TAXSOURCEIDS = "download_taxsourceids";

    public Object action(TsateTaxsourceDownloadTaskMsg msg) {
        return runAction(msg);
    }

    protected abstract Object channelDownload(TaxsourceDownloadTaskContext ctx);

    protected abstract Object channelRefresh(TaxsourceDownloadTaskContext ctx);

    @Override
    protected TaxsourceDownloadTaskContext buildContext(TsateTaxsourceDownloadTaskMsg msg) {
        TaxsourceDownloadTaskContext ctx = new TaxsourceDownloadTaskContext();
        ctx.setOrgId(msg.getOrgId());
        ctx.setTaxTypeId(msg.getTaxTypeId());
        ctx.setTaxsourceTypeIds(msg.getTaxsourceTypeIds());
        // Extra request parameters are copied so channel code can read them; this is also how a
        // value under the key above can reach the context.
        ctx.getCustomExtProps().putAll(msg.getCustomExtParams());
        return ctx;
    }

    @Override
    protected Object route(TaxsourceDownloadTaskContext ctx, String action) {
        if (ACTION_DOWNLOAD.equals(action)) {
            return channelDownload(ctx);
        }
        if (ACTION_REFRESH.equals(action)) {
            // A non-null channel result wins. When it is null, whatever is stored under
            // download_taxsourceids is returned instead, which may itself be null.
            Object result = channelRefresh(ctx);
            // the ids of the stored tax sources go back to the requester
            return result != null ? result : ctx.getCustomExtProp(EXTPROP_DOWNLOAD_TAXSOURCEIDS);
        }
        return unknownAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        // No default execution type is given for this task kind.
        return null;
    }
}
