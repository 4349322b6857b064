/*
 * Submits a payment task to the QXY service for one declaration record, then later polls that task
 * and maps its outcome onto the declaration's pay status. pay resolves the enterprise id, area
 * code, account and three-party agreement number, sends the task and stores the returned task id
 * under request type "2". refresh reads that task id back by record id and type "2", so it only
 * has something to poll after pay has stored it. Both methods report every outcome through
 * DirectDeclareLogUtils.updateDeclareStatusCompatible on the "paystatus" field, with "1" for in
 * progress, "2" for paid and "3" for failed.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.PayStatusEnum;
import kd.taxc.tsate.common.helper.SbbHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyGsReportApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareWithholding;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepGetWithholdingFeedback;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPayStatusEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * @description QXY缴款服务
 */

public class QxyGsPayServie {
    private static final Log logger = LogFactory.getLog(QxyGsPayServie.class);

    /**
     * @description 提交缴款任务
     */
    public static TaxResult pay(SBMessageBaseVo vo) {
        //准备数据
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        // Long.parseLong throws NumberFormatException if the org id is not numeric; the business
        // id on the next lines is parsed the same way.
        String qxyAreaCode = QxyCommonService.getQxyAreaCodeByOrgId(Long.parseLong(vo.getOrg()));
        String gsAccount = TsateQxyGsAccountBusiness.getAccountId(qyId, qxyAreaCode,null);
        StringBuilder failedLog = new StringBuilder();
        TaxResult result = new TaxResult();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());

        //开始缴款
        logger.info("qxy缴款-3 开始缴款");
        Date skssqq = vo.getSkssqq();
        // The period start is reduced to a six-digit year-month string, so its day is dropped.
        String skssq = DateUtils.format(skssqq, "yyyyMM");

        // 获取本次缴款使用的协议号
        Long taxOrgganId = SbbHelper.getSbbOrggan(declaremainId);
        String agreementAccount = TctbTaxMainBusiness.getTripleAggrementInfo(Long.valueOf(vo.getOrg()),
                taxOrgganId,2);
        // Without an agreement number no task is sent: pay status becomes PAYFAILED with flag "3"
        // and an explicit failed result is returned.
        if(StringUtil.isEmpty(agreementAccount) ){
            logger.info("qxy缴款-3.1 未找到纳税主体三方协议号");
            failedLog.append("未找到匹配申报表的纳税主体三方协议号。");
            result.setSuccess(false);
            result.setMessage(failedLog.toString());

            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                    "paystatus",PayStatusEnum.PAYFAILED.getCode(),"3",failedLog);
            return result;
        }
        TaxResult<RepDeclareWithholding> payResult = QxyGsReportApi.declareWithholding(qyId,
                gsAccount,skssq,agreementAccount);
        logger.info("qxy缴款-4 缴款任务下发结果{}", JSON.toJSONString(payResult));
        // A rejected submission records the service's message as a failure, but the method still
        // goes on to return the default result below.
        if(!payResult.isSuccess()){
            logger.info("qxy缴款-4.1 缴款任务下发失败");
            failedLog.append(payResult.getMessage());

            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                    "paystatus",PayStatusEnum.PAYFAILED.getCode(),"3",failedLog);
        }else {
            String taskId = payResult.getData().getTaskId();
            logger.info("qxy缴款-5 记录缴款任务id-{}",taskId);
            //保存缴款任务id
            TsateRequestInfoBusiness.saveRequestId(taskId,recordId+"",declaremainId+"","2");
            // PAYING with flag "1" holds the record in progress until refresh sees a final pay
            // status.
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                    "paystatus",PayStatusEnum.PAYING.getCode(),"1",failedLog);
        }

        // Both the rejected and the accepted submission return a default TaxResult; only the
        // missing-agreement path returns an explicit failure.
        return new TaxResult();
    }
    /**
     * @description 刷新缴款进度
     */

    public static void refresh(SBMessageBaseVo vo){
        // The lock key joins business id and record id, so two refreshes of the same record cannot
        // poll at once; if the lock is already held the method returns without doing anything.
        DLock lock = DLock.create(vo.getBusinessId()+"-"+vo.getId()+"-refreshPay");
        if(lock.tryLock()){
            try {
                //准备数据
                String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
                String qxyAreaCode = QxyCommonService.getQxyAreaCodeByOrgId(Long.parseLong(vo.getOrg()));
                String gsAccount = TsateQxyGsAccountBusiness.getAccountId(qyId, qxyAreaCode,null);
                String taskId = TsateRequestInfoBusiness.queryOneRequestId(vo.getId()+"", "2",null);
                TaxResult<RepGetWithholdingFeedback> r = QxyGsReportApi.getWithholdingFeedback(qyId, gsAccount, taskId);
                // A failed query call marks the stored request FAIL and the payment PAYFAILED with
                // the call's message, then stops.
                if(!r.isSuccess()){
                    logger.info("忽略请求失败：{}",r.getMessage());
                    TsateRequestInfoBusiness.updateStatus(taskId, ExecuteStatusEnum.FAIL);
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                            "paystatus",PayStatusEnum.PAYFAILED.getCode(),"3",new StringBuilder(r.getMessage()));
                    return;
                }
                // The request is marked SUCCESS because the query call itself worked, even when
                // the task it reports on has failed.
                TsateRequestInfoBusiness.updateStatus(taskId, ExecuteStatusEnum.SUCCESS);
                RepGetWithholdingFeedback feedback = r.getData();
                QxyBusinessStatusEnum qxyTaskStatus = feedback.getTaskStatus();
                // A failed task sets PAYFAILED with the feedback message and skips the pay status
                // check.
                if(qxyTaskStatus == QxyBusinessStatusEnum.FAILD){
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                            "paystatus",PayStatusEnum.PAYFAILED.getCode(),"3",new StringBuilder(feedback.getMessage()));
                    return;
                }
                //缴款结果
                QxyPayStatusEnum payStatusEnum = feedback.getPayStatus();
                // Only SUCCESS and FAIL change the record; any other pay status leaves it as
                // PAYING, so a later refresh polls again.
                if( QxyPayStatusEnum.SUCCESS == payStatusEnum){
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                            "paystatus",PayStatusEnum.PAID.getCode(),"2", new StringBuilder());
                }else if(QxyPayStatusEnum.FAIL == payStatusEnum){
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(),vo.getId(),
                            "paystatus",PayStatusEnum.PAYFAILED.getCode(),"3",new StringBuilder(feedback.getMessage()));
                }

            }finally {
                if(lock!=null){
                    lock.unlock();
                }
            }

        }
    }
}
