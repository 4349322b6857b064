/*
 * Reads and writes the tax-bureau login configuration and the status records that track data
 * fetching, requests and feedback for a taxpayer. Nearly every method first resolves the nsrsbh to
 * an org through bastax_taxorg (matched on unifiedsocialcode), then filters the
 * tsate_declare_config, tsate_declare_config_per, tsate_sign_info or tsate_declare_status_info
 * entities by that org. Where several rows match, the methods order by modifytime or createtime
 * descending and use only the first row. The sign-info methods work as a cycle: isObtainQcData
 * creates a placeholder with qcstatus "0", updateSignInfo later changes the status, and dealFkxx
 * stores or deletes feedback by sbbid.
 */
package kd.taxc.tsate.msmessage.config;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.event.FKXXChangedEventBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

public class ConnectConfigService {
	
	/**
	 * Shared logger; it records the field lists used for the config queries and the tgzh value
	 * that was found.
	 */
	private static Log logger = LogFactory.getLog(ConnectConfigService.class);
	
	/**
	 * 配置表
	 */
	private static final String CONFIG_MAIN_ENTITY = "tsate_declare_config";
	/**
	 * Separate configuration entity used only by the individual income tax lookup, with its own
	 * account and password fields.
	 */
	private static final String CONFIG_MAIN_ENTITY_PER = "tsate_declare_config_per";
	
	/**
	 * 查询用户名和密码信息
	 * @param vo
	 * @return
	 */
	@Deprecated
	public static IdentityData queryIdentityData(SBMessageBaseVo vo) {
		// Passing a null area code means the lookup resolves to area id 0, so only configs with an
		// empty taxofficelocation can match.
		return queryIdentityDataByNsrsbhAndXzqhCode(vo.getNsrsbh(), null);
	}

	public static IdentityData queryIdentityDataByNsrsbh(String nsrsbh){
		return queryIdentityDataByNsrsbhAndXzquId(nsrsbh, null);
	}
	
	public static IdentityData queryIdentityDataByIndividualIncomeTax(SBMessageBaseVo vo) {
		return queryIdentityDataByIndividualIncomeTax(vo.getNsrsbh());
	}

	/**
	 * Takes the most recently modified enabled row of the individual-tax config for the org. There
	 * is no area filter, and only the real-name account, passwords, login type and id are copied.
	 * Returns null when no enabled row exists.
	 */
	private static IdentityData queryIdentityDataByIndividualIncomeTax(String nsrsbh) {
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org,taxpayer", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
	    String configField = MetadataUtil.getAllFieldString(CONFIG_MAIN_ENTITY_PER);
	    logger.info("税局登录配置查询字段：" + configField);
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org")).and(new QFilter("enable", QCP.equals, "1"));
		DynamicObject[] configData = BusinessDataServiceHelper.load(CONFIG_MAIN_ENTITY_PER, configField,
				new QFilter[] { qFilter }, "modifytime desc");
		if(null != configData && configData.length > 0){
			IdentityData data = new IdentityData();
			data.setNsrmc(orgObj.getString("taxpayer"));
			data.setNsrsbh(nsrsbh);
			data.setTaxmanName(configData[0].getString("realnameaccount"));
			data.setTaxmanPwd(configData[0].getString("realnamepassword"));
			data.setCapassword(configData[0].getString("declarepassword"));
			data.setLoginType(configData[0].getString("logintype"));
			data.setId(configData[0].getLong("id"));
			return data;
		}
		return null;
	}
	
	/**
	 * 查询用户名和密码信息
	 * @param nsrsbh
	 * @param xzqhCode
	 * @return
	 */
	public static IdentityData queryIdentityDataByNsrsbhAndXzqhCode(String nsrsbh, String xzqhCode) {
		// 0 stands for "no area": an empty code, or a code that getAreaInfo does not find, leaves
		// it at 0.
		Long xzqhId = 0L;
		if(StringUtils.isNotEmpty(xzqhCode)) {
			DynamicObject dyn = TsateCompanyInfoBusiness.getAreaInfo(xzqhCode);
			if(dyn != null) {
				xzqhId = dyn.getLong("id");
			}
		}
		return queryIdentityDataByNsrsbhAndXzquId(nsrsbh,xzqhId);
	}
	
	/**
	 * A null or 0 xzqhId selects configs whose taxofficelocation is null or 0. Any other value
	 * needs an exact match. Among enabled matches the latest by modifytime wins, and the result is
	 * null when none match.
	 */
	public static IdentityData queryIdentityDataByNsrsbhAndXzquId(String nsrsbh, Long xzqhId) {
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org,taxpayer", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
	    String configField = MetadataUtil.getAllFieldString(CONFIG_MAIN_ENTITY);
	    logger.info("税局登录配置查询字段：" + configField);
	    
	    // Makes sure the tgzhconfig reference and its tgzh sub-field are loaded, even when the
	    // metadata field list does not include them.
	    if (StringUtil.isBlank(configField) || !configField.contains("tgzhconfig")) {
	    		configField = configField + ",tgzhconfig,tgzhconfig.tgzh";
	    }
	    
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org")).and(new QFilter("enable", QCP.equals, "1"));
		if (xzqhId == null || 0 == xzqhId) {
			QFilter xzqfQ = new QFilter("taxofficelocation", "is null", null);
			xzqfQ.or(new QFilter("taxofficelocation", QCP.equals, 0L));
			qFilter.and(xzqfQ);
		}
		else {
			qFilter.and("taxofficelocation", QCP.equals, xzqhId);
		}
	    
	    logger.info("纠正后税局登录配置查询字段：" + configField);
	    
	    // Builds an empty object only to log which of the three property names the config entity
	    // type exposes; the query below does not depend on it.
	    DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(CONFIG_MAIN_ENTITY));
	    if (o.containsProperty("tgzhconfig")) {
	    		logger.info("包含tgzh字段");
	    } else {
	    		logger.info("无tgzh字段");
	    }
	    
	    if (o.containsProperty("tgzhconfig.tgzh")) {
	    		logger.info("包含tgzh.tgzh字段");
	    } else {
	    		logger.info("无tgzh.tgzh字段");
	    }
	    
	    if (o.containsProperty("tgzhconfig_tgzh")) {
	    		logger.info("包含tgzh_tgzh字段");
	    } else {
	    		logger.info("无tgzh_tgzh字段");
	    }
	    
		DynamicObject[] configData = BusinessDataServiceHelper.load(CONFIG_MAIN_ENTITY, configField,
				new QFilter[] { qFilter }, "modifytime desc");
		if(null != configData && configData.length > 0){
			IdentityData data = new IdentityData();
			data.setUsername(configData[0].getString("taxusername"));
			data.setPassword(configData[0].getString("taxpassword"));
			data.setNsrmc(orgObj.getString("taxpayer"));
			data.setNsrsbh(nsrsbh);
			data.setTaxmanName(configData[0].getString("taxmanname"));
			data.setTaxmanPwd(configData[0].getString("taxmanpassword"));
			data.setCapassword(configData[0].getString("capassword"));
			
			// 通过config的Id去t_tsate_tgzhpz表查找托管账号
			String telephoneNum = configData[0].getString("telephone");
			// The subquery takes the tgzh reference stored on this config row and looks up the
			// account value in t_tsate_tgzhpz; only the first row returned is used, read under the
			// upper-case column key.
			List<Map<String, Object>> tgzhList = DBUtils.query("select ftgzh from t_tsate_tgzhpz where fid in (SELECT ftgzh FROM t_tsate_declare_config where fid  = ?);", new Object[] { Long.valueOf(configData[0].getLong("id")) });
			String tgzh = "";
			if (!CollectionUtils.isEmpty(tgzhList)){
				tgzh = String.valueOf(tgzhList.get(0).get("FTGZH"));
			}
			
			logger.info("获取到的托管账号：" + tgzh);
			
			// Strips the country prefix, for example "+86-123" becomes "123"; values without that
			// prefix are kept as they are.
			if (StringUtil.isNotBlank(tgzh) && tgzh.startsWith("+86-")) {
				tgzh = tgzh.replace("+86-", "");
			}
			data.setTgzh(tgzh);
			if (EmptyCheckUtils.isNotEmpty(telephoneNum)) {
				// Keeps the second dash-separated piece, for example "0571-1234" gives "1234" and
				// "a-b-c" gives "b"; a number without a dash is left unchanged.
				String[] telephoneNums = telephoneNum.split("-");
				if (telephoneNums.length > 1)
					telephoneNum = telephoneNum.split("-")[1];
			}
			data.setTelephoneNum(telephoneNum);
			data.setJghm(configData[0].getString("jghm"));
			data.setLoginType(configData[0].getString("logintype"));
			data.setJgport(configData[0].getString("jgport"));
			data.setValidatestatus(configData[0].getString("validatestatus"));
			data.setId(configData[0].getLong("id"));
			data.setDlsf(configData[0].getString("dlsf"));
			data.setTaxmanSfz(configData[0].getString("taxmansfz"));
			return data;
		}
		return null;
	}

	/**
	 * 是否已经获取抄报数据
	 */
	public static boolean isExistQcRecord(SBMessageBaseVo vo){
		// Overload that ignores the record id and matches on org, type and period only.
		return isExistQcRecord(vo, false);
	}
	
	/**
	 * 是否已经获取抄报数据
	 */
	public static boolean isExistQcRecord(SBMessageBaseVo vo, boolean checkRecord){
		// True when any sign-info row exists for the org and type whose skssqq–skssqz period lies
		// inside the vo's period; qcstatus is loaded but not examined.
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org"));
		QFilter typeFilter = new QFilter("type", QCP.equals, vo.getType());
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, vo.getSkssqq())
				.and(new QFilter("skssqz", QCP.less_equals, vo.getSkssqz()));
		
		if(checkRecord) {
			// With checkRecord the row must also carry the vo id, compared as a string.
			qFilter.and("recordid", QCP.equals, vo.getId() + "");
		}
		
		DynamicObject[] signInfoData = BusinessDataServiceHelper.load("tsate_sign_info", "qcstatus",
				new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter) });
		if(null != signInfoData && signInfoData.length > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 是否已经获取抄报数据--是否启动数据
	 */
	public static boolean isObtainQcData(SBMessageBaseVo vo){
		// Overload that does not check the record id.
		return isObtainQcData(vo, false);
	}
	
	/**
	 * 是否已经获取抄报数据--是否启动数据
	 */
	public static boolean isObtainQcData(SBMessageBaseVo vo, boolean checkRecord){
		// Also matches on sbbid. Returns true only if the first matching row has qcstatus "1". If
		// nothing matches, it saves a new row with qcstatus "0" and returns false. Later calls for
		// the same key then return false until updateSignInfo sets the status to "1".
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org"));
		qFilter.and("sbbid", QCP.equals, vo.getBusinessId());
		QFilter typeFilter = new QFilter("type", QCP.equals, vo.getType());
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, vo.getSkssqq())
				.and(new QFilter("skssqz", QCP.less_equals, vo.getSkssqz()));
		
		if(checkRecord) {
			qFilter.and("recordid", QCP.equals, vo.getId() + "");
		}
		
		DynamicObject[] signInfoData = BusinessDataServiceHelper.load("tsate_sign_info", "qcstatus",
				new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter) });
		if(null != signInfoData && signInfoData.length > 0){
			return org.apache.commons.lang.StringUtils.equals(signInfoData[0].getString("qcstatus"), "1");
		}else {
			DynamicObject signInfo = BusinessDataServiceHelper.newDynamicObject("tsate_sign_info");
			signInfo.set("org", orgObj.getLong("org"));
			signInfo.set("skssqq", vo.getSkssqq());
			signInfo.set("createtime", new Date());
			signInfo.set("creator", RequestContext.get().getUserId());
			signInfo.set("qcstatus", "0");
			signInfo.set("skssqz", vo.getSkssqz());
			signInfo.set("type", vo.getType());
			signInfo.set("sbbid", vo.getBusinessId());
			signInfo.set("billstatus", "C");
			// recordid is stored as a string so the string comparison made when checkRecord is
			// true can find this row.
			signInfo.set("recordid", "" + vo.getId());
			SaveServiceHelper.save(new DynamicObject[] { signInfo });
		}
		return false;
	}
	
	/**
	 * 查询requestid
	 * @param nsrsbh
	 * @param nsrType
	 * @param skssqq
	 * @param skssqz
	 * @param status 空：全部
	 * @return
	 */
	public static DynamicObject getRequestId(String nsrsbh,String nsrType,Date skssqq, Date skssqz, String status){
		// Overload fixed to the DECLARE request type.
		return getRequestId(nsrsbh, nsrType, skssqq, skssqz, status, RequestTypeEnum.DECLARE);
	}
	
	/**
	 * 查询requestid
	 * @param nsrsbh
	 * @param nsrType
	 * @param skssqq
	 * @param skssqz
	 * @param status 空：全部
	 * @param requestType
	 * @return
	 */
	public static DynamicObject getRequestId(String nsrsbh,String nsrType,Date skssqq, Date skssqz, String status, RequestTypeEnum requestType){
		// Returns the newest status-info row by createtime for the org, type, request type and a
		// period inside skssqq–skssqz. An empty status accepts any executestatus. Returns null
		// when no row matches.
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org"));
		QFilter typeFilter = new QFilter("type", QCP.equals, nsrType);
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, skssqq).and(new QFilter("skssqz", QCP.less_equals, skssqz));

		if(EmptyCheckUtils.isNotEmpty(status)) {
			skssqqzFilter = skssqqzFilter.and(new QFilter("executestatus", QCP.equals, status));
		}
		if(requestType == null) {
			//默认查询申报
			requestType = RequestTypeEnum.DECLARE;
		}
		QFilter requestTypeFilter = new QFilter("requesttype", QCP.equals, requestType.getCode());
		DynamicObject[] requestData = BusinessDataServiceHelper.load("tsate_declare_status_info",
				MetadataUtil.getAllFieldString("tsate_declare_status_info"), new QFilter[] { qFilter.and(typeFilter).
						and(skssqqzFilter).and(requestTypeFilter) }, "createtime desc" );
		if(null != requestData && requestData.length > 0){
			return requestData[0];
		}
		return null;
	}
	
	
	/**
	 * 生成或更新requestid记录
	 * @param requestId
	 * @param vo
	 * @param requestType
	 * @return
	 */
	public static DynamicObject buildRequestId(String requestId,SBMessageBaseVo vo, RequestTypeEnum requestType){
		// Reuses the newest row of this request type whose executestatus is "1", or creates a new
		// one. Either way it marks the row "1", stamps time and user, stores the requestId, and
		// returns the saved object. It returns null when the org is unknown or the save does not
		// return a DynamicObject.
		if(requestType == null) {
			requestType = RequestTypeEnum.VERIFICATION;
		}
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		if (orgObj != null) {
			// The type has already defaulted to VERIFICATION above, so this lookup and any new row
			// use the same request type.
			DynamicObject requestInfo = getRequestIdByRequestType(vo.getNsrsbh(),
						"1", requestType);
			if (requestInfo == null) {
				requestInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
				requestInfo.set("org", orgObj.getLong("org"));
				requestInfo.set("billstatus", "C");
				requestInfo.set("requesttype", requestType.getCode());
			}
			requestInfo.set("executestatus", "1");
			requestInfo.set("createtime", new Date());
			requestInfo.set("creator", RequestContext.get().getUserId());
			requestInfo.set("requestid", requestId);
			Object[] result = SaveServiceHelper.save(new DynamicObject[] { requestInfo });
			if(result.length > 0) {
				Object obj = result[0];
				if(obj instanceof DynamicObject) {
					DynamicObject dynObj = (DynamicObject)obj;
					return dynObj;
				}
			}
		}
		return null;
	}
	
	/**
	 * 查询requestid
	 * @param nsrsbh
	 * @param status
	 * @param requestType
	 * @return
	 */
	public static DynamicObject getRequestIdByRequestType(String nsrsbh, String status, RequestTypeEnum requestType){
		// Newest row by createtime with exactly the given executestatus; a null request type
		// defaults to VERIFICATION, unlike getRequestId, which defaults to DECLARE.
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org")).and("executestatus", QCP.equals, status);
		if(requestType == null) {
			requestType = RequestTypeEnum.VERIFICATION;
		}
		QFilter requestTypeFilter = new QFilter("requesttype", QCP.equals, requestType.getCode());
		DynamicObject[] requestData = BusinessDataServiceHelper.load("tsate_declare_status_info",
				MetadataUtil.getAllFieldString("tsate_declare_status_info"), new QFilter[] { qFilter.and(requestTypeFilter) }, "createtime desc" );
		if(null != requestData && requestData.length > 0){
			return requestData[0];
		}
		return null;
	}
	
	/**
	 * 处理服务商的反馈信息
	 * @param info
	 * @param sbbId
	 * @param isSuccess
	 */
	public static void dealFkxx(Object info,String sbbId, boolean isSuccess){
		// On failure every sign-info row with this sbbid is removed. On success only the first
		// loaded row gets the new feedback, and the change event is sent only after that row is
		// saved.
		if(!isSuccess){
			//删除返回失败的信息
			DeleteServiceHelper.delete("tsate_sign_info", new QFilter[] {
					new QFilter("sbbid", QCP.equals, sbbId) });
		}else{
			DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_sign_info",
					MetadataUtil.getAllFieldString("tsate_sign_info"), new QFilter[] { new QFilter("sbbid", QCP.equals, sbbId) } );
			if(recordObjs != null && recordObjs.length > 0) {
				String oldFkxx = (String) recordObjs[0].get("sjfkxx_tag");
				recordObjs[0].set("sjfkxx_tag", info);
				SaveServiceHelper.save(new DynamicObject[] { recordObjs[0] });
				// The event receives both the previous and the new feedback, so the listener can
				// compare them.
				FKXXChangedEventBusiness.convertDataAndSendEvent(SupplierEnum.ZWY, oldFkxx, (String) info);
			}
		}
	}
	
	
	/**
	 * 更新请求状态
	 * @param id
	 * @param statusInfo
	 * @param executestatus
	 */
	public static void updateStatusInfo(Long id, String statusInfo, String executestatus){
		// Saves only when the status actually changes. For example, a second call with "2" on a
		// row already at "2" leaves the earlier detailinfo_tag unchanged. A missing id does
		// nothing.
		DynamicObject requestObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_status_info");
		if(null != requestObj && !org.apache.commons.lang.StringUtils.equals(executestatus, requestObj.getString("executestatus"))){
			requestObj.set("detailinfo_tag", statusInfo);
			requestObj.set("executestatus", executestatus);
			SaveServiceHelper.save(new DynamicObject[] { requestObj });
		}
	}
	
	
	/**
	 * 更新登录配置的校验状态
	 * @param id
	 * @param status
	 */
	public static void updateIdentityData(Long id, String status){
		// Records when and with what result the login config was last validated; an unknown id is
		// ignored.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, CONFIG_MAIN_ENTITY);
		if(null != obj){
			obj.set("validatetime", new Date());
			obj.set("validatestatus", status);
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}	
	}
	
	/**
	 * 更新获取抄报数据的状态
	 */
	public static void updateSignInfo(SBMessageBaseVo vo, String status){
		// Overload that does not filter by record id.
		updateSignInfo(vo, status, false);
	}
	
	/**
	 * 更新获取抄报数据的状态
	 */
	public static void updateSignInfo(SBMessageBaseVo vo, String status, boolean checkRecord){
		// Updates only the most recently modified row matching org, type and period, and refreshes
		// its modifytime so that it stays first for the next lookup; nothing happens when no row
		// matches.
		DynamicObject orgObj = QueryServiceHelper.queryOne("bastax_taxorg","org", new QFilter[] {
				new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		
		QFilter qFilter = new QFilter("org", QCP.equals, orgObj.getLong("org"));
		QFilter typeFilter = new QFilter("type", QCP.equals, vo.getType());
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, vo.getSkssqq())
				.and(new QFilter("skssqz", QCP.less_equals, vo.getSkssqz()));
		if(checkRecord) {
			// Here the record id is passed without the string conversion that isExistQcRecord and
			// isObtainQcData use.
			qFilter.and("recordid", QCP.equals, vo.getId());
		}
		DynamicObject[] signInfoData = BusinessDataServiceHelper.load("tsate_sign_info",
				MetadataUtil.getAllFieldString("tsate_sign_info"), new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter) }, "modifytime desc");
		if(null != signInfoData && signInfoData.length > 0){
			signInfoData[0].set("qcstatus", status);
			signInfoData[0].set("modifytime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { signInfoData[0] });
		}	
	}
}
