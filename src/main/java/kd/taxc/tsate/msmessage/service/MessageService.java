/*
 * Builds outbound message bodies by rendering a .vm template with a data map, and sends them
 * through an output adapter. Most public methods follow one path: build a template path from the
 * MessageSend's msgtype, businesstype, optional subBusinesstype and supplier; look up a collection
 * class name in MessageConstant; create it by reflection; call doBusiness to get the map; add
 * fixed keys such as today's date; then pass the map to VmTemplateUtils. send wraps collection
 * with adapter lookup and keeps a retry count and status on the same MessageSend object. The pay
 * and history variants fill the map differently, and the YZF history path regroups float rows
 * first.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.enums.TaxCategoryEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.collection.BaseCollection;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.constant.MessageConstant;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.out.BaseOutAdapter;
import kd.taxc.tsate.msmessage.util.VmTemplateUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class MessageService {

	/**
	 * Retry ceiling for send: once dealtimes reaches this value after a failed attempt, the status
	 * is set to "fail".
	 */
	private static final Integer DEAL_TIMES = 3;

	private static Log logger = LogFactory.getLog(MessageService.class);


	/**
	 * Returns the rendered template text. A MessageException is raised when no collection class is
	 * configured for the msgtype/businesstype pair, or when that class cannot be created. The
	 * template path comes from getTemplatePath, which returns null when no area record exists for
	 * the business id.
	 */
	public static String collection(MessageSend messageSend, String nsrsbh) throws MessageException {
		// 获取模版文件路径
		String template = getTemplatePath(messageSend, nsrsbh);
		// 获取采集处理类全限定路径
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(), messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(
					ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		// 获取数据
		BaseCollection collection = null;
		try {
			// newInstance needs an accessible no-argument constructor; the three reflection
			// failures are wrapped with the class name and the exception's simple name.
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(
					ResManager.loadKDString("采集处理类[%1$s]实例化失败。%s", "MessageService_4", "taxc-tsate-mservice",
							new Object[]{collClassName, e.getClass().getSimpleName()}), e);
		}
		// The map returned by doBusiness is changed in place, so a null result fails with
		// NullPointerException at the next put.
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//map中增加申报 日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// 返回生成模版消息
		return VmTemplateUtils.generateFromTemplate(template, map);
	}
	
	/**
	 * Same class lookup and date key as collection, but no template path is resolved and no area
	 * lookup is done; the caller gets the raw map.
	 */
	public static Map<Object, Object> collectionWithoutTemplate(MessageSend messageSend, String nsrsbh) throws MessageException {
		// 获取采集处理类全限定路径
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(), messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(
					ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		// 获取数据
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(
					ResManager.loadKDString("采集处理类[%1$s]实例化失败。%s", "MessageService_4", "taxc-tsate-mservice",
							new Object[]{collClassName, e.getClass().getSimpleName()}), e);
		}
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//map中增加申报 日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		return map;
	}

	/**
	 * Variant that also stores the registration number djxh in the map and logs the rendered
	 * content on one line.
	 */
	public static String collectionData(MessageSend messageSend, String djxh, String nsrsbh) throws MessageException {
		final String str = "vm报文日志：";
		// 获取模版文件路径
		String template = getTemplatePath(messageSend, nsrsbh);
		// 获取采集处理类全限定路径
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(), messageSend.getBusinesstype());
		// For MODEL3 versions the class chosen by msgtype/businesstype is replaced by the
		// model-specific lookup. The null check comes after this step, so a null from either
		// lookup gives the same "not configured" error.
		if (ModelVersionEnum.MODEL3.getVersion().equals(messageSend.getVersion())) {
			collClassName = MessageConstant.getCollectionForModel(messageSend);
		}
		if (collClassName == null) {
			throw new MessageException(
					ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		// 获取数据
		BaseCollection collection;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(
					ResManager.loadKDString("采集处理类[%1$s]实例化失败。%s", "MessageService_4", "taxc-tsate-mservice",
							new Object[]{collClassName, e.getClass().getSimpleName()}), e);
		}
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//map中拼接登记序号
		map.put("tcvat_nsrxx_1_djxh",djxh);
		//map中增加申报 日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// 返回生成模版消息
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		// The regex removes only CRLF pairs; a lone "\n" stays in the logged text.
		logger.info(str + "{}", content == null ? "" : content.replaceAll("\r\n", ""));
		return content;
	}


	/**
	 * Split variant: it uses getTemplatePathNew, so there is no area-specific folder, and it
	 * rewrites the "allData" keys through transMap before adding djxh and the date.
	 */
	public static String collectionDataBySplit(MessageSend messageSend, String djxh, String nsrsbh) throws MessageException {
		// 获取模版文件路径
		String template = getTemplatePathNew(messageSend, nsrsbh);
		// 获取采集处理类全限定路径
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(), messageSend.getBusinesstype());
		if (ModelVersionEnum.MODEL3.getVersion().equals(messageSend.getVersion())) {
			collClassName = MessageConstant.getCollectionForModel(messageSend);
		}
		if (collClassName == null) {
			throw new MessageException(
					ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		// 获取数据
		BaseCollection collection;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(
					ResManager.loadKDString("采集处理类[%1$s]实例化失败。%s", "MessageService_4", "taxc-tsate-mservice",
							new Object[]{collClassName, e.getClass().getSimpleName()}), e);
		}
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//allData中带"#"的键替换为"_"
		Map<Object, Object> newMap = transMap(map);
		logger.info("报文取数插件：{}",collClassName);
		// Reading "declareData" as a Map fails with ClassCastException if the plugin stores
		// another type there; "zhsdsbb_kj_1_1" is logged only for inspection.
		if (newMap != null && newMap.get("declareData") != null){
			Object zhsdsbb = ((java.util.Map)newMap.get("declareData")).get("zhsdsbb_kj_1_1");
			logger.info("报文取数插件个税动态行返回值：{}",zhsdsbb == null ? "null": JsonUtil.toJson(zhsdsbb));
		}
		logger.info("报文取数插件返回值：{}",newMap == null ? "null" : JsonUtil.toJson(newMap));
		//newMap中拼接登记序号
		newMap.put("tcvat_nsrxx_1_djxh",djxh);
		//newMap中增加申报 日期
		newMap.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// 返回生成模版消息
		String content = VmTemplateUtils.generateFromTemplate(template, newMap);
		logger.info("vm报文日志：" + content);
		return content;
	}

	/**
	 * Rewrites declareData.allData in place and returns the same map instance. A null or empty
	 * input gives a new empty map, so the caller then adds djxh and the date to that fresh map. A
	 * non-empty map without "declareData" or "allData" fails with NullPointerException. Example:
	 * allData {"a#1":5, "b":7} becomes {"a_1":5}.
	 */
	private static Map<Object, Object> transMap(Map<Object, Object> map) {
		if(map == null || map.isEmpty()){
			return new HashMap<>(0);
		}
		java.util.Map<Object, Object> declareData = (java.util.Map<Object, Object>)map.get("declareData");
		Map<Object, Object> dataMap = (java.util.Map<Object, Object>)declareData.get("allData");
		Map<Object, Object> newMap  = new HashMap<>(dataMap.size());
		for (Map.Entry<Object, Object> entry : dataMap.entrySet()) {
			String mapKey = entry.getKey().toString();
			// Keys without '#' are dropped from the new allData, not copied over unchanged.
			if(!mapKey.contains("#")){
                continue;
            }
			// Every '#' is replaced, so "x#y#z" becomes "x_y_z".
			String newKey = mapKey.replace("#","_");
			newMap.put(newKey,entry.getValue());
		}
		declareData.put("allData",newMap);
		map.put("declareData",declareData);
		return map;
	}

	/**
	 * Overload that merges extra caller values. There is no MODEL3 branch here, and otherMap is
	 * applied last, so an entry keyed "tcvat_nsrxx_1_djxh" or "tcvat_nsrxx_1_sbcreatetime"
	 * overrides the values set just above.
	 */
	public static String collectionData(MessageSend messageSend, Map<String, String> otherMap, String djxh, String nsrsbh) throws MessageException {
		// 获取模版文件路径
		String template = getTemplatePath(messageSend, nsrsbh);
		// 获取采集处理类全限定路径
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(), messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(
					ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		// 获取数据
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(
					ResManager.loadKDString("采集处理类[%1$s]实例化失败。%s", "MessageService_4", "taxc-tsate-mservice",
							new Object[]{collClassName, e.getClass().getSimpleName()}), e);
		}
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//map中拼接登记序号
		map.put("tcvat_nsrxx_1_djxh",djxh);
		//map中增加申报 日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		//把otherMap中的数据写入map
		map.putAll(otherMap);
		// 返回生成模版消息
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		return content;
	}

	/**
	 * Performs one send attempt. errormsg is preset to "success", so the adapter marks a failure
	 * by setting any other text. dealtimes starts at 0 when null and is incremented before the
	 * adapter runs. Example: a null count becomes 1, and if the adapter fails the status is left
	 * unchanged for a retry; on the third failed call the count is 3 and the status becomes
	 * "fail".
	 */
	public static void send(MessageSend send, String nsrsbh) throws MessageException {
		send.setErrormsg("success");
		int dealTimes = send.getDealtimes() == null ? 0 : send.getDealtimes();
		send.setDealtimes(dealTimes + 1);
		// The body is rendered before the adapter is created, so template or collection errors
		// surface before any send.
		send.setReqcontent(collection(send, nsrsbh));
		// The adapter class is chosen by nodetype and msgtype, not by businesstype.
		String outAdapterName = MessageConstant.getOutAdapter(send.getNodetype(), send.getMsgtype());
		BaseOutAdapter outAdapter = null;
		try {
			outAdapter = (BaseOutAdapter) Class.forName(outAdapterName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(
					ResManager.loadKDString("发送处理类[%1$s]实例化失败。%2$s", "MessageService_3", "taxc-tsate-mservice",
							new Object[]{outAdapterName, e.getClass().getSimpleName()}), e);
		}
		if (outAdapter != null) {
			outAdapter.send(send);
		}
		// Status is read back from errormsg after the adapter returns, so adapter-side changes to
		// errormsg decide the outcome.
		if ("success".equals(send.getErrormsg())) {
			send.setStatus("success");
		} else {
			if (send.getDealtimes().intValue() >= DEAL_TIMES.intValue()) {
				send.setStatus("fail");
			}
		}
	}

	/**
	 * No collection class is used: the template sees only "sblsh" (the request id) and "amount"
	 * (ybtse).
	 */
	public static String collectionPayData(MessageSend messageSend, String requestId, String nsrsbh, BigDecimal ybtse)
			throws MessageException {
		// 获取模版文件路径
		String template = getTemplatePath(messageSend, nsrsbh);

		Map<Object, Object> map = new HashMap<>();
		map.put("sblsh", requestId);
		map.put("amount", ybtse);
		// 返回生成模版消息
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		return content;
	}
	
	/**
	 * History variant. The class lookup also uses the supplier, and the class must be a
	 * BaseHistoryCollection. doBusiness works on the caller's map, which is then rendered
	 * directly. The template path has no subBusinesstype part.
	 */
	public static String collectionHistoryData(MessageSend messageSend, Map<String, Object> map,
			String nsrsbh) throws MessageException {
		//获取模版文件路径
    	String template = getTemplatePathForHistory(messageSend, nsrsbh);
    	//获取采集处理类全限定路径
    	String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(), messageSend.getBusinesstype(), messageSend.getSupplier());
    	if(collClassName == null) {
    		throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
    	}
    	//获取数据
		BaseHistoryCollection collection;
		try {
			collection = (BaseHistoryCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[%1$s]实例化失败。%2$s", "MessageService_2", "taxc-tsate-mservice", new Object[]{collClassName, e.getClass().getSimpleName()}),e);
		}
		collection.doBusiness(map);
        //YZF供应商的数据格式调整
		if (SupplierEnum.YZF.getName().equals(messageSend.getSupplier())) {
			yzfDataGroupByIndex(messageSend.getTaxtype(),map);
		}
    	//返回生成模版消息
    	String content = VmTemplateUtils.generateFromTemplate(template, map);
    	return content;
	}


	/**
	 *  获取浮动行数据按照index进行分组
	 */
	private static void yzfDataGroupByIndex(String taxtype, Map<String, Object> respData) {
		// Each entry's value is turned into text and parsed as a JSON object. Its "floatData" rows
		// are grouped by their "index" field. Example: rows with index 1, 2, 1 give
		// {1:[row0,row2], 2:[row1]}. The grouping is stored under "floatData" plus the lowercased
		// tax-category name for taxtype, and the parsed object replaces the original value.
		if (MapUtils.isEmpty(respData)) {
			return;
		}
		for (Map.Entry<String, Object> entry : respData.entrySet()) {
			String sheetCode = entry.getKey();
			// String.valueOf accepts any value type, so the value's text form must be a JSON
			// object for parseObject to succeed.
			String sheetCodeDataStr = String.valueOf(respData.get(sheetCode));
			if (StringUtils.isBlank(sheetCodeDataStr)) {
				continue;
			}
			JSONObject sheetCodeData = JSON.parseObject(sheetCodeDataStr);
			Map<Integer, List<JSONObject>> groupedMap = new HashMap<>();
			if (sheetCodeData.containsKey("floatData")) {
				JSONArray floatDatas = sheetCodeData.getJSONArray("floatData");
				for (int i = 0; i < floatDatas.size(); i++) {
					JSONObject item = floatDatas.getJSONObject(i);
					Integer index = item.getInteger("index");
					// Rows without "index" are grouped under a null key, which HashMap allows.
					groupedMap.computeIfAbsent(index, k -> new ArrayList<>()).add(item);
				}
			}
			// The "ZB" sheet also gets the grouping under the plain key "floatDataZB", in addition
			// to the tax-specific key.
			if ("ZB".equals(sheetCode)) {
				sheetCodeData.put("floatDataZB", groupedMap);
				sheetCodeData.put("floatDataZB" + TaxCategoryEnum.getEnumNameByShortNumber(taxtype).toLowerCase(), groupedMap);
			} else {
				sheetCodeData.put("floatData" + TaxCategoryEnum.getEnumNameByShortNumber(taxtype).toLowerCase(), groupedMap);
			}
			respData.put(sheetCode, sheetCodeData);
		}
	}

	/**
	 * Joins the path parts with "/" and "-". Example: msgtype "A", businesstype "B",
	 * subBusinesstype "C" give "A/B-C", so the path is "message/<supplier>/A/B-C.vm"; with an
	 * empty msgtype it is "B-C". The nsrsbh parameter is not read.
	 */
	private static String getTemplatePath(MessageSend messageSend, String nsrsbh) {
		// 模版文件路径
		// 获取接口短码或税种
		String template = "";
		if (!isEmpty(messageSend.getMsgtype())) {
			template = template + messageSend.getMsgtype();
		}
		if (!isEmpty(messageSend.getBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "/";
			}
			template = template + messageSend.getBusinesstype();
		}
		if (!isEmpty(messageSend.getSubBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "-";
			}
			template = template + messageSend.getSubBusinesstype();
		}
		// businessid must parse as a Long, otherwise NumberFormatException is thrown. With no area
		// record the method returns null before any path is built.
		DynamicObject areaObj = TsateChannelBusiness.getAreaInfo(Long.valueOf(messageSend.getBusinessid()));
		if (areaObj == null) {
			return null;
		}
		String templatePath = "message/" + messageSend.getSupplier() + "/" + template + ".vm";
		// For special areas the template is first sought in a subfolder named by the area's "xzqh"
		// value.
		if(areaObj.getBoolean("isspecial")) {
			templatePath = "message/" + messageSend.getSupplier() + "/" + areaObj.getString("xzqh") + "/" + template + ".vm";
			// 地区模板不存在时回退到通用模板
			try (InputStream inStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(FilenameUtils.normalize(templatePath))) {
				// The check loads the resource through the context class loader; when it is
				// absent, the common supplier-level template is used instead.
				if (inStream == null) {
					templatePath = "message/" + messageSend.getSupplier() + "/" + template + ".vm";
				}
			} catch (Exception e) {
				// Any failure while opening or closing the stream is rethrown as KDBizException
				// with the message text appended.
				throw new KDBizException("getTemplatePath getFile fail" + e.getMessage());
			}
		}
		return templatePath;
	}

	/**
	 * Same joining rules as getTemplatePath, but with no area lookup, so the result is never null
	 * and no regional folder is used; the path is logged.
	 */
	private static String getTemplatePathNew(MessageSend messageSend, String nsrsbh) {
		// 模版文件路径
		// 获取接口短码或税种
		String template = "";
		if (!isEmpty(messageSend.getMsgtype())) {
			template = template + messageSend.getMsgtype();
		}
		if (!isEmpty(messageSend.getBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "/";
			}
			template = template + messageSend.getBusinesstype();
		}
		if (!isEmpty(messageSend.getSubBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "-";
			}
			template = template + messageSend.getSubBusinesstype();
		}
		String templatePath = "message/" + messageSend.getSupplier() + "/" + template + ".vm";
		logger.info("获取vm模板方法返回：{}",templatePath);
		return templatePath;
	}
	
	/**
	 * Joins only msgtype and businesstype, e.g. "A/B" gives "message/<supplier>/A/B.vm", with no
	 * area lookup.
	 */
	private static String getTemplatePathForHistory(MessageSend messageSend, String nsrsbh) {
		// 模版文件路径
		// 获取接口短码或税种
  		String template = "";
  		if(!isEmpty(messageSend.getMsgtype())) {
  			template = template + messageSend.getMsgtype();
  		}
  		if(!isEmpty(messageSend.getBusinesstype())) {
  			if(!isEmpty(template)) {
  				template = template + "/";
  			}
  			template = template + messageSend.getBusinesstype();
  		}  		
  		String templatePath = "message/" + messageSend.getSupplier() + "/" + template + ".vm";
		return templatePath;
	}

	/**
	 * Null and whitespace-only strings both count as empty, so a part such as "  " is left out of
	 * template paths.
	 */
	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		} else
			return "".equals(str.trim());
	}
}
