/*
 * Downloads declaration matters from the remote service. startSbxxTask reuses or creates the
 * organisation's in-progress monitor record, starts a task for the current year and month, and
 * saves the task id as request type 1 on that record. Any failure marks the record as failed in
 * the finally block. refresh hands polling to the common declaration-matters strategy.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云申报清册（申报事项）下载：发起申报信息任务，轮询时交给申报事项处理策略
 */
public class QxySbqcService {

    /**
     * Shared logger; errors are written here as well as to the record log.
     */
    private static Log logger = LogFactory.getLog(QxySbqcService.class);

    /**
     * 发起当月申报信息任务。任务id按监控记录保存（请求类型 1），监控记录按组织复用执行中的记录
     */
    public static ApiResult startSbxxTask(SBMessageBaseVo vo) {
        // The result starts as a failure, so every early return and every exception reports
        // failure unless the success line is reached.
        ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString(
                "企享云申报事项信息下载请求调用失败。", "QxySbqcService_0",
                "taxc-tsate-mservice", new Object[0]), "3", false);
        // Organisation and taxpayer number are read through the SbsxxzMessageVo view of the
        // incoming message.
        SbsxxzMessageVo sbsxxzVo = (SbsxxzMessageVo) vo.handler(SbsxxzMessageVo.class);
        String orgId = sbsxxzVo.getString(SbsxxzMessageVo.Key.ORG);
        String nsrsbh = sbsxxzVo.getString(SbsxxzMessageVo.Key.NSRSBH);
        String recordId = null;
        StringBuilder failedLog = new StringBuilder();
        try {
            // At most one running record per organisation and supplier is used: an existing one is
            // reused, and otherwise a new record is assembled.
            DynamicObject runningRecord = TsateDeclareRecordBusiness.getRecordByBusinessField(orgId, ExecuteTypeEnums.SBQC.getExecuteType(),
                    SupplierEnum.QXY.getCode(), ExecuteStatusEnum.PROCESSING);
            if (runningRecord == null) {
                runningRecord = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId, ExecuteTypeEnums.SBQC, SupplierEnum.QXY);
            }
            // Once this is set, the finally block can mark the record as failed; failures that
            // happen before it are only returned.
            recordId = runningRecord.getString("id");

            String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
            // Calendar months start at zero, so one is added to send the month from one to twelve.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            TaxResult<RepTaskData> taskResult = QxyApi.loadSbxxTask(qyId, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
            // The remote message becomes the failure log that the finally block writes.
            if (!taskResult.isSuccess() || taskResult.getData() == null) {
                failedLog.append(taskResult.getMessage());
                return result;
            }
            String taskId = taskResult.getData().getTaskId();
            if (StringUtils.isEmpty(taskId)) {
                failedLog.append(ResManager.loadKDString("企享云申报事项信息下载请求 taskId为空。",
                        "QxySbqcService_1", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            // An existing request row for this record is updated with the new task id instead of a
            // second row being added.
            DynamicObject requestObject = TsateRequestInfoBusiness.queryOne(recordId, "1", "1");
            if (requestObject == null) {
                TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId, "", "1", SupplierEnum.QXY);
            } else {
                TsateRequestInfoBusiness.updateRequestId(taskId, recordId, requestObject);
            }
            // The result is replaced only after the task id is stored, so success is never
            // reported without a saved id.
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString(
                    "成功", "QxySbqcService_2", "taxc-tsate-mservice", new Object[0]), "4", true);
        } catch (Exception e) {
            failedLog.append(ResManager.loadKDString("调用申报事项下载接口异常或失败，详情：",
                    "QxySbqcService_3", "taxc-tsate-mservice", new Object[0])).append(e.getMessage());
            // The failure flag is set again in case the exception came after result had already
            // been replaced with the success result.
            result.setSuccess(false);
            logger.error("qxy-发起申报事项下载失败 recordId={} error={}", recordId, ExceptionUtil.toString(e));
        } finally {
            // When no specific cause was gathered, the result's own message is logged so the
            // record never fails with an empty log.
            if (!result.getSuccess() && recordId != null) {
                if (failedLog.length() == 0) {
                    failedLog.append(result.getMessage());
                }
                // The record id is parsed from its string form, so a record id that is not numeric
                // would throw inside this finally block.
                DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            }
        }
        return result;
    }

    /**
     * 轮询：由申报清册处理策略查询任务结果并保存
     */
    public static void refresh(SBMessageBaseVo vo) {
        // Task lookup, result parsing and saving are all left to the common handler for this
        // supplier.
        SbsxxzStrategyFactory.doCommonHandler(vo, SupplierEnum.QXY);
    }
}
