/*
 * Sends a bank payment request through the QXY channel and later queries that payment task's
 * status. Each result is turned from a TaxResult<RepTaskData> into a TaxResult carrying a
 * JSONObject. sendPaymentTask resolves the company id from the taxpayer number, maps the declare
 * type to a QxyTaxTypeEnum and calls QxySdkApi.bankPay. getTaskResult sends the vo's request id to
 * QxyApi.getTaskStatus, so the taskId returned by a payment can be passed back that way. An
 * exception inside either method's try block is logged and turned into a generic failure result
 * rather than thrown.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.api.QxySdkApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

public class QxyBankPayService {
    
    private static Log logger = LogFactory.getLog(QxyBankPayService.class);
    
    /**
     * A declare type with no QXY tax type returns an unsupported failure before any remote call.
     * Otherwise the amount comes from ybtse, the period runs from skssqq to skssqz, and the vo's
     * params map is forwarded unchanged.
     */
    public TaxResult sendPaymentTask(SBMessageBaseVo vo){
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(),SupplierEnum.QXY);
        logger.info("qxy start sendPaymentTask"); 
        
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getBusinessType());
        
        // 系统中只有部分转换成企享云易的数据，所以如果转换不了会空的情况
        QxyTaxTypeEnum yzpzzlDm = QxyTaxTypeEnum.valueOfDeclareType(declareType);
        if (yzpzzlDm == null) {
            return QxyRepHelper.resultFaild(ResManager.loadKDString("选择的数据暂不支持此功能。", "QxyBankPayService_0", "taxc-tsate-mservice"));
        }
        BigDecimal money = vo.getYbtse();
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        Map<String, Object> params = vo.getParams();
        
        try {
            // An exception from bankPay or from buildResult, such as a result whose data is null,
            // is caught below and falls through to the generic failure return.
            TaxResult<RepTaskData> payResult = QxySdkApi.bankPay(yzpzzlDm,qyId,money,skssqq,skssqz,params);
            return buildResult(payResult);
        } catch (Exception e) {
            logger.error("sendPaymentTask error msg={}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return QxyRepHelper.resultFaild(ResManager.loadKDString("接口调用异常。", "QxyBankPayService_1", "taxc-tsate-mservice"));
    }

    public TaxResult getTaskResult(SBMessageBaseVo vo){
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(),SupplierEnum.QXY);
        logger.info("qxy start queryPaymentTask，任务id {}",vo.getRequestId()); 
    
        try {
            // The vo's request id is the task id; an exception here or in buildQuryResult ends in
            // the same generic failure as a payment.
            TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId,vo.getRequestId());
            return buildQuryResult(taskRep);
        } catch (Exception e) {
            logger.error("sendPaymentTask error msg={}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return QxyRepHelper.resultFaild(ResManager.loadKDString("接口调用异常。", "QxyBankPayService_1", "taxc-tsate-mservice"));
    }


    /**
     * Success is always set to true, whatever queryResult reports; only code and message are
     * copied. queryResult.getData() must be non-null, because it is read before any check.
     */
    private TaxResult buildQuryResult(TaxResult<RepTaskData> queryResult){
        TaxResult<JSONObject> result = new TaxResult<>();
        result.setSuccess(true);
        result.setCode(queryResult.getCode());
        result.setMessage(queryResult.getMessage());
        JSONObject respData = new JSONObject();
        respData.put("apiRespData", queryResult.getData().getOriginData());
        QxyBusinessStatusEnum status = queryResult.getData().getTaskStatus();
        String taskStatus;
        // A running task always reports RUNNING, even if a status is present. Otherwise a null
        // status becomes FAILD, so the returned taskStatus is never null.
        if(QxyRepHelper.isRunningTask(queryResult)) {
            taskStatus = QxyBusinessStatusEnum.RUNNING.getCode();
        }else{
            taskStatus = status == null ? QxyBusinessStatusEnum.FAILD.getCode() : status.getCode();
        }
        // pzxhList is copied only when the resolved status is SUCCESS and detailInfo exists. For
        // example, a SUCCESS task with no detailInfo returns only apiRespData and taskStatus.
        if(QxyBusinessStatusEnum.SUCCESS.getCode().equals(taskStatus) && queryResult.getData().getDetailInfo() != null){
            respData.put("pzxhList", queryResult.getData().getDetailInfo().getJSONArray("pzxhList"));
        }
       respData.put("taskStatus", taskStatus);
        result.setData(respData);
        return result;
    }

    /**
     * The success flag is copied from payResult, unlike the query path. The response adds the QXY
     * supplier code so the task can be tied to this channel.
     */
    private TaxResult buildResult(TaxResult<RepTaskData> payResult) {
        TaxResult<JSONObject> result = new TaxResult<>();
        result.setSuccess(payResult.isSuccess());
        result.setCode(payResult.getCode());
        result.setMessage(payResult.getMessage());
        JSONObject respData = new JSONObject();
        respData.put("taskId",payResult.getData().getTaskId());
        respData.put("supplierCode", SupplierEnum.QXY.getCode());
        respData.put("apiRespData",payResult.getData().getOriginData());
        result.setData(respData);
        return result;

    }
    
}
