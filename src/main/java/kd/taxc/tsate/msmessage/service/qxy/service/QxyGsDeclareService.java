/*
 * Sends a tax declaration as a report to the qxy national-tax API, then polls the remote task it
 * created and writes the declaration's status back. declare reads the current status from the
 * declaration main record. Unless that status is DECLARED or DECLARING, it calls
 * startQxyDeclareTask. That method builds the report in handlerBw (XML from
 * QxyDeclareService.getBw, turned into JSON), sends it, and stores the returned task id under type
 * "1". refreshDeclare later reads that stored id under a DLock, maps the remote feedback in
 * getDeclareTaskStatus, and marks the main record DECLARED or DECLAREFAILED. The stored request id
 * is the only link between the two entry points, so declare must have saved a task id before
 * refreshDeclare can resolve anything other than its one-hour timeout.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.XmlUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyGsReportApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepReportFeedback;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepReportSend;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * @description: 国税qxy申报相关接口服务
 */
public class QxyGsDeclareService{

    private static Log logger = LogFactory.getLog(QxyGsDeclareService.class);

    /**
     * Returns a failed result without contacting the remote API when no qyId is found, or when the
     * stored status says no new declaration is needed. The returned result is the send result only
     * when a task was started.
     */
    public static TaxResult declare(SBMessageBaseVo vo) {
        TaxResult result = new TaxResult();
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        String qxyAreaCode = QxyCommonService.getQxyAreaCodeByOrgId(Long.parseLong(vo.getOrg()));
        // The account id is looked up before qyId is checked, so this lookup also runs when qyId
        // is empty. vo.getOrg() must parse as a long, or Long.parseLong throws.
        String gsAccount = TsateQxyGsAccountBusiness.getAccountId(qyId, qxyAreaCode,null ); //国税
        // 企业id为空
        if (StringUtil.isEmpty(qyId)) {
            logger.error("qxy申报-1.0 企业id为空");
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("企业id为空，请确认企业信息是否已正确同步到企享云。", "QxyDeclareService_0", "taxc-tsate-mservice"));
            // Marks the main record DECLAREFAILED with execute code "3" and the same message that
            // is returned to the caller.
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(), "3", new StringBuilder(result.getMessage()));
            logger.info("qxy申报任务发起失败");
            return result;
        }

        StringBuilder failedLog = new StringBuilder();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());

        logger.info("qxy申报-1 开始同步申报状态");
        // 读取申报主表的申报状态
        TaxResult<DeclareStatusEnum> statusR = loadDeclareStatus(recordId, declaremainId);
        if (!statusR.isSuccess()) {
            logger.error("qxy申报-1.1 申报状态同步失败,申报监控任务{}",recordId);
            QxyRepHelper.resultFaild(result, statusR.getMessage());
            return result;
        }
        logger.info("qxy申报-2 开始校验申报状态，检查是否需要新申报");
        // 校验申报状态
        DeclareStatusEnum status = statusR.getData();
        // Only a status other than DECLARED and DECLARING starts a task. For example,
        // DECLAREFAILED or an unset status sends a new report, while DECLARING returns a failure
        // result and leaves the record as it is.
        if (DeclareStatusEnum.DECLARED != status && DeclareStatusEnum.DECLARING != status) {
            TaxResult r = startQxyDeclareTask(vo, qyId, gsAccount);
            // 更新申报状态
            if (r.isSuccess()) {
                // A successful send only means the remote task was accepted, so the record moves
                // to DECLARING with code "1". The final DECLARED or DECLAREFAILED is set later by
                // refreshDeclare.
                DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus", DeclareStatusEnum.DECLARING.getCode(), "1", new StringBuilder());
                logger.info("qxy申报任务发起成功");
            } else {
                DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(), "3", new StringBuilder(r.getMessage()));
                logger.info("qxy申报任务发起失败");
            }
            return r;
        } else {
            logger.info("qxy申报-2.1 不需要重新申报,申报流程结束");
            failedLog.append(ResManager.loadKDString("只有申报中或申报失败才需要发起任务。", "QxyDeclareService_1", "taxc-tsate-mservice"));
            QxyRepHelper.resultFaild(result, failedLog.toString());
            return result;
        }
    }

    /**
     * Reads the declarestatus code string from the main record and maps it to DeclareStatusEnum
     * through valueOfCode, wrapping the result as the data of a new TaxResult.
     */
    private static TaxResult<DeclareStatusEnum> loadDeclareStatus(Long recordId, Long declaremainId) {

        DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(declaremainId);
        String declareStatusStr = declareMain.getString("declarestatus");
        DeclareStatusEnum kdDeclareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);

        return new TaxResult(kdDeclareStatus);
    }


    /**
     * Reports failure by marking the caller's result as failed and returns the JSON report text,
     * or null when building it threw an exception. Callers must check the result, not the return
     * value.
     */
    private static String handlerBw(TaxResult result, SBMessageBaseVo vo) {
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());

        logger.info("qxy申报-3 开始申报");
        // Declared outside the try and set before parsing, so that if XML parsing fails the catch
        // block can still write the raw XML to the detail log.
        String xmlBw=null;
        String jsonBw;
        try {
         xmlBw = QxyDeclareService.getBw(vo);
         jsonBw = JSON.toJSONString(XmlUtil.parseXmlString(xmlBw));

        }catch (Exception e){
            logger.error("获取报文失败");
            logger.error(ExceptionUtil.toString(e));
            if(StringUtils.isNotBlank(xmlBw)){
                DirectDeclareLogUtils.dealDetailLog(new StringBuilder(xmlBw), recordId);
            }

            QxyRepHelper.resultFaild(result,ResManager.loadKDString("报文生成失败，请联系开发人员查看。","QxyDeclareService_2","taxc-tsate-mservice"));
            return null;
        }
        // The JSON is written to the record's detail log before the emptiness check, so an empty
        // report still leaves a log entry.
        DirectDeclareLogUtils.dealDetailLog(new StringBuilder(jsonBw), vo.getId());
        if (StringUtils.isEmpty(jsonBw)) {
            logger.info("qxy申报-3.1 报文获取失败");
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("申报报文获取失败", "QxyDeclareService_3", "taxc-tsate-mservice"));
            return jsonBw;
        }
        return jsonBw;

    }

    /**
     * Skips the whole refresh when another caller holds the lock for the same business id and
     * record id, which keeps two concurrent refreshes from writing conflicting statuses.
     */
    public static void refreshDeclare(SBMessageBaseVo vo) {

        DLock lock = DLock.create(vo.getBusinessId() + "-" + vo.getId() + "-refreshDeclare");
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());

        if (lock.tryLock()) {
            try {
                String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
                String qxyAreaCode = QxyCommonService.getQxyAreaCodeByOrgId(Long.parseLong(vo.getOrg()));
                String gsAccount = TsateQxyGsAccountBusiness.getAccountId(qyId, qxyAreaCode, null); //国税

                // 更新申报状态
                // 获取任务id
                String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId + "", "1",null);
                // No stored task id means the send never recorded one. The record's createtime
                // decides what happens: more than 3,600,000 ms old (for example 61 minutes) marks
                // the declaration failed, and anything younger (for example 30 minutes) returns
                // and leaves the current status in place.
                if (kd.bos.util.StringUtils.isEmpty(taskId)) {
                    DynamicObject declareRecord = BusinessDataServiceHelper.loadSingle("tsate_declare_record",
                            "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                            new QFilter[]{new QFilter("id", "=", vo.getId())});
                    Date startTime = declareRecord.getDate("createtime");
                    if (System.currentTimeMillis() - startTime.getTime() > 60 * 60 * 1000L) { //超时1小时
                        StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("未找到任务id。", "QxyDeclareService_4", "taxc-tsate-mservice"));
                        DirectDeclareLogUtils.updateDeclareStatusCompatible(declaremainId + "", recordId, "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(), "3", failedLog);
                        logger.info("qxy状态查询-超时且不存在企享云任务记录,申报失败");
                        return;
                    }
                    logger.info("qxy状态查询-不存在企享云任务记录,使用主表申报状态");
                    logger.info("未超时1小时");
                    return;
                }
                // 获取申报状态
                TaxResult<ExecuteStatusEnum> r = getDeclareTaskStatus(qyId, gsAccount, taskId);

                // A failed feedback query is treated as a failed declaration, not as "still
                // processing", so a temporary query error also ends in DECLAREFAILED.
                if (!r.isSuccess()) {
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(declaremainId + "", recordId, "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(r.getMessage()));
                    return;
                }
                // PROCESSING matches neither branch, so the record is not updated and a later
                // refresh can query again.
                if (ExecuteStatusEnum.SUCCESS == r.getData()) {
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(declaremainId + "", recordId, "declarestatus", DeclareStatusEnum.DECLARED.getCode(), ExecuteStatusEnum.SUCCESS.getCode(), new StringBuilder());
                } else if (ExecuteStatusEnum.FAIL == r.getData()) {
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(declaremainId + "", recordId, "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(r.getMessage()));
                }
            } finally {
                // Unlocking in finally also releases the lock on the early returns inside the try
                // block.
                if (lock != null) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Maps the remote feedback to ExecuteStatusEnum. A task status of SUCCESS counts as SUCCESS
     * only when the declare status is one of the four SUCCESS_* payment values; any other declare
     * status becomes FAIL with the feedback message. FAILD and CANCELSUCCESS become FAIL, and
     * every other task status becomes PROCESSING.
     */
    private static TaxResult<ExecuteStatusEnum> getDeclareTaskStatus(String qyId, String accountId, String qxyTaskId) {
        TaxResult<ExecuteStatusEnum> result = new TaxResult<>();
        TaxResult<RepReportFeedback> taskRep = QxyGsReportApi.reportSendFeedback(qyId, accountId, qxyTaskId);
        if (!taskRep.isSuccess()) {
            logger.error("qxy状态查询-2.2.1 查询失败");
            QxyRepHelper.resultFaild(result, taskRep.getMessage());
            return result;
        }

        RepReportFeedback reportFeedback = taskRep.getData();
        QxyBusinessStatusEnum qxyTaskStatus = reportFeedback.getTaskStatus();

        ExecuteStatusEnum kdStatus;
        String failmsg = "";
        if (QxyBusinessStatusEnum.SUCCESS == qxyTaskStatus) {
            QxyDeclareStatusEnum qxyDeclareStatus = reportFeedback.getQxyDeclareStatus();
            Set<QxyDeclareStatusEnum> successStatus = new HashSet<>(8);
            successStatus.add(QxyDeclareStatusEnum.SUCCESS_PAYING);
            successStatus.add(QxyDeclareStatusEnum.SUCCESS_NONEEDPAY);
            successStatus.add(QxyDeclareStatusEnum.SUCCESS_NOPAY);
            successStatus.add(QxyDeclareStatusEnum.SUCCESS_PAYED);
            if (successStatus.contains(qxyDeclareStatus)) {
                kdStatus = ExecuteStatusEnum.SUCCESS;
            } else {
                kdStatus = ExecuteStatusEnum.FAIL;
                failmsg =reportFeedback.getMessage();
            }
        } else if (QxyBusinessStatusEnum.FAILD == qxyTaskStatus) {
            kdStatus = ExecuteStatusEnum.FAIL;
            failmsg =reportFeedback.getMessage();
        } else if (QxyBusinessStatusEnum.CANCELSUCCESS == qxyTaskStatus) {
            kdStatus = ExecuteStatusEnum.FAIL;
            failmsg = ResManager.loadKDString("任务已被取消。", "QxyGsDeclareService_0", "taxc-tsate-mservice");
        } else {
            kdStatus = ExecuteStatusEnum.PROCESSING;
        }

        result.setData(kdStatus);
        // The message is set only when a failure text exists, so successful and processing results
        // keep whatever message TaxResult already holds.
        if (kd.bos.util.StringUtils.isNotEmpty(failmsg)) {
            result.setMessage(failmsg);
        }

        // The stored request is updated only for the SUCCESS and FAILD task statuses. A task that
        // succeeded with a non-success declare status is still stored as SUCCESS, and cancelled or
        // processing tasks leave the stored request unchanged.
        if (QxyBusinessStatusEnum.SUCCESS == qxyTaskStatus) {
            TsateRequestInfoBusiness.updateStatus(qxyTaskId, ExecuteStatusEnum.SUCCESS);
        }else if(QxyBusinessStatusEnum.FAILD == qxyTaskStatus){
            TsateRequestInfoBusiness.updateStatus(qxyTaskId, ExecuteStatusEnum.FAIL);

        }
        return result;
    }

    /**
     * Returns the send result, or the failed result from handlerBw when the report could not be
     * built. In both cases isSuccess tells the caller whether a remote task exists.
     */
    private static TaxResult<RepReportSend> startQxyDeclareTask(SBMessageBaseVo vo, String qyId, String accountId) {
        TaxResult<RepReportSend> result = new TaxResult<>();

        //handler bw
        String jsonBw = handlerBw(result, vo);
        // handlerBw reports an empty or broken report only through this shared result, so this
        // check keeps a null or empty report from being sent.
        if (!result.isSuccess()) {
            return result;
        }

        //start send task
        Date skssqq = vo.getSkssqq();
        // The tax period is sent as the start date's year and month in six digits, yyyyMM. Any day
        // within the month gives the same value.
        String skssq = DateUtils.format(skssqq,"yyyyMM");
        result = QxyGsReportApi.reportSend(qyId, accountId, skssq, jsonBw);
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            // The task id is saved with the record id, the business id and type "1".
            // refreshDeclare looks the task up by that same record id and "1", so changing either
            // value here breaks the status refresh.
            TsateRequestInfoBusiness.saveRequestId(taskId, vo.getId()+"", vo.getBusinessId(),"1");
        }

        return result;
    }
}
