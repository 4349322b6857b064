/*
 * Runs a two-step remote download of qc data for a declare record. startDownloadQcTask posts the
 * task and saves the returned task id as a request of type "6". refreshQcDownloadTask, called
 * later, looks that id up for the same record while the record is PROCESSING and polls the task.
 * On status "2" it builds context from the returned sheets and saves it through
 * HistoryDataDownLoadHelper. The record status is written through DirectDeclareLogUtils except
 * where the poll result leaves it untouched.
 */
package kd.taxc.tsate.msmessage.service.yzf.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.lsxz.HistoryDataDownLoadHelper;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequest;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequestHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class YzfQcService {
	
	private static Log logger = LogFactory.getLog(YzfQcService.class);
	/**
	 * Five minutes in milliseconds (5*60*1000 = 300000): once a record is older than this, a task
	 * still reporting status "0" gets the record status updated.
	 */
	private static final Long TIME_OUT = 5 * 60 * 1000L;
	
	public static ApiResult startDownloadQcTask(SBMessageBaseVo vo){
    	String response = YzfRequest.doPost("/open/api/report/bqcj/addTask", YzfRequestHelper.buildRequestParamBySbbVo(vo));
    	
    	ApiResult apiResult = YzfRequestHelper.dealResponse(response);
		String message = ResManager.loadKDString(
				"未返回任务Id。", "YzfDirectDeclareService_33", "taxc-tsate-mservice",new Object[0]);
    	// Only a successful response that carries data is inspected; otherwise the dealResponse
    	// result is returned as is and no task id is stored.
    	if(apiResult.getSuccess() && Objects.nonNull(apiResult.getData())) {
    		Map<String, Object> responseMap = JSON.parseObject(JSON.toJSONString(apiResult.getData()), Map.class);
    		Object taskId = responseMap.get("result");
    		// A missing result field returns a failed result with code "3" instead of saving
    		// anything.
    		if (Objects.isNull(taskId)){
    			return CustomApiResult.dealResponse(null,
						message, "3", false);
			}
			// Type "6" must match the type refreshQcDownloadTask uses to find this id again.
			TsateRequestInfoBusiness.saveRequestId(taskId + "", vo.getId() + "", null, "6");
    	}
    	
    	return apiResult;
    }
	
	public static ApiResult refreshQcDownloadTask(SBMessageBaseVo vo){
		// 查询处理中的申报记录
		DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatusNoBigText(vo.getId(), ExecuteStatusEnum.PROCESSING);
		// Without a PROCESSING record there is nothing to poll, so a success-flagged result with
		// code "4" is returned.
		if (recordObj == null) {
			return CustomApiResult.dealResponse(null,
					"record not find", "4", true);
		}
		
		StringBuilder failedLog = new StringBuilder();
    	    	
    	String recordId = vo.getId() + "";
		String type = "6";
		String requestStatus = ExecuteStatusEnum.PROCESSING.getCode();
    	String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId, type, requestStatus);
    	if (StringUtils.isBlank(taskId)) {
			// When no id is stored, the call returns null and leaves the status untouched until
			// checkEnableRefreshByCreateTime with 60 returns true; after that the record is marked
			// FAIL with a timeout message.
			boolean referenceTimeOut = TsateDeclareRecordBusiness.checkEnableRefreshByCreateTime(vo.getId(), 60);
			if(!referenceTimeOut) {
				logger.info("qxy任务id未找到，未超时，继续等待，监控任务id-{}", vo.getId());
				return null;
			}
            failedLog.append(ResManager.loadKDString("任务超时未执行，已主动终止。", "QxyHistoryService_5", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            return null;
        }
    	
    	Map<String, Object> paramMap = new HashMap<>();
    	paramMap.put("taskId", Long.valueOf(taskId));
    	String response = YzfRequest.doPost("/open/api/report/bqcj/queryTask", paramMap);
    	// Defaults to true, so an unsuccessful query, status "3" and any unknown status all write
    	// status "3" with finishLog in the finally block.
    	boolean needUpdateStatus = true;
    	StringBuilder finishLog = new StringBuilder();
    	ApiResult queryResult = null;
    	try {
			queryResult = YzfRequestHelper.dealResponse(response);
			finishLog = finishLog.append(queryResult.getMessage());
			if (queryResult.getSuccess()) {
				JSONObject respData = JSON.parseObject(response);
				JSONObject result = respData.getJSONObject("result");
				String statusCode = result.getString("status");
				switch (statusCode) {
					// Status "1", and status "2" after the download, leave the record status
					// unchanged.
					case "1":
						needUpdateStatus = false;
						break;
					case "2":
						downloadQcData(vo, result);
						needUpdateStatus = false;
						break;
					case "0":
						// For example, a record created 6 minutes ago gives 360000 > 300000, so
						// the timeout message is written. At 4 minutes nothing is written and the
						// record stays as it is.
						needUpdateStatus = System.currentTimeMillis() - recordObj.getDate("createtime").getTime() > TIME_OUT;
						finishLog = new StringBuilder(
								ResManager.loadKDString("任务超时，请重新下发或稍后再试。", "YzfDirectDeclareService_27", "taxc-tsate-mservice",new Object[0]));
						break;
					case "3":
						finishLog.append(" ").append(result.getString("remark"));
						break;
					default:
						finishLog = new StringBuilder(
								ResManager.loadKDString("接口返回未对接状态。", "YzfDirectDeclareService_28", "taxc-tsate-mservice",new Object[0]));
						break;
				}
			}
		} catch (Exception e) {
			// The finally block still runs after this return, so when needUpdateStatus is true the
			// exception message becomes the status text.
			finishLog = new StringBuilder(e.getMessage());
			logger.info("refreshQcDownloadTask error={}", ExceptionUtil.toString(e));
			return queryResult;
		}finally {
			if(needUpdateStatus) {
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", finishLog);
			}	
		}
		return queryResult;
    }

	private static void downloadQcData(SBMessageBaseVo vo, JSONObject result) {
		JSONObject qcJsonData = result.getJSONObject("data");
		// With no data object nothing is saved and the call returns normally.
		if (Objects.nonNull(qcJsonData)) {
			JSONArray taskItem = qcJsonData.getJSONArray("TaskItem");
			Map<String, Object> contextMap = new HashMap<>(16);
			// Entries are keyed by sheetIndCode, so a later item with the same code replaces an
			// earlier one.
			for (Object o : taskItem) {
				JSONObject formData = (JSONObject) o;
				contextMap.put(formData.getString("sheetIndCode"), o);
			}
			HistoryDataDownLoadHelper.genAndSaveHistoryOrQcData(vo.getType(), SupplierEnum.YZF, contextMap, Long.valueOf(vo.getOrg()), vo.getNsrsbh(), vo.getSkssqq(), vo.getSkssqz(),
					null, "qcxz", vo.getId(), vo.getParams());
		}
	}

}
