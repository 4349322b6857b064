/*
 * Routes each task message to a process service and returns that service's result. The message
 * class is tested first, then, for most classes, the supplier, and for QXY account tasks also the
 * action. Each branch builds a new process object for the call. A combination with no branch falls
 * through to an error log and a null result.
 */
package kd.taxc.tsate.business.msg;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalYbssTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.business.process.accountprocess.AbstractGsAccountProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.qxy.QxyAccountProcess;
import kd.taxc.tsate.msmessage.service.qxy.QxyGsAccountProcess;
import kd.taxc.tsate.msmessage.service.qxy.QxyPersonalGatherProcess;
import kd.taxc.tsate.msmessage.service.qxy.QxyPersonalYbssProcessService;
import kd.taxc.tsate.msmessage.service.qxy.QxyTaxsourceDownloadProcess;
import kd.taxc.tsate.msmessage.service.singpore.service.SingaporeDelcareProcess;
import kd.taxc.tsate.msmessage.service.xn.XnGbdProcess;

/**
 * Executes task messages: picks the process service for the message type and supplier and runs
 * its action.
 */
public class TsateTaskMsgConsumer {

    private static final Log logger = LogFactory.getLog(TsateTaskMsgConsumer.class);

    public static Object consume(TsateTaskMsg msg) {
        if (msg == null) {
            // A null message is ignored without any log.
            return null;
        }
        SupplierEnum supplier = msg.getSupplierEnum();
        logger.info("task message {} action {} supplier {}", msg.getClass().getSimpleName(), msg.getAction(), supplier);
        // Only the first matching class branch is tried; a class that matches but has no branch
        // for its supplier skips the later tests and goes to the error log.
        if (msg instanceof TsateDelcareTaskMsg) {
            // Declarations run only for SINGPORE; any other supplier falls through to the error
            // log.
            if (supplier == SupplierEnum.SINGPORE) {
                return new SingaporeDelcareProcess().action((TsateDelcareTaskMsg) msg);
            }
        } else if (msg instanceof TsateBgdDownloadTaskMsg) {
            // customs declarations come from one provider only
            return new XnGbdProcess().action((TsateBgdDownloadTaskMsg) msg);
        } else if (msg instanceof TsateAccountTaskMsg) {
            if (supplier == SupplierEnum.QXY) {
                // The constant is compared against the action, so a null action is allowed and
                // goes to QxyAccountProcess, as every action other than the login info sync does.
                if (AbstractGsAccountProcessService.ACTION_SYNC_GS_LOGIN_INFO.equals(msg.getAction())) {
                    return new QxyGsAccountProcess().action((TsateAccountTaskMsg) msg);
                }
                return new QxyAccountProcess().action((TsateAccountTaskMsg) msg);
            }
        } else if (msg instanceof TsatePersonalGatherTaskMsg) {
            if (supplier == SupplierEnum.QXY) {
                return new QxyPersonalGatherProcess().action((TsatePersonalGatherTaskMsg) msg);
            }
        } else if (msg instanceof TsatePersonalYbssTaskMsg) {
            if (supplier == SupplierEnum.QXY) {
                return new QxyPersonalYbssProcessService().action((TsatePersonalYbssTaskMsg) msg);
            }
        } else if (msg instanceof TsateTaxsourceDownloadTaskMsg) {
            if (supplier == SupplierEnum.QXY) {
                return new QxyTaxsourceDownloadProcess().action((TsateTaxsourceDownloadTaskMsg) msg);
            }
        }
        // Reached for an unknown message class and for a known class whose supplier has no branch;
        // e.g. a TsateAccountTaskMsg for SINGPORE ends here.
        logger.error("no process for task message {} supplier {}", msg.getClass().getSimpleName(), supplier);
        return null;
    }
}
