/*
 * Runs a two-step history data pull over the Yzf open API. sendDownloadHistoryDataTask submits a
 * collection task, and refreshHistoryDownloadTask later polls that task's status and, once data is
 * ready, fetches and saves it through downloadHistoryData. Every call builds its parameters from
 * the same SBMessageBaseVo through YzfRequestHelper and reads replies through
 * YzfRequestHelper.dealResponse. Polling needs a declare record in PROCESSING status, and failures
 * are written back to that record as status "3" through DirectDeclareLogUtils.
 */
package kd.taxc.tsate.msmessage.service.yzf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.lsxz.HistoryDataDownLoadHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class YzfHistoryService {

    private static Log logger = LogFactory.getLog(YzfHistoryService.class);

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000). It is compared with the time since
     * the record's createtime while the task still reports status "0".
     */
    private static final Long TIME_OUT = 5 * 60 * 1000L;


    /**
     * 发送历史数据下载任务
     * @param vo SBMessageBaseVo
     * @return ApiResult
     */
    public static ApiResult sendDownloadHistoryDataTask(SBMessageBaseVo vo) {
        // 批量下发历史数据采集任务
        String response = YzfRequest.doPost("/open/api/info/tax/batchQyDataTaxBureau", Collections.singletonList(YzfRequestHelper.buildRequestParamBySbbVo(vo)));
        // 处理请求结果
        return YzfRequestHelper.dealResponse(response);
    }

    /**
     * 刷新查询历史数据下载情况
     * @param vo SBMessageBaseVo
     * @return ApiResult
     */
    public static ApiResult refreshHistoryDownloadTask(SBMessageBaseVo vo) {
        // Only a record still in PROCESSING status is polled. When none is found, the method
        // returns early without changing any status, passing the same "4"/true arguments that
        // dealResponse uses for a successful reply.
        DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatusNoBigText(vo.getId(), ExecuteStatusEnum.PROCESSING);
        if (recordObj == null) {
            return CustomApiResult.dealResponse(null, "record not find", "4", true);
        }
        Map<String, Object> requestMap = YzfRequestHelper.buildRequestParamBySbbVo(vo);
        // 查询全量表采任务状态 判断是否可以获取历史数据
        String response = YzfRequest.doGet("/open/api/info/tax/queryAllTableCollectionTaskStatus", requestMap);
        // Starts as true, so any path that does not clear it ends with the record marked failed in
        // the finally block. Those paths are an unsuccessful reply, status "3", an unknown status,
        // an exception, or status "0" past the timeout.
        Boolean isFail = true;
        StringBuilder failMsg = new StringBuilder();
        ApiResult queryResult = null;
        try {
            queryResult = YzfRequestHelper.dealResponse(response);
            // The reply message is the base of the failure text. For status "3" the remark is
            // appended after a space, while the "0", default and exception paths replace it
            // entirely.
            failMsg = failMsg.append(queryResult.getMessage());
            if (queryResult.getSuccess()) {
                JSONObject respData = JSON.parseObject(response);
                JSONArray respResult = respData.getJSONArray("result");
                // Only the first entry of the result array is read. A missing or empty array
                // throws here, and the catch block handles it.
                JSONObject result = respResult.getJSONObject(0);
                String statusCode = result.getString("statusCode");
                // A null statusCode makes the String switch throw a NullPointerException, which is
                // also handled by the catch block.
                switch (statusCode) {
                    case "1": // 采集完成
                        isFail = Boolean.FALSE;
                        break;
                    case "2": // 取数成功
                        // 下载历史数据
                        downloadHistoryData(vo, requestMap);
                        isFail = Boolean.FALSE;
                        break;
                    case "3": // 取数失败
                        failMsg.append(" ").append(result.getString("remark"));
                        break;
                    case "0": // 采集中
                        // Example: a record created 360000 ms ago gives 360000 > 300000, so it is
                        // marked failed. One created 120000 ms ago stays in progress, and the
                        // timeout message below is then unused.
                        isFail = (System.currentTimeMillis() - recordObj.getDate("createtime").getTime()) > TIME_OUT;
                        failMsg = new StringBuilder(ResManager.loadKDString("任务超时，请重新下发或稍后再试。", "YzfDirectDeclareService_27", "taxc-tsate-mservice", new Object[0]));
                        break;
                    default:
                        // isFail stays true, so an unrecognised status code marks the record
                        // failed with this localized text.
                        failMsg = new StringBuilder(ResManager.loadKDString("接口返回未对接状态。", "YzfDirectDeclareService_28", "taxc-tsate-mservice", new Object[0]));
                        break;
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null". isFail is still true on
            // every throwing path, because download errors throw before it is cleared, so the
            // finally block records this text.
            failMsg = new StringBuilder(String.valueOf(e.getMessage()));
            logger.info("refreshHistoryDownloadTask error={}", ExceptionUtil.toString(e));
            // Returns a failed result carrying the error message. The finally block
            // still runs first.
            return ApiResult.fail(failMsg.toString());
        } finally {
            // Runs both after a normal exit and after the catch block's return, so the failure
            // status is written before either result reaches the caller.
            if (isFail) {
                // 取数失败，将任务状态更新为失败
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failMsg);
            }
        }
        // Returns the status-query result even for status "3" or a timeout. A successful result
        // here does not mean history data was fetched.
        return queryResult;
    }

    /**
     * 下载历史数据
     */
    private static ApiResult downloadHistoryData(SBMessageBaseVo vo, Map<String, Object> requestMap) {
        // Uses the same parameter map that the status query sent.
        String response = YzfRequest.doGet("/open/api/info/tax/getQuotaData", requestMap);
        // 处理下载结果，成功时保存数据
        ApiResult downloadResult = YzfRequestHelper.dealResponse(response);
        if (!downloadResult.getSuccess()) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", new StringBuilder(downloadResult.getMessage()));
            return downloadResult;
        }
        // On success the raw response string, not the parsed result, is handed to the helper,
        // together with the YZF supplier.
        HistoryDataDownLoadHelper.genAndSaveHistoryDataByResp(response, SupplierEnum.YZF, vo);
        return downloadResult;
    }
}
