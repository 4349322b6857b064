/*
 * Saves history-declaration data downloaded from a tax channel. genAndSaveHistoryDataByResp logs
 * the raw response. For a YZF response whose code is "0", it keys each result entry by its
 * sheetCode in a context map. genAndSaveHistoryOrQcData then runs the per-type addition handlers
 * on that map and has MessageService render it as XML. It flattens the parsed Root into "#"-joined
 * keys, merges in taxpayer-info (tcvat_nsrxx) entries and passes everything to the
 * TaxBureauDeclareService saveData business service. The declare record gets status "2" after a
 * successful save and "3" after a rejected save or any exception; post handlers run only after
 * success.
 */
package kd.taxc.tsate.msmessage.service.lsxz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections4.MapUtils;

public class HistoryDataDownLoadHelper {
	private static Log logger = LogFactory.getLog(HistoryDataDownLoadHelper.class);
	/**
	 * Key of the payable-or-refundable amount; it is moved out of the flattened data and sent in
	 * extendParams instead.
	 */
	private static final String BQYBTSE = "bqybtse";

	/**
	 * A failure while logging the response is only logged, so the save still runs. Any other
	 * supplier or code leaves the context map empty, but the save is still attempted. sbrq stays
	 * null here, so no sbrq extend parameter is sent from this path.
	 */
	public static void genAndSaveHistoryDataByResp(String apiResp, SupplierEnum supplier, SBMessageBaseVo vo) {
		try {
			DirectDeclareLogUtils.dealDetailLog(new StringBuilder("apiResp :").append(apiResp),vo.getId());
		} catch (Exception e) {
			logger.info("save apiResp error ={}", ExceptionUtil.toString(e));
		}
		JSONObject resp = JSON.parseObject(apiResp);
		Map<String, Object> contextMap = new HashMap<>(16);
		Date sbrq = null;
		if (SupplierEnum.YZF == supplier && "0".equals(resp.get("code"))) {
			JSONArray result = resp.getJSONArray("result");
			for (Object o:result) {
				JSONObject formData = (JSONObject) o;
				contextMap.put(formData.getString("sheetCode"),o);
			}
			// The rename comes before the call, so the save, the taxpayer-info filter and both
			// handler lookups all use "ccxws".
			if ("fcscztdsys".equals(vo.getType())){
				vo.setType("ccxws");
			}
		}
		genAndSaveHistoryOrQcData(vo.getType(), supplier, contextMap, Long.valueOf(vo.getOrg()), vo.getNsrsbh(), vo.getSkssqq(), vo.getSkssqz(), sbrq, "history", vo.getId(), vo.getParams());
	}

	/**
	 * msgtype "history" sends declaredatatype "1" and any other value sends "0". contextMap is
	 * changed in place by the addition handlers before it is rendered. Every exception inside the
	 * try marks recordId as failed instead of propagating.
	 */
	public static void genAndSaveHistoryOrQcData(String type, SupplierEnum supplierEnum, Map<String, Object> contextMap, Long orgId, String nsrsbh, Date skssqq, Date skssqz, Date sbrq, String msgtype, Long recordId, Map<String, Object> messageBaseParams) {
		MessageSend send = new MessageSend();
		send.setMsgtype(msgtype);
		send.setBusinesstype(type);
		send.setSupplier(supplierEnum == null ? "" : supplierEnum.getName());
		send.setTaxtype(MapUtils.isEmpty(messageBaseParams) ? null : String.valueOf(messageBaseParams.get("taxtype")));
		try {
			HistoryDataAdditionFactory.get(type).forEach(i -> i.handle(orgId, skssqq, skssqz, type, contextMap));
			String historyData = MessageService.collectionHistoryData(send, contextMap, "");
			try {
				TsateDeclareRecordBusiness.appendDetailLog(recordId,new StringBuilder("historyData :").append(historyData).toString());
			} catch (Exception e) {
				logger.info("save historyData error ={}", ExceptionUtil.toString(e));
			}
			// If the XML has no Root element, sbbDataMap is null and the containsKey call below
			// throws. The catch then marks the record with status "3".
			Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
			Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");
			Map<String, Object> paramMap = new HashMap<>(16);
			Map<String, Object> extendParam = new HashMap<>(16);
			if (sbbDataMap.containsKey(BQYBTSE)) {
				Object remove = sbbDataMap.remove(BQYBTSE);
				// An empty value is sent as "0.00". For example, bqybtse "" becomes "0.00", while
				// "12.50" passes through unchanged.
				String bqybtseStr = EmptyCheckUtils.isEmpty(remove) ? "0.00" : remove.toString();
				extendParam.put(BQYBTSE, bqybtseStr);
			}
			if ("qysdsjb".equals(type) && supplierEnum == SupplierEnum.YZF) {
				//取主表第一行的fsjybsdse作为本期应补退税额
				List<Map<String, String>> list = (List<Map<String, String>>) sbbDataMap.get("tccit_qysds_zb");
				// This overwrites any bqybtse taken above. A missing or empty main-table list
				// keeps the earlier value.
				if (list != null && list.size() > 0) {
					Map<String, String> map = list.get(0);
					String fsjybsdse = map.get("fsjybsdse");
                    extendParam.put(BQYBTSE,fsjybsdse);
				}
			}
			if (sbrq != null) {
				extendParam.put("sbrq", sbrq);
			}
			paramMap.put("extendParams", extendParam);

			// The nested sheet data becomes one flat map keyed with "#" separators. The
			// taxpayer-info entries merged below use keys of the same form, such as the attachment
			// key removed further down.
			Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");
			//获取主体
			QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(skssqq))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(skssqz))));
			QFilter typeFilter = new QFilter("type", "=", type);
			QFilter orgFilter = new QFilter("org", "=", orgId);
			Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[]{dateFilter, typeFilter, orgFilter});
			// With no stored taxpayer-info row for this org, type and period, a new one is built
			// under a freshly generated id. putAll lets these entries replace any same-named
			// flattened entries.
			if (nsrxxMap == null || nsrxxMap.size() == 0) {
				nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), type, orgId.toString(), DateUtils.format(skssqq, "yyyy-MM-dd"), DateUtils.format(skssqz, "yyyy-MM-dd"), true, new HashMap<>(), null);
			}
			objectMap.putAll(nsrxxMap);
			TemplateUtils.dealData("#", objectMap);


			paramMap.put("orgId", orgId.toString());
			paramMap.put("nsrsbh", nsrsbh);
			paramMap.put("templateType", type);
			paramMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
			paramMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
			Map<String, String> businessMap = new HashMap<>(8);
			if ("history".equals(msgtype)) {
				businessMap.put("declaredatatype", "1");
			} else {
				businessMap.put("declaredatatype", "0");
			}
			paramMap.put("businessMap", businessMap);
			paramMap.put("messageBaseParams", messageBaseParams);
			objectMap.remove("tcvat_nsrxx#1#attachment");
			logger.info("request param={}", SerializationUtils.toJsonString(paramMap));
			String resonse = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TaxBureauDeclareService", "saveData", new Object[]{SerializationUtils.toJsonString(paramMap), objectMap});
			// An empty response leaves the record status unchanged.
			if (EmptyCheckUtils.isNotEmpty(resonse)) {
				RequestResult result = SerializationUtils.fromJsonString(resonse, RequestResult.class);
				if (result.getSuccess()) {
					DirectDeclareLogUtils.updateStatus(recordId, "2",new StringBuilder());
					HistoryDeclarationHandlerFactory.get(type).forEach(hanlder -> hanlder.post(paramMap, objectMap));
				} else {
					DirectDeclareLogUtils.updateStatus(recordId, "3",new StringBuilder(ResManager.loadKDString("下载历史数据保存失败", "KdMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0])));
				}
			}
		} catch (Exception e) {
			logger.info("save save historyData error ={}", ExceptionUtil.toString(e));
			DirectDeclareLogUtils.updateStatus(recordId, "3",new StringBuilder(ResManager.loadKDString("数据保存处理异常：", "YzfDirectDeclareService_26", "taxc-tsate-mservice", new Object[0])).append(e.getMessage()));
		}
	}
}
