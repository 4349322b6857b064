/*
 * Starts a declaration-list download task with the provider and later polls that task, storing the
 * returned task id so the poll can find it again. submitSbxxTask reuses or assembles a processing
 * declare record for the organization, submits the task, and writes the task id into a
 * request-info row keyed by that record id. refreshHistoryDownloadTask reads the same row by
 * record id, asks the provider for the task status and, when the status code is "2", fetches the
 * task data through downloadHistoryData. Failures in both entry points are written to the declare
 * record as status "3" together with the gathered message, so submitSbxxTask has to run before any
 * refresh for the same record.
 */
package kd.taxc.tsate.msmessage.service.zwy;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwySbqcTaskApiData;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwySbqcTaskStatusApiData;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwySbqcTaskStatusApiDataInfo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class ZwySbqcService {
    private static Log logger = LogFactory.getLog(ZwySbqcService.class);
    /**
     * 5 * 60 * 1000 = 300000 ms; a task still at status "0" longer than this after its request
     * row's createtime is treated as failed.
     */
    private static final Long TIME_OUT =5*60*1000L;
    /**
     * 函数名: submitSbxxTask
     * 功能描述: 发起账无忧申报下载
     * @param taskType
     * @param vo
     * @return: kd.bos.entity.api.ApiResult
     */
    public static ApiResult submitSbxxTask(String taskType, SBMessageBaseVo vo) {
        // The result starts as failure code "3" and is replaced with code "4" success only when no
        // check below sets isFail; the finally block decides by result.getSuccess().
        ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString(
                "账无忧申报事项信息下载请求调用失败。", "ZwySbqcService_0",
                "taxc-tsate-mservice", new Object[0]), "3", false);
        String orgId = vo.getString(SbsxxzMessageVo.Key.ORG);
        // Taken from params "recordid" when present and non-empty, else "0"; it is overwritten
        // once a declare record is found or assembled, so an exception before that point records
        // against this initial value.
        String recordId = (ObjectUtils.isNotEmpty(vo.getParams()) && vo.getParams().containsKey("recordid") && ObjectUtils.isNotEmpty(vo.getParams().get("recordid")))
                ? vo.getParams().get("recordid").toString() : "0";
        StringBuilder failedLog = new StringBuilder();
        try {
            String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
            // The period is the current year and month in yyyy-MM form; the provider response is
            // checked before any further use.
            ApiResult apiResult = ZwyApi.submitSbqcDownLoadTask(DateUtils.format(new Date(),"yyyy-MM"),taskType,nsrsbh);
            boolean isFail = false;
            logger.info("账无忧申报事项信息下载请求返回结果：" + apiResult.getData());
            // A failed or empty response only sets isFail and does not return, so the declare
            // record is still found or assembled and the failure is logged against its real id.
            if(!apiResult.getSuccess() || ObjectUtils.isEmpty(apiResult.getData())){
                failedLog.append(apiResult.getMessage());
                logger.info(apiResult.getMessage());
                isFail = true;
            }
            logger.info("查询申报任务监控记录（默认执行中）");
            // An existing record in PROCESSING state for this organization, execute type SBQC and
            // supplier ZWY is reused; a new one is assembled only when none exists.
            DynamicObject runningRecord = TsateDeclareRecordBusiness.getRecordByBusinessField(orgId, ExecuteTypeEnums.SBQC.getExecuteType(),
                    SupplierEnum.ZWY.getCode(), ExecuteStatusEnum.PROCESSING);
            if (runningRecord == null) {
                runningRecord = TsateDeclareRecordBusiness.assembleDeclareRecord(
                        orgId, ExecuteTypeEnums.SBQC, SupplierEnum.ZWY);
                logger.info("生成申报任务监控记录（默认执行中）");
            }
            recordId = runningRecord.getString("id");
            if(!isFail) {
                // The body inside the response data is parsed separately, because the call can
                // succeed at transport level while the body itself reports failure or omits the
                // task id.
                ZwySbqcTaskApiData zwyApiResult = (ZwySbqcTaskApiData)JsonUtil.fromJson(apiResult.getData().toString(), ZwySbqcTaskApiData.class);
                logger.info("任务结果信息,{}",zwyApiResult);
                String taskId = zwyApiResult.getData().getTaskId();
                if(StringUtils.isEmpty(taskId)){
                    logger.error("账无忧申报事项信息下载请求 taskId为空");
                    failedLog.append(ResManager.loadKDString("账无忧申报事项信息下载请求 taskId为空。",
                            "ZwySbqcService_5","taxc-tsate-mservice", new Object[0]));
                    isFail = true;
                }
                // Both checks append to failedLog, so several failure reasons can accumulate in
                // one message.
                if (!zwyApiResult.isSuccess()){
                    failedLog.append(zwyApiResult.getMessage());
                    isFail = true;
                }
                // One request-info row per record under the key (recordId, "1", "1"): inserted
                // when absent, otherwise its task id is updated; refreshHistoryDownloadTask reads
                // the row with the same key. Both branches run even when the checks above flagged
                // a failure.
                DynamicObject requestObject = TsateRequestInfoBusiness.queryOne(recordId, "1", "1");
                if (requestObject == null){
                    TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId, "", "1", SupplierEnum.ZWY);
                }else{
                    TsateRequestInfoBusiness.updateRequestId(taskId,recordId,requestObject);
                }
            }
            if (!isFail) {
                result = CustomApiResult.dealResponse(null, ResManager.loadKDString(
                        "成功", "ZwySbqcService_1",
                        "taxc-tsate-mservice", new Object[0]), "4", true);
            }
        }catch (Exception e){
            String stackMsg = ExceptionUtil.toString(e);
            // Any exception, including a null data node in the parsed body, lands here and is
            // recorded as failure text plus the exception message.
            failedLog.append(ResManager.loadKDString("调用申报事项下载接口异常或失败，详情：",
                    "ZwySbqcService_2","taxc-tsate-mservice", new Object[0])).append(e.getMessage());
            result.setSuccess(false);
            logger.error("调用申报事项下载失败,recordId={}" + e.getMessage(), recordId);
            logger.error(stackMsg);
        }finally {
            // Only failures are written: status "3" with failedLog, falling back to the result
            // message when no specific reason was gathered.
            if (!result.getSuccess()) {
                if (failedLog.length() == 0){
                    failedLog.append(result.getMessage());
                }
                logger.info("账无忧申报事项信息下载失败,recordId={},{}", recordId, failedLog);
                DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId),
                        "3", failedLog);
            }
        }
        return result;
    }



    /**
     * 函数名: refreshHistoryDownloadTask
     * 功能描述: 查询任务进度，成功则调用账无忧申报结果下载
     * @param vo
     * @return: kd.bos.entity.api.ApiResult
     */
    public static ApiResult refreshHistoryDownloadTask(SBMessageBaseVo vo) {
        // isFail starts true, so the early returns below and the catch block all pass through the
        // finally with the record set to status "3"; only some status codes clear it.
        Boolean isFail = true;
        StringBuilder failMsg = new StringBuilder();
        ApiResult apiResult = CustomApiResult.dealResponse(null,ResManager.loadKDString(
                "账无忧申报事项信息下载请求调用失败。", "ZwySbqcService_0",
                "taxc-tsate-mservice", new Object[0]), "3", false);
        // Falls back to "0" when the message carries no record id; this value is parsed as a long
        // in the finally block.
        String recordId = (ObjectUtils.isNotEmpty(vo.getString(SbsxxzMessageVo.Key.RECORD_ID)))
                ? vo.getString(SbsxxzMessageVo.Key.RECORD_ID) : "0";
        try {
            // Uses the same key that submitSbxxTask writes, so without a prior submit for this
            // record there is no row and the method returns failure.
            DynamicObject requestObject = TsateRequestInfoBusiness.queryOne(recordId, "1", "1");
            if(requestObject == null){
                String msg = String.format(ResManager.loadKDString(
                        "%s无执行中的申报信息记录。", "ZwySbqcService_0",
                        "taxc-tsate-mservice", new Object[0]), recordId);
                apiResult.setMessage(msg);
                apiResult.setSuccess(false);
                return  apiResult;
            }
            String requestId = requestObject.getString("requestid");
            if(StringUtils.isEmpty(requestId)){
                String msg = ResManager.loadKDString(
                        "taskId为空。", "ZwySbqcService_1",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult.setMessage(msg);
                apiResult.setSuccess(false);
                return apiResult;
            }
            ApiResult sbqcTaskStatus = ZwyApi.getSbqcTaskStatus(requestId);
            if(!sbqcTaskStatus.getSuccess()){
                apiResult.setMessage(sbqcTaskStatus.getMessage());
                apiResult.setSuccess(false);
                return apiResult;
            }
            ZwySbqcTaskStatusApiData taskStatusData =
                    (ZwySbqcTaskStatusApiData)JsonUtil.fromJson(sbqcTaskStatus.getData().toString(),
                            ZwySbqcTaskStatusApiData.class);
            ZwySbqcTaskStatusApiDataInfo data = taskStatusData.getData();
            String statusCode = data.getStatus();
            // Status "0" fails only past TIME_OUT: a row created 360000 ms ago exceeds 300000 and
            // fails, while one created 120000 ms ago does not and leaves the default response. "1"
            // clears isFail and returns the default response; "2" downloads and returns that
            // result; "3" appends the provider's message and stays failed; any other code is
            // recorded as an unhandled status.
            switch (statusCode){
                case "0":
                    // createtime comes from the request-info row, so the timeout is measured from
                    // when that row was stored.
                    isFail = (System.currentTimeMillis() - requestObject.getDate("createtime").getTime() > TIME_OUT);
                    failMsg = new StringBuilder(ResManager.loadKDString("任务超时，请重新下发或稍后再试。",
                            "ZwySbqcService_2", "taxc-tsate-mservice", new Object[0]));
                    break;
                case "1":
                    isFail = false;
                    break;
                case "2":
                    // The download result replaces the default response, so in this case the
                    // caller receives the download outcome.
                    apiResult = downloadHistoryData(vo, requestId);
                    isFail = false;
                    break;
                case "3":
                    failMsg.append(" ").append(data.getMessage());
                    break;
                default:
                    failMsg = new StringBuilder(ResManager.loadKDString("接口返回未对接状态。",
                            "ZwySbqcService_3", "taxc-tsate-mservice", new Object[0]));
                    break;
            }
        } catch (Exception e) {
            // Replaces any partial failure text with the exception message; the default failure
            // response is returned, and the finally block marks the record when isFail is still
            // true.
            failMsg = new StringBuilder(e.getMessage());
            logger.info("refreshHistoryDownloadTask error={}", ExceptionUtil.toString(e));
            return apiResult;
        } finally {
            if (isFail) {
                DirectDeclareLogUtils.updateStatus(Long.parseLong(recordId),
                        "3", failMsg);
            }
        }
        return apiResult;
    }

    /**
     * 函数名: downloadHistoryData
     * 功能描述: 使用账无忧申报结果下载接口下载任务数据
     * @param vo
     * @param taskid
     * @return: kd.bos.entity.api.ApiResult
     */
    public static ApiResult downloadHistoryData(SBMessageBaseVo vo,String taskid) {
        // The taxpayer id is read from the same message that carried the record id and is sent
        // with the task id to the download call.
        String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        return ZwyApi.downloadSbqcTaskData(taskid, nsrsbh);
    }

}
