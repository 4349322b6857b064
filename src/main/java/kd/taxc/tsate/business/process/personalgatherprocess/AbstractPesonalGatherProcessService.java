/*
 * Personnel information submission. The context is built straight from the message, and the three
 * actions go to their channel methods. The task type defaults to RYXXBS, and a run that neither
 * fails nor requests a status leaves the record status unchanged. getBw turns the task's gathered
 * personnel rows into the XML body a channel can send: one ryxx element per person, with escaped
 * text.
 */
package kd.taxc.tsate.business.process.personalgatherprocess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.process.AbstractTaskProcessService;
import kd.taxc.tsate.business.process.context.PersonalGatherTaskContext;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyZjlxMapEnum;

/**
 * Personnel information submission. Action "declare" runs {@link #channelStartDelcare},
 * "verifyPerson" runs {@link #channelSyncPersonStatusAction}, "refresh" runs
 * {@link #channelRetriveDelcareStatus}; afterwards the record takes the status the channel set.
 */
public abstract class AbstractPesonalGatherProcessService extends AbstractTaskProcessService<TsatePersonalGatherTaskMsg, PersonalGatherTaskContext> {

    /**
     * Only used by getBw to log a failed message build.
     */
    private static final Log logger = LogFactory.getLog(AbstractPesonalGatherProcessService.class);

    public static final String ACTION_DECLARE = "declare";

    public static final String ACTION_VERIFY_PERSON = "verifyPerson";

    public static final String ACTION_REFRESH = "refresh";

    public Object action(TsatePersonalGatherTaskMsg msg) {
        return runAction(msg);
    }

    public abstract Object channelStartDelcare(PersonalGatherTaskContext ctx);

    public abstract Object channelRetriveDelcareStatus(PersonalGatherTaskContext ctx);

    public abstract Object channelSyncPersonStatusAction(PersonalGatherTaskContext ctx);

    @Override
    protected PersonalGatherTaskContext buildContext(TsatePersonalGatherTaskMsg msg) {
        PersonalGatherTaskContext ctx = new PersonalGatherTaskContext();
        // Org and ids come only from the message; a null org means no monitoring record is
        // created.
        ctx.setOrgId(msg.getOrgId());
        ctx.setGatherIds(msg.getGatherId());
        ctx.getCustomExtProps().putAll(msg.getCustomExtParams());
        return ctx;
    }

    @Override
    protected Object route(PersonalGatherTaskContext ctx, String action) {
        if (ACTION_DECLARE.equals(action)) {
            return channelStartDelcare(ctx);
        }
        if (ACTION_VERIFY_PERSON.equals(action)) {
            return channelSyncPersonStatusAction(ctx);
        }
        if (ACTION_REFRESH.equals(action)) {
            return channelRetriveDelcareStatus(ctx);
        }
        // Any other action fails the task with an unsupported-action message.
        return unknownAction(ctx, action);
    }

    @Override
    protected ExecuteTypeEnums defaultExecuteType() {
        // Used only when neither the context nor the message names a task type.
        return ExecuteTypeEnums.RYXXBS;
    }

    /**
     * XML message of the gathered personnel (tiit_gather_personnel rows of the task), one
     * element per person; null when there is nobody to send.
     */
    protected String getBw(PersonalGatherTaskContext ctx) {
        // A null or empty id list returns null without a query.
        if (ctx.getGatherIds() == null || ctx.getGatherIds().isEmpty()) {
            return null;
        }
        try {
            // Loads all ids in one query. Ids with no row are silently skipped, and the output
            // follows the load order, not the list order.
            QFilter q = new QFilter("id", "in", ctx.getGatherIds());
            DynamicObject[] persons = BusinessDataServiceHelper.load("tiit_gather_personnel",
                    "id,name,cardno,cardtype,idvalidstate,submissionstate", new QFilter[] { q });
            // Null also when none of the ids still exist, so callers see the same result as for an
            // empty list.
            if (persons.length == 0) {
                return null;
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ryxxbs>");
            // The org id is appended as it is; a null org prints the text "null".
            xml.append("<orgid>").append(ctx.getOrgId()).append("</orgid>");
            for (DynamicObject person : persons) {
                xml.append("<ryxx>");
                element(xml, "id", String.valueOf(person.getLong("id")));
                element(xml, "xm", person.getString("name"));
                // Maps the stored card type code to the QXY code. An unmapped or null type yields
                // an empty zzlx element.
                QxyZjlxMapEnum cardType = QxyZjlxMapEnum.valueOfKdCode(person.getString("cardtype"));
                element(xml, "zzlx", cardType != null ? cardType.getQxyCode() : null);
                element(xml, "zzhm", person.getString("cardno"));
                xml.append("</ryxx>");
            }
            xml.append("</ryxxbs>");
            return xml.toString();
        } catch (Exception ex) {
            logger.error("personal gather message failed", ex);
        }
        return null;
    }

    /**
     * Writes one element, escaping & first so the entities added next are not escaped twice. For
     * example, "A&B<C" becomes "A&amp;B&lt;C", and null text gives an empty element such as
     * "<zzlx></zzlx>".
     */
    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>');
        if (text != null) {
            xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }
}
