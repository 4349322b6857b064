/*
 * Fetches the asynchronous tax-calculation feedback for a personal income tax declaration from the
 * QXY supplier, turns it into a declaration message, and saves it through the bdtaxr business
 * service. ybssFk creates a declare record, resolves the QXY account and the running request id,
 * and calls the feedback API. It then stops while the result is pending, saves the parsed data, or
 * marks failure. The success and failure branches update statuses in the same order: declare
 * record log, request info, then the sbb list row via updateGsStatus. getBw builds the message
 * through MessageService, and updateGsStatus logs its own errors instead of throwing them.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyPersonalYbssApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.YbssFkData;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

public class QxyYbssFkService {
	private static final Log logger = LogFactory.getLog(QxyYbssFkService.class);

	/**
	 * Reads its inputs from params: sbb id, org, taxpayer number, template type, period start and
	 * end, and model id. Missing keys fall back to "0" for ids and "" for strings. A key present
	 * with a null value becomes "null" and makes Long.valueOf throw NumberFormatException.
	 */
	public void ybssFk(String taskId, Map<String, Object> params) {
		String sbbid = String.valueOf(params.getOrDefault("id","0"));
		Long sbbidLong = Long.valueOf(sbbid);
		Long orgid = Long.valueOf(String.valueOf(params.getOrDefault("org","0")));
		String nsrsbh = String.valueOf(params.getOrDefault("nsrsbh",""));
		String templatetype = String.valueOf(params.getOrDefault("templatetype",""));
		String skssqq = String.valueOf(params.getOrDefault("skssqq",""));
		String skssqz = String.valueOf(params.getOrDefault("skssqz",""));
		String modelid = String.valueOf(params.getOrDefault("modelid",""));

		// Creates the declare record for this run; its id is the target of every later detail log
		// and status update.
		DynamicObject dynamicObject = TsateDeclareRecordBusiness.assembleDeclareRecordBySbbId(sbbid, orgid, DateUtils.stringToDate(skssqq),
				DateUtils.stringToDate(skssqz), templatetype, SupplierEnum.QXY, ExecuteTypeEnums.YBSSFK);
		Long recordid = dynamicObject.getLong("id");

		// 获取账号信息
		String qyid = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		String qxyDq = QxyCommonService.getQxyAreaCodeByOrgId(orgid);
		// The account is looked up by company id and the area code derived from the org; an empty
		// result ends the run as a failure before any API call.
		String accountId = TsateQxyGsAccountBusiness.getAccountId(aggOrgId, qxyDq, null);
		if (StringUtils.isEmpty(accountId)) {
			//未获取到个税账号信息
			String failedLog = ResManager.loadKDString("企享云个税账号不存在，请检查个税税局登录配置是否维护正确。", "QxyPersonalGatherProcess_0", "taxc-tsate-mservice", new Object[0]);
			// Marks the record log, then the request, then the sbb list row as failed, in the same
			// order as the other failure branches.
			DirectDeclareLogUtils.updateStatus(recordid,ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(failedLog));
			TsateRequestInfoBusiness.updateStatus(taskId,ExecuteStatusEnum.FAIL);
			updateGsStatus(sbbidLong,ExecuteStatusEnum.FAIL.getCode());
			return;
		}

		String type = "9";
		// The incoming taskId is replaced by the request id found for this sbb id, org, type "9"
		// and supplier QXY; all later API and status calls use this value.
		taskId = TsateRequestInfoBusiness.queryReuestId(sbbid, orgid, type, SupplierEnum.QXY);
		if(StringUtils.isBlank(taskId)){
			//不存在运行中的任务
			String failedLog = ResManager.loadKDString("不存在运行中的任务。", "QxyYbssFkService_1", "taxc-tsate-mservice", new Object[0]);
			DirectDeclareLogUtils.updateStatus(recordid,ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(failedLog));
			TsateRequestInfoBusiness.updateStatus(taskId,ExecuteStatusEnum.FAIL);
			updateGsStatus(sbbidLong,ExecuteStatusEnum.FAIL.getCode());
			return;
		}

		TaxResult<YbssFkData> result =QxyPersonalYbssApi.getYbssFk(taskId,nsrsbh,templatetype,skssqq,skssqz,qyid, accountId);
		boolean downloadSuccess = result.isSuccess();
		// Error code "4001" or status "1" is treated as still in progress. This check runs before
		// the success check, so a result flagged this way is never saved even if isSuccess is
		// true. Only the record log is set to "3"; the request and the sbb list row are left
		// unchanged.
		boolean downloadding = result.getData() != null && ("4001".equals(result.getData().getErroCode()) || "1".equals(result.getData().getStatus()));
		if (downloadding) {
			DirectDeclareLogUtils.updateStatus(recordid,"3", new StringBuilder(result.getMessage()));
			logger.info("异步算税反馈任务进行中：{}", result.getData());
			return;
		}

		if(downloadSuccess){
			//下载数据成功，开始保存
			logger.info("异步算税反馈数据下载成功，开始保存数据");
			try {
				JSONObject historyDataJsonObject = new JSONObject();
				Object data = result.getData().getRepData();
				// Only a JSONObject payload is wrapped as declareData.allData; any other payload
				// leaves historyDataJsonObject empty before it is passed to getBw.
				if (data instanceof JSONObject) {
					JSONObject declareData = new JSONObject();
					declareData.put("allData",data);
					historyDataJsonObject.put("declareData",declareData);

				}
				logger.info("异步算税报文构造数据：{}", JsonUtil.toJson(historyDataJsonObject));
				String historyData = getBw(historyDataJsonObject, templatetype, nsrsbh);
				logger.info("异步算税反馈报文：{}",historyData);
				//记录日志--申报反馈报文
				TsateDeclareRecordBusiness.appendDetailLog(recordid,historyData);
				Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
				// The XML is parsed into a map, and its "Root" entry holds the declaration fields.
				// If "Root" is absent, sbbDataMap is null and the next line throws, which the
				// outer catch reports as a failure.
				Map<String, Object> sbbDataMap = (Map<String, Object>)sbbDataRootMap.get("Root");
				Map<String, Object> paramMap = new HashMap<>();
				//补齐拓展参数
				Map<String, Object> extendParam = new HashMap<>();
				// bqybtse is moved out of the cell data into extendParams. A blank value becomes
				// "0.00", so it is not saved as a cell.
				if(sbbDataMap.containsKey("bqybtse")){
					String bqybtseStr = (String) sbbDataMap.get("bqybtse");
					if(EmptyCheckUtils.isEmpty(bqybtseStr)){
						//为空给个默认值
						bqybtseStr ="0.00";
					}
					extendParam.put("bqybtse",bqybtseStr);
					sbbDataMap.remove("bqybtse");
				}
				//设置申报日期
				if(!StringUtils.isEmpty(result.getData().getSbrq())){
					extendParam.put("sbrq",result.getData().getSbrq());
				}

				paramMap.put("extendParams", extendParam);

				// The nested Root map is flattened into keys joined with "#"; the suffix checks in
				// the loop below depend on that separator.
				Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");
				QFilter filter = new QFilter("skssqq","=",DateUtils.stringToDate(skssqq)).and(new QFilter("skssqz","=",DateUtils.stringToDate(skssqz)));
				QFilter filterType = new QFilter("type","=",templatetype);
				QFilter filterorg = new QFilter("org","=",orgid);
				TemplateUtils.dealMultiData(objectMap);
				paramMap.put("modelId", modelid);
				paramMap.put("orgId",orgid);
				paramMap.put("nsrsbh", nsrsbh);
				paramMap.put("templateType", templatetype);
				paramMap.put("skssqq", skssqq);
				paramMap.put("skssqz", skssqz);
				Map<String, String> businessMap = new HashMap<>(8);
				businessMap.put("declaredatatype", "1");
				paramMap.put("businessMap", businessMap);

				// Request logging has its own try so that a serialization error here does not stop
				// the save.
				try {
					StringBuilder reqInfo = new StringBuilder("request params：");
					reqInfo.append("param").append(SerializationUtils.toJsonString(paramMap)).append(";");
					reqInfo.append("object").append(JSON.toJSONString(objectMap));
					reqInfo.append("historydata").append(JSON.toJSONString(result.getData().getRepData()));
					DirectDeclareLogUtils.dealDetailLog(reqInfo,recordid);
				}catch (Exception e){
					logger.error("保存服务请求参数失败");
					logger.error(ExceptionUtil.toString(e));
				}

				List<String> removeKeys = new ArrayList<>(16);
				Map<String,Object> zjhmMap = new HashMap<>(16);
				// Keys ending in "#zhsdsbb_gg_zjhm" hold a card number, which is matched against
				// tiit_gather_personnel in the same org. For key "a#zhsdsbb_gg_zjhm", the matched
				// personnel id is stored under "a#zhsdsbb_gg_xm". The zjhm and zjlx keys are only
				// collected here, because removing them while iterating over objectMap would throw
				// ConcurrentModificationException.
				for (Map.Entry<String,Object> entry : objectMap.entrySet()) {
					String cellKey = entry.getKey();
					if(cellKey.endsWith("#zhsdsbb_gg_zjhm")){
						String cardno = String.valueOf(entry.getValue());
						DynamicObject object = QueryServiceHelper.queryOne("tiit_gather_personnel", "id,cardtype,cardno", new QFilter[] {new QFilter("cardno", "=", cardno).and("org", "=", orgid)});
						if(object != null){
							String xmKey = cellKey.substring(0,cellKey.indexOf("#zhsdsbb_gg_zjhm")) + "#zhsdsbb_gg_xm";
							zjhmMap.put(xmKey,object.getString("id"));
						}else{
							logger.info("异步算税反馈覆盖数据，未匹配到cardno="+cardno);
						}
						removeKeys.add(cellKey);
					}
					if(cellKey.endsWith("#zhsdsbb_gg_zjlx")){
						removeKeys.add(cellKey);
					}
				}

				logger.info("异步算税反馈覆盖数据，匹配到zjhmMap="+SerializationUtils.toJsonString(zjhmMap));
				if(!zjhmMap.isEmpty()){
					// The derived xm keys do not end with the removed suffixes, so they survive
					// the removal on the next step.
					objectMap.putAll(zjhmMap);
				}

				objectMap.keySet().removeAll(removeKeys);
				logger.info("异步算税反馈覆盖数据：paramMap：{}，objectMap：{}",SerializationUtils.toJsonString(paramMap),SerializationUtils.toJsonString(objectMap));
				// Calls the bdtaxr ybssFk service with the JSON-serialized paramMap and the
				// flattened cell map; its reply is a JSON RequestResult string.
				String resonse = (String)DispatchServiceHelper.invokeBizService("taxc","bdtaxr","TaxBureauDeclareService","ybssFk",new Object[]{SerializationUtils.toJsonString(paramMap),objectMap});
				// An empty reply updates no status at all; the method only logs the end of the
				// save.
				if (EmptyCheckUtils.isNotEmpty(resonse)) {
					StringBuilder failedLog = new StringBuilder();
					RequestResult reqResult = SerializationUtils.fromJsonString(resonse, RequestResult.class);
					if (reqResult.getSuccess()) {
						logger.info("异步算税反馈覆盖保存成功");
						DirectDeclareLogUtils.updateStatus(recordid,ExecuteStatusEnum.SUCCESS.getCode(), failedLog);
						TsateRequestInfoBusiness.updateStatus(taskId,ExecuteStatusEnum.SUCCESS);
						updateGsStatus(sbbidLong,ExecuteStatusEnum.SUCCESS.getCode());
						// Post handlers registered for this template type run only after a
						// successful save, and receive the same paramMap and objectMap.
						HistoryDeclarationHandlerFactory.get(templatetype).forEach(hanlder -> hanlder.post(paramMap,objectMap));
					}else{
						logger.error("异步算税反馈覆盖保存失败");
						failedLog.append(ResManager.loadKDString("已申报数据保存失败", "QxyHistoryService_3", "taxc-tsate-mservice", new Object[0]));
						DirectDeclareLogUtils.updateStatus(recordid,ExecuteStatusEnum.FAIL.getCode(), failedLog);
						TsateRequestInfoBusiness.updateStatus(taskId,ExecuteStatusEnum.FAIL);
						updateGsStatus(sbbidLong,ExecuteStatusEnum.FAIL.getCode());
					}
				}
				logger.info("异步算税反馈数据保存结束");
			} catch (Exception e) {
				logger.error(ExceptionUtil.toString(e));
				StringBuilder failedLog = new StringBuilder();
				failedLog.append(ResManager.loadKDString("保存已申报数据异常", "QxyHistoryService_4", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateStatus(recordid,ExecuteStatusEnum.FAIL.getCode(), failedLog);
				TsateRequestInfoBusiness.updateStatus(taskId,ExecuteStatusEnum.FAIL);
				updateGsStatus(sbbidLong,ExecuteStatusEnum.FAIL.getCode());
			}
		} else {
			logger.info("异步算税反馈数据下载失败");
			StringBuilder failedLog = new StringBuilder();
			failedLog.append(ResManager.loadKDString("已申报数据下载失败", "QxyHistoryService_1", "taxc-tsate-mservice", new Object[0]));
			// The API message follows a colon, or nothing when the result has no data.
			failedLog.append(":").append(result.getData() != null ? result.getData().getMessage() : "");
			DirectDeclareLogUtils.updateStatus(recordid,ExecuteStatusEnum.FAIL.getCode(), failedLog);
			TsateRequestInfoBusiness.updateStatus(taskId,ExecuteStatusEnum.FAIL);
			updateGsStatus(sbbidLong,ExecuteStatusEnum.FAIL.getCode());
			// Logging of the raw returned payload is guarded separately, so its failure cannot
			// undo the status updates above.
			try{
				if(result.getData() !=null && result.getData().getRepData() !=null){
					StringBuilder reqInfo = new StringBuilder(ResManager.loadKDString("企享云返回数据：", "QxyHistoryService_2", "taxc-tsate-mservice", new Object[0]));
					reqInfo.append("historydata").append(JSON.toJSONString(result.getData().getRepData()));
					DirectDeclareLogUtils.dealDetailLog(reqInfo,recordid);
				}
			}catch (Exception e){
				logger.error("保存异步算税反馈数据失败");
				logger.error(ExceptionUtil.toString(e));
			}
		}
	}

	/**
	 * 获取申报报文
	 */
	private static String getBw(JSONObject qxyQcData, String declareType, String nsrsbh) throws MessageException {
		// Builds a MessageSend with message type "lsxz", business type YBSSFK, the template type
		// as taxpayer type, and supplier QXY. MessageService uses it to render the JSON payload
		// into the XML declaration text that ybssFk parses.
		MessageSend send = new MessageSend();
		send.setMsgtype("lsxz");
		send.setBusinesstype(ExecuteTypeEnums.YBSSFK.getKey());
		send.setNsrType(declareType);
		send.setSupplier(SupplierEnum.QXY.getName());
		String historyData = MessageService.collectionHistoryData(send,qxyQcData, nsrsbh);
		return  historyData;
	}
	/**
	 * Loads the tiit_zhsd_sbb_list row by sbb id and sets sszt to the given status. On success it
	 * also sets datatype to "3". Any exception, including a missing row, is logged and not
	 * rethrown, so the caller's status flow continues.
	 */
	private static void updateGsStatus(Long sbbid,String status){
		try{
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(sbbid, "tiit_zhsd_sbb_list");
			obj.set("sszt",status);
			if(ExecuteStatusEnum.SUCCESS.getCode().equals(status)){
				obj.set("datatype", "3");
			}
			SaveServiceHelper.update(obj);
		}catch (Exception e){
			logger.error("数据不存在。",e);
		}
	}
}
