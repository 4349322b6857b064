package kd.taxc.tsate.msmessage.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.tsate.extpoint.declare.zwy.IZwyApiExtParamsService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TsateDeclareQueryListBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.kd.KdMessageSendConstant;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.PayStatusEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.mservice.SupplierTaskServiceHelper;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo.Key;
import kd.taxc.tsate.msmessage.enums.KdStateTypeEnum;
import kd.taxc.tsate.msmessage.enums.KddlfsMappingEnums;
import kd.taxc.tsate.msmessage.service.zwy.ZwyRequest;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwyDfsfMappingEnums;
import kd.taxc.tsate.msmessage.service.zwy.helper.ZwyTaxTranslateHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Has no mutable fields; obtainPdf and obtainpRrove are instance methods but use no instance
 * state, so any instance serves and the static methods need none.
 */
public class KdDirectDeclareService {

	private static final Log logger = LogFactory.getLog(KdDirectDeclareService.class);

	/**
	 * Platform line separator, placed between the request URL and the request JSON in the detail
	 * logs written before each POST.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");

	// 获取token
	public static ApiResult getToken() {
		// Obtains a one-off access token. It signs appId+groupId+timestamp+nonce as an MD5 hex
		// digest encrypted with the private key, and on reply code "0" returns data.token as the
		// result data with success true. Other codes pass through with success false. A blank
		// reply, unparsable reply or any exception yields code "001". Nothing is cached, so every
		// operation below costs one extra round trip for this call.
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, Object> param = new HashMap<>();
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			// A fresh random nonce per call, signed together with the millisecond timestamp; the
			// service presumably rejects replays by these two values.
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			param.put("nonce", nonce);
			param.put("timestamp", timestamp);
			param.put("appId", appCode);
			param.put("groupId", groupId);
			// The concatenation order here (app, group, timestamp, nonce) is specific to the token
			// call; business calls sign sortedParams+timestamp+nonce+token instead, so the two
			// formulas must not be swapped.
			param.put("sign", RsaCryptTools
					.encryptByPrivateKey(DigestUtils.md5Hex(appCode + groupId + timestamp + nonce)));

			String url = baseUrl + "/taxopenservice/auth/token/get";
			logger.info("zwy getk params " + JsonUtil.toJson(param));
			logger.info("zwy getk url " + url);
			String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(param));
			if (StringUtils.isBlank(response)) {
				String message =
						ResManager.loadKDString("获取Token返回为空。", "KdDirectDeclareService_0",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				return apiResult;
			}
			// An unparsable body either throws or yields null; a throw ends in the catch below
			// with "001", and null goes to the else branch.
			Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
			if (responseMap != null) {
				// The code is compared through its string form, so only a value that prints
				// exactly as "0" counts as success.
				if ("0".equals(String.valueOf(responseMap.get("code")))) {
					// If "data" is missing or is not a map, the cast or get fails and the catch
					// below turns it into a "001" failure.
					apiResult = CustomApiResult.dealResponse(
							((Map<String, Object>) responseMap.get("data")).get("token"),
							(String) responseMap.get("message"), String.valueOf(responseMap.get("code")), true);
				} else {
					apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"),
							String.valueOf(responseMap.get("code")), false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			// Any failure, including casts on an unexpected reply shape, ends here so callers
			// always get an ApiResult rather than an exception.
			logger.error("获取token处理异常。：" + e);
			String message =
					ResManager.loadKDString("获取token处理异常。", "KdDirectDeclareService_22",
							"taxc-tsate-mservice", new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 保存申报数据
	public static ApiResult withData(SBMessageBaseVo vo, StringBuilder failedLog) {
		// Pushes this declaration's report data to the service. It builds the report XML via
		// MessageService.collectionData, converts its Root element to a map, orders list rows with
		// sortMap, then encrypts the JSON as taxData. The area check runs before the token
		// request, so a missing area fails fast with code "3" and no network call. The
		// save/with-data reply maps code "0" to success; any other code passes through as a
		// failure.
		ApiResult apiResult = new ApiResult();
		try {
			MessageSend send = new MessageSend();
			// These fields tell collectionData which business record, taxpayer type, region node
			// and report version to render.
			send.setMsgtype("declare");
			send.setBusinessid(vo.getBusinessId());
			send.setBusinesstype(vo.getBusinessType());
			send.setNsrType(vo.getType());
			send.setNodetype(vo.getSbdq());
			send.setSupplier(SupplierEnum.ZWY.getName());
			send.setVersion(vo.getDeclareVersion());
			StringBuilder detailLog = new StringBuilder();
			logger.info("zwy getSbbData start:");
			// 获取申报数据
			String reqContent = MessageService.collectionData(send, null, vo.getNsrsbh());
			detailLog.append(ResManager.loadKDString("申报报文:", "KdDirectDeclareService_6",
					"taxc-tsate-mservice", new Object[] {})).append(reqContent).append(SEPARATOR);

			if (StringUtils.isNotBlank(reqContent)) {
				// xml转json
				Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap((String) reqContent);
				// Only the children of the Root element are sent; if Root is absent the map is
				// null, which sortMap tolerates.
				Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");
				// 列表数据按ewblxh排序
				sortMap(sbbDataMap);
				String sbbData = JsonUtil.toJson(sbbDataMap);
				Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
				String appCode = configMap.get("zwy_app_id");
				String groupId = configMap.get("zwy_group_id");
				String baseUrl = configMap.get("zwy_base_url");
				String nonce = UUID.randomUUID().toString();
				// 时间戳
				Long timestamp = System.currentTimeMillis();
				Map<String, Object> paramMap = new HashMap<>();
				// businessId must be numeric; a non-numeric id throws NumberFormatException and
				// ends as a "001" failure in the catch.
				DynamicObject areaObj = CommonInfoUtil.getAreaInfo(Long.valueOf(vo.getBusinessId()));
				if (areaObj == null) {
					apiResult = CustomApiResult.dealResponse(null,
							ResManager.loadKDString("未配置地区信息", "KdDirectDeclareService_10",
									"taxc-tsate-mservice", new Object[] {}),
							"3", false);
					return apiResult;
				}
				// 获取token
				logger.info("zwy save-getToken start:");
				apiResult = getToken();
				logger.info("zwy save-getToken end, success:{}", apiResult.getSuccess());
				if (apiResult != null && apiResult.getSuccess()) {
					// String.valueOf turns a null token into the text "null" rather than failing
					// here.
					String token = String.valueOf(apiResult.getData());
					paramMap.put("nonce", nonce);
					paramMap.put("appId", appCode);
					paramMap.put("groupId", groupId);
					paramMap.put("timestamp", timestamp);
					paramMap.put("token", token);

					Map<String, Object> params = new HashMap<>();
					params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
					params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
					// The taxpayer number is sent without any "-" suffix; see getRealNsrsbh.
					params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
					params.put("region", areaObj.getString("xzqh"));
					// An unmapped business type puts a null taxType into the request.
					params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
					// The report JSON is encrypted with RsaCryptTools.encrypt, unlike the
					// credentials, which use encryptByPrivateKey.
					params.put("taxData", RsaCryptTools.encrypt(sbbData));
					// 采集经营地址
					params.putAll(getScjydz(vo));
					paramMap.put("params", params);

					// The signature is computed only after every param is in place, including the
					// taxData ciphertext; a param added after this line would be sent but not
					// signed.
					String urlParam = buildUrlParams(params);
					paramMap.put("sign", RsaCryptTools
							.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

					String url = baseUrl + "/taxopenservice/auto-tax/tax-info/save/with-data";
					logger.info("zwy save url:" + url);
					// 日志处理
					String notify =
							ResManager.loadKDString("请求地址：%1$s %2$s 请求参数：%3$s %4$s。", "KdDirectDeclareService_28",
									"taxc-tsate-mservice", new Object[] {});
					String notifyMsg = String.format(notify, url, SEPARATOR, JsonUtil.toJson(paramMap), SEPARATOR);
					detailLog.append(notifyMsg);
					// The detail log is stored before the POST, so the request is recorded even if
					// the call then throws.
					DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());

					String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
					logger.info(String.format("zwy save resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
					if (StringUtils.isNotBlank(response)) {
						Map<String, Object> responseMap =
								(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
						if (responseMap != null) {
							if ("0".equals(String.valueOf(responseMap.get("code")))) {
								apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"),
										String.valueOf(responseMap.get("code")), true);
							} else {
								// 请求错误
								apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"),
										String.valueOf(responseMap.get("code")), false);
							}
						} else {
							String message =
									ResManager.loadKDString("申报数据获取异常", "KdDirectDeclareService_5",
											"taxc-tsate-mservice", new Object[] {});
							apiResult = CustomApiResult.dealResponse(null, message, "001", false);
						}
					} else {
						String message =
								ResManager.loadKDString("保存申报数据返回为空", "KdDirectDeclareService_9",
										"taxc-tsate-mservice", new Object[] {});
						// An empty reply body is reported with code "3", while a reply that parses
						// to null uses "001".
						apiResult = CustomApiResult.dealResponse(null, message, "3", false);
					}
				} else {
					String message =
							ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "3", false);
				}
			} else {
				String message =
						ResManager.loadKDString("申报数据获取异常", "KdDirectDeclareService_5",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "3", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + ExceptionUtil.toString(e));
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 下发申报任务
	public static ApiResult declare(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
		// Hands a declaration submit task to the service. The declaration main record supplies the
		// amount due and, with the parameter setting, the debit type. The tax type comes from
		// getZwyTaxType, which considers the period length. A "gzsb" version type adds correct=1.
		// Credentials and extras are encrypted into extraInfo, and dealResponse reports code "0"
		// or "1003" as accepted (error code "2").
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy declare-getToken start");
			apiResult = getToken();
			logger.info("zwy declare-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				// 查询下该申报记录，获取本期合计应补退税额
				TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper
						.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
				DynamicObject declare = null;
				if (r.isSuccess() && r.getData() != null && ((List<DynamicObject>) r.getData()).size() > 0) {
					declare = ((List<DynamicObject>) r.getData()).get(0);
				}
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				// Amount due as a plain decimal string, or "" when no record was found.
				params.put("amount", getYbtse(declare));
				// May be null when the record is already paid; the value still enters the
				// signature string, where StringBuilder writes it as debitType=null.
				params.put("debitType", getDebitType(declare));
				// The period length from getTaxLimit3 lets getZwyTaxType choose annual codes or
				// the single-period stamp-duty variant.
				String zwyTaxTypeCode = getZwyTaxType(vo.getBusinessType(), DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz()));
				params.put("taxType", zwyTaxTypeCode);
				params.put("appointDebitDate", DateUtils.format(vo.getPayDate(), "yyyy-MM-dd"));
				if ("gzsb".equals(vo.getVersionType())) {
					// 是否更正申报,1-更正申报
					params.put("correct", "1");
				}
				// Address extras go in first and plugin "submit" extras second, so a plugin key
				// with the same name overrides the address value.
				Map<String, Object> extParams = new HashMap<>(8);
				extParams.putAll(getScjydz(vo));
				extParams.putAll(wrapperExtApiParams(vo, "submit"));
				// builLoginParams merges these extras over the credential fields, so an extra such
				// as dlsf would replace the computed one; it must run before buildUrlParams so the
				// ciphertext is signed.
				builLoginParams(identityData, params, "extraInfo", extParams);
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/submit";
				logger.info("zwy declare params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy declare url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info("zwy declare resonse:" + response);
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					apiResult = dealResponse(responseMap, vo, "directdeclare");
				} else {
					String message =
							ResManager.loadKDString("下发申报任务返回为空", "KdDirectDeclareService_2",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "3", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + ExceptionUtil.toString(e));
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 一键扣款
	public static ApiResult pay(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
		// Hands a one-click debit task to the service. The amount comes from the declaration found
		// first through TsateDeclareQueryListBusiness and then through the older multi-declare
		// lookup. The tri-party agreement account comes from the organisation's tax main data.
		// Plugin "debit" extras and address extras are encrypted with the credentials. The request
		// is detail-logged before posting, and dealResponse maps code "0" or "1003" to "2".
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy pay-getToken start");
			apiResult = getToken();
			logger.info("zwy pay-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				// 查询下该申报记录，获取本期合计应补退税额
				DynamicObject declare = TsateDeclareQueryListBusiness.queryOneDeclareById(vo.getBusinessId());
				if (declare == null) {
					// 查询不到时再到旧接口中查询
					TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper
							.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
					// Unlike declare, the fallback checks only that data is non-empty, not the
					// success flag.
					if (r.getData() != null && ((List<DynamicObject>) r.getData()).size() > 0) {
						declare = ((List<DynamicObject>) r.getData()).get(0);
					}
				}
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				// Here the tax type is read straight from the constant map, without the
				// period-based adjustment used by declare.
				params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
				params.put("amount", getYbtse(declare));
				// 查询三方协议账号入参
				String agreementAccount = TctbTaxMainBusiness
						.getTripleAggrementInfo(Long.valueOf(vo.getOrg()));
				if (StringUtil.isNotEmpty(agreementAccount)) {
					params.put("sfxyh", agreementAccount);
				} else {
					// The key is always present, so an empty account is still signed as "sfxyh=".
					params.put("sfxyh", "");
				}
				Map<String, Object> extParams = new HashMap<>(8);
				extParams.putAll(getScjydz(vo));
				// Plugin parameters are requested with method "debit".
				extParams.putAll(wrapperExtApiParams(vo, "debit"));
				builLoginParams(identityData, params, "extraInfo", extParams);
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/debit";
				logger.info("zwy pay params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy pay url:" + url);
				// 日志处理
				StringBuilder detailLog = new StringBuilder();
				String notify =
						ResManager.loadKDString("请求地址：%1$s %2$s 请求参数：%3$s %4$s。", "KdDirectDeclareService_28",
								"taxc-tsate-mservice", new Object[] {});
				String notifyMsg = String.format(notify, url, SEPARATOR, JsonUtil.toJson(paramMap), SEPARATOR);
				detailLog.append(notifyMsg);
				DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy pay resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					apiResult = dealResponse(responseMap, vo, "fastpay");
				} else {
					String message =
							ResManager.loadKDString("下发扣款任务返回为空", "KdDirectDeclareService_11",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "3", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 查询任务状态
	public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String type) {
		// Polls the state of a previously submitted task. Period bounds are sent only when
		// present, address extras go unencrypted into params, and getTaskStatus reads the state
		// entry that matches type. When that state is "2" (still running), the declaration record
		// is marked declaring or paying, with a note naming the taxpayer. A blank reply or a
		// failed token request gives "001".
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, Object> paramMap = new HashMap<>();
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			// 获取token
			apiResult = getToken();
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				// A missing start or end date is simply left out of both the request and the
				// signature.
				if (vo.getSkssqq() != null) {
					params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				}
				if (vo.getSkssqz() != null) {
					params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				}
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				// 抄报业务模块传递的参数中，需要包含具体的涉税业务
				if(StringUtils.isNotBlank(vo.getBusinessType())) {
					// vo.getParams() must be non-null here; a null map throws and ends as a "001"
					// failure.
					Map<String, Object> voParams = vo.getParams();
					// For the ccxws type with key tbzt,
					// SupplierTaskServiceHelper.buildCcxwsTaxType runs on this vo before the tax
					// type lookup below; params businessId must be numeric.
					if("ccxws".equals(voParams.get("type")) && "tbzt".equals(voParams.get("key"))) {
						Long businessId = Long.valueOf(String.valueOf(voParams.get("businessId")));
						String supplierLabel = String.valueOf(vo.getParams().get("supplier"));
						SupplierTaskServiceHelper.buildCcxwsTaxType(businessId,vo, supplierLabel);
					}
					params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
				}
				params.putAll(getScjydz(vo));

				paramMap.put("params", params);
				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/get/state";
				logger.info("zwy querystatus params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy querystatus url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy querystatus resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					if (responseMap != null) {
						// Produces an error code taken from the service's state value; in
						// particular "2" means still running.
						apiResult = getTaskStatus(responseMap, type);
						// Only the running state touches the record; finished or failed states are
						// left for the caller to handle.
						if (StringUtils.equals("2", apiResult.getErrorCode())) {
							// 处理中打印日志
							logger.info("zwy处理中" + JsonUtil.toJson(apiResult));
							StringBuilder msg = new StringBuilder();
							if (StringUtils.isNotEmpty(apiResult.getMessage())) {
								String notify =
										ResManager.loadKDString("纳税人识别号：%1$s %2$s。",
												"KdDirectDeclareService_29", "taxc-tsate-mservice",
												new Object[] {});
								String notifyMsg = String.format(notify, vo.getNsrsbh(), apiResult.getMessage());
								msg.append(notifyMsg);
							}
							// "directdeclare" updates declarestatus to declaring, with an extra
							// true flag; "fastpay" updates paystatus to paying. Other types change
							// nothing.
							if ("directdeclare".equals(type)) {
								DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(),
										vo.getId(), "declarestatus", "declaring", "1", msg, true);
							} else if ("fastpay".equals(type)) {
								DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(),
										vo.getId(), "paystatus", "paying", "1", msg);
							}

						}
					}
				} else {
					String message =
							ResManager.loadKDString("查询任务状态返回为空", "KdDirectDeclareService_17",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 下发验证任务
	public static ApiResult verify(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
		// Asks the service to verify the taxpayer's login credentials. Only taxCode and the
		// encrypted credentials are sent, under the key extInfo rather than extraInfo, with no
		// address or plugin extras. dealResponse maps code "0" or "1003" to accepted ("2"); other
		// codes to "3".
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy verify-getToken start");
			apiResult = getToken();
			logger.info("zwy verify-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				// This endpoint takes the credentials under "extInfo"; the other endpoints use
				// "extraInfo".
				builLoginParams(identityData, params, "extInfo");
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-company/verify";
				logger.info("zwy virify params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy virify url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy virify resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					apiResult = dealResponse(responseMap, vo, "verify");
				} else {
					String message =
							ResManager.loadKDString("下发验证任务返回为空", "KdDirectDeclareService_13",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	/**
	 * Convenience overload with no custom extras.
	 */
	public static void builLoginParams(IdentityData identityData, Map<String, Object> params, String key) {
		builLoginParams(identityData, params, key, null);
	}

	/**
	 *
	 * @param identityData
	 * @param params
	 * @param key
	 * @param extCustomParams 自定义扩展参数，通过加密传输
	 */
	public static void builLoginParams(IdentityData identityData, Map<String, Object> params,
			String key, Map<String, Object> extCustomParams) {
		// Builds the login payload: name and password appear under two sets of keys, followed by
		// the mapped login identity, the login method and a nested additionalExtend map. The whole
		// map is JSON-serialised, encrypted with the private key and stored in params under key.
		// It mutates params in place, so callers must run it before buildUrlParams for the
		// ciphertext to be covered by the signature.
		Map<String, Object> extraInfo = new HashMap<>();
		extraInfo.put("username", identityData.getTaxmanName());
		extraInfo.put("password", identityData.getTaxmanPwd());
		extraInfo.put("taxmanName", identityData.getTaxmanName());
		extraInfo.put("taxmanPwd", identityData.getTaxmanPwd());
		// Translates the local login-identity code to the service's code through
		// ZwyDfsfMappingEnums.
		ZwyDfsfMappingEnums dlsfEnum = ZwyDfsfMappingEnums.valueOfKdCode(identityData.getDlsf());
		if (dlsfEnum == null) {
			dlsfEnum = ZwyDfsfMappingEnums.BSR;
		}
		// 未匹配到登录身份时默认办税人
		extraInfo.put("dlsf", dlsfEnum.getZwyCode());
		// Maps the local login type to the service's login-method value through
		// KddlfsMappingEnums.
		extraInfo.put("dlfs", KddlfsMappingEnums.getDlfsByCode(identityData.getLoginType()));
		// Secondary login data (ID number, phone, CA password, rack host and port) is nested
		// rather than merged flat.
		Map<String, Object> additionalExtend = new HashMap<>();
		additionalExtend.put("sfzjhm", identityData.getTaxmanSfz());
		additionalExtend.put("shPhone", identityData.getTelephoneNum());
		additionalExtend.put("caPwd", identityData.getCapassword());
		additionalExtend.put("rackId", identityData.getJghm());
		additionalExtend.put("rackPort", identityData.getJgport());
		extraInfo.put("additionalExtend", additionalExtend);
		// Custom extras are merged last, so any same-named key replaces the credential field
		// computed above.
		if (extCustomParams != null) {
			extraInfo.putAll(extCustomParams);
		}
		params.put(key, RsaCryptTools.encryptByPrivateKey(JsonUtil.toJson(extraInfo)));
	}

	// 下发获取期初任务
	public static ApiResult getQcData(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog, Boolean isPreDeclare) {
		// Hands an opening-balance data task to the obtain_qc endpoint. isPreDeclare is unboxed,
		// so a null argument throws and ends as a "001" failure. When true, isPreDeclare=1 is
		// added to the signed params. Address extras travel inside the encrypted extraInfo, and
		// dealResponse maps code "0" or "1003" to accepted ("2").
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy getQcData-getToken start");
			apiResult = getToken();
			logger.info("zwy getQcData-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
				// Only a true flag adds the parameter; false and true both pass this unboxing,
				// null does not.
				if (isPreDeclare) {
					params.put("isPreDeclare", "1");
				}
				Map<String, Object> extParams = new HashMap<>(8);
				extParams.putAll(getScjydz(vo));
				builLoginParams(identityData, params, "extraInfo", extParams);
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/obtain_qc";
				logger.info("zwy getQcData params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy getQcData url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy getQcData resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					apiResult = dealResponse(responseMap, vo, "getData");
				} else {
					String message =
							ResManager.loadKDString("下发获取期初任务返回为空。", "KdDirectDeclareService_14",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 获取企业纳税信息
	public static ApiResult getQynsxx(SBMessageBaseVo vo, StringBuilder failedLog) {
		// Fetches the result of a screenshot task, with no credentials. Dates come from the vo's
		// keyed values, and the tax type is translated from TYPENUMBER together with the period
		// bounds. Code "0" gives error code "4" with the data, code "7016" gives "2" (still
		// running) and still counts as success; any other code fails with "001", keeping whatever
		// data came back.
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy getQynsxx-getToken start");
			apiResult = getToken();
			logger.info("zwy getQynsxx-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				// submitMonth carries only year and month from the declaration period date.
				params.put("submitMonth", DateUtils.format(vo.getDate(Key.SBQJ), "yyyy-MM"));
				String declareType = vo.getString(Key.TYPENUMBER);
				String zwyTaxType = ZwyTaxTranslateHelper.getZwyTaxTypeByDeclareType(declareType, vo.getDate(Key.SKSSQQ), vo.getDate(Key.SKSSQZ));
				params.put("taxType", zwyTaxType);
				// Period dates use DateUtils.format's default pattern here, unlike the explicit
				// yyyy-MM-dd used elsewhere.
				params.put("periodBegin", DateUtils.format(vo.getDate(Key.SKSSQQ)));
				params.put("periodEnd", DateUtils.format(vo.getDate(Key.SKSSQZ)));
				params.put("type", vo.getScreenshotType());
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-company/screenshot/get";
				logger.info("zwy getQynsxx params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy getQynsxx url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy getQynsxx resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					if (responseMap != null) {
						if ("0".equals(String.valueOf(responseMap.get("code")))) {
							// 请求成功
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "4", true);
						} else if ("7016".equals(String.valueOf(responseMap.get("code")))) {
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "2", true);
						} else {

							// 请求错误
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "001", false);
						}
					} else {
						String message =
								ResManager.loadKDString("下发获取企业信息任务返回为空。",
										"KdDirectDeclareService_21", "taxc-tsate-mservice",
										new Object[] {});
						apiResult = CustomApiResult.dealResponse(null, message, "001", false);
					}
				} else {
					String message =
							ResManager.loadKDString("获取企业纳税信息返回为空。", "KdDirectDeclareService_15",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + ExceptionUtil.toString(e));
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 截图
	public static ApiResult screenShot(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog, String screenType) {
		// Hands a screenshot task of the given screenType to the service, then on acceptance
		// immediately fetches the result via getQynsxx. One call therefore makes up to four
		// requests: two token requests, the task and the fetch. The result is getQynsxx's "4", "2"
		// or "001", or "3" when the task is refused.
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy screenShot-getToken start");
			apiResult = getToken();
			logger.info("zwy screenShot-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("submitMonth", DateUtils.format(vo.getDate(Key.SBQJ), "yyyy-MM"));
				String declareType = vo.getString(Key.TYPENUMBER);
				String zwyTaxType = ZwyTaxTranslateHelper.getZwyTaxTypeByDeclareType(declareType, vo.getDate(Key.SKSSQQ), vo.getDate(Key.SKSSQZ));
				params.put("taxType", zwyTaxType);
				params.put("periodBegin", DateUtils.format(vo.getDate(Key.SKSSQQ)));
				params.put("periodEnd", DateUtils.format(vo.getDate(Key.SKSSQZ)));

				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				// The requested screenshot type travels as "type" and is also what the result
				// fetch passes on from the vo's own screenshot type.
				params.put("type", screenType);
				Map<String, Object> extParams = new HashMap<>(8);
				// Plugin extras are added before address extras here, so an address key overrides
				// a plugin key; declare and pay use the opposite order.
				extParams.putAll(wrapperExtApiParams(vo, "screenshot"));
				extParams.putAll(getScjydz(vo));
				builLoginParams(identityData, params, "extraInfo", extParams);
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/screenshot";
				logger.info("zwy screenShot params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy screenShot url:" + url);
				// 日志处理
				StringBuilder detailLog = new StringBuilder();
				String notify =
						ResManager.loadKDString("请求地址：%1$s %2$s 请求参数：%3$s %4$s。", "KdDirectDeclareService_28",
								"taxc-tsate-mservice", new Object[] {});
				String notifyMsg = String.format(notify, url, SEPARATOR, JsonUtil.toJson(paramMap), SEPARATOR);
				detailLog.append(notifyMsg);
				DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy screenShot resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					// The four-argument dealResponse chains to getQynsxx on code "0" instead of
					// returning "2".
					apiResult = dealResponse(responseMap, vo, screenType, true);
				} else {
					String message =
							ResManager.loadKDString("下发截图任务返回为空", "KdDirectDeclareService_16",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}


	// 保存企业信息
	public static ApiResult saveQyxx(IdentityData identityData, SBMessageBaseVo vo) {
		// Registers the company with the service: its name, the region code of the area found by
		// taxpayer number, and encrypted credentials with address extras. The reply code is passed
		// through, with success only for "0". A missing area returns success false with a message
		// but no error code, unlike withData's "3".
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			DynamicObject areaObj = CommonInfoUtil.getAreaInfoByNsrsbh(vo.getNsrsbh());
			if (areaObj == null) {
				apiResult.setSuccess(false);
				apiResult.setMessage(ResManager.loadKDString("未配置地区信息", "KdDirectDeclareService_10",
						"taxc-tsate-mservice", new Object[] {}));
				return apiResult;
			}
			// 获取token
			logger.info("zwy saveQyxx-getToken start");
			apiResult = getToken();
			logger.info("zwy saveQyxx-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("companyName", identityData.getNsrmc());
				// xzqh of the matched area record is sent as the region.
				params.put("region", areaObj.getString("xzqh"));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				Map<String, Object> extParams = new HashMap<>(8);
				extParams.putAll(getScjydz(vo));
				builLoginParams(identityData, params, "extraInfo", extParams);
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/company/save";
				logger.info("zwy saveQyxx url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy saveQyxx resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					if (responseMap != null) {
						if ("0".equals(String.valueOf(responseMap.get("code")))) {
							apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"),
									String.valueOf(responseMap.get("code")), true);
						} else {
							apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"),
									String.valueOf(responseMap.get("code")), false);
						}
					} else {
						String message =
								ResManager.loadKDString("保存企业信息异常", "KdDirectDeclareService_20",
										"taxc-tsate-mservice", new Object[] {});
						apiResult = CustomApiResult.dealResponse(null, message, "001", false);
					}
				} else {
					String message =
							ResManager.loadKDString("保存企业信息返回为空", "KdDirectDeclareService_19",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "3", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 获取历史数据
	public static ApiResult downloadHistoryData(SBMessageBaseVo vo) {
		// Downloads the data of a finished history or opening-balance task. Params key "qcxz"
		// selects the qc-taxdata endpoint and anything else the taxdata endpoint; both use the
		// same signed params. Code "0" gives "4" with the data, and "1003" gives "2" (not ready)
		// as a success. Other codes fail with "001", keeping any data.
		ApiResult apiResult = new ApiResult();
		try {
			logger.info("zwy downloadHistoryData start:");
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			logger.info("zwy save-downloadHistoryData start:");
			// 获取token
			apiResult = getToken();
			logger.info("zwy save-downloadHistoryData end:" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = String.valueOf(apiResult.getData());
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				// Tax type is translated from the business type and period bounds by
				// ZwyTaxTranslateHelper, not by getZwyTaxType.
				params.put("taxType", ZwyTaxTranslateHelper.getZwyTaxTypeByDeclareType(vo.getBusinessType(),vo.getSkssqq(),vo.getSkssqz()));
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
				StringBuilder urlSb = new StringBuilder(baseUrl);
				// The endpoint choice does not enter the signature, which was already computed
				// above; a null params map throws here and ends as "001".
				String key = (String) vo.getParams().get("key");
				if("qcxz".equals(key)) {
					urlSb.append("/taxopenservice/auto-tax/tax-info/get/qc-taxdata");
				}else {
					urlSb.append("/taxopenservice/auto-tax/tax-info/get/taxdata");
				}
				String url = urlSb.toString();
				logger.info("zwy downloadHistoryData url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy downloadHistoryData resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					if (responseMap != null) {
						if ("0".equals(String.valueOf(responseMap.get("code")))) {

							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "4", true);
						} else if ("1003".equals(String.valueOf(responseMap.get("code")))) {
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "2", true);
						} else {
							// 请求错误
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "001", false);
						}
					} else {
						String message =
								ResManager.loadKDString("历史数据获取异常", "KdDirectDeclareService_24",
										"taxc-tsate-mservice", new Object[] {});
						apiResult = CustomApiResult.dealResponse(null, message, "001", false);
					}
				} else {
					String message =
							ResManager.loadKDString("获取历史数据返回为空", "KdDirectDeclareService_23",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "3", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "3", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}


	// 下发获取历史数据任务
	public static ApiResult obtainHistory(SBMessageBaseVo vo, IdentityData identityData) {
		// Hands a history-data task to the service and, when accepted, downloads the data at once
		// via dealHistoryResponse. With params key "qcxz", markFunction="" is added and the task
		// goes to obtain_qc; otherwise it goes to obtain-history. The final result comes from
		// downloadHistoryData, so it may be "2" if the data is not ready by then.
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy obtainHistory-getToken start");
			apiResult = getToken();
			logger.info("zwy obtainHistory-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				params.put("taxType", ZwyTaxTranslateHelper.getZwyTaxTypeByDeclareType(vo.getBusinessType(),vo.getSkssqq(),vo.getSkssqz()));
				// Credentials go in without address or plugin extras.
				builLoginParams(identityData, params, "extraInfo");
				String key = (String) vo.getParams().get("key");
				// markFunction is added after encryption but before signing, so the empty value is
				// still covered by the signature.
				if("qcxz".equals(key)) {
					params.put("markFunction", "");
				}
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				StringBuilder urlSb = new StringBuilder(baseUrl);
				if("qcxz".equals(key)) {
					urlSb.append("/taxopenservice/auto-tax/tax-info/obtain_qc");
				}else {
					urlSb.append("/taxopenservice/auto-tax/tax-info/obtain-history");
				}
				String url = urlSb.toString();
				logger.info("zwy obtainHistory params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy obtainHistory url:" + url);
				// 日志处理
				StringBuilder detailLog = new StringBuilder();
				String notify =
						ResManager.loadKDString("请求地址：%1$s %2$s 请求参数：%3$s %4$s。", "KdDirectDeclareService_28",
								"taxc-tsate-mservice", new Object[] {});
				String notifyMsg = String.format(notify, url, SEPARATOR, JsonUtil.toJson(paramMap), SEPARATOR);
				detailLog.append(notifyMsg);
				DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy obtainHistory resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					apiResult = dealHistoryResponse(responseMap, vo);
				} else {
					String message =
							ResManager.loadKDString("下发获取历史任务返回为空。", "KdDirectDeclareService_25",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 下发获取PDf的任务
	public ApiResult obtainPdf(SBMessageBaseVo vo, IdentityData identityData) {
		// Hands a PDF task to the service, then on acceptance fetches the outcome through
		// searchResult. The tax type comes from getZwyTaxType with the period length, after the
		// TYPENUMBER code has been resolved through DeclareTypeEnum. If that lookup yields null,
		// getCode throws and the call ends as "001".
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			// 获取token
			logger.info("zwy screenShot-getToken start");
			apiResult = getToken();
			logger.info("zwy screenShot-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getString(Key.TYPENUMBER));
				//获取期间信息：月报/季度/年
				TaxPeriodType periodType = DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
				// The enum is converted back to its code because getZwyTaxType looks it up again
				// by code.
				String zwyTaxType = getZwyTaxType(declareType.getCode(), periodType);
				params.put("taxType", zwyTaxType);
				params.put("submitMonth", DateUtils.format(vo.getDate(Key.SBQJ), "yyyy-MM"));
				params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				Map<String, Object> extParams = new HashMap<>(8);
				// Plugin "pdf" extras first, then address extras, which win on a key clash.
				extParams.putAll(wrapperExtApiParams(vo, "pdf"));
				extParams.putAll(getScjydz(vo));
				builLoginParams(identityData, params, "extraInfo", extParams);
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/get/data/pdf";
				logger.info("zwy obtainpdf params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy obtainpdf url:" + url);
				// 日志处理
				StringBuilder detailLog = new StringBuilder();
				String notify =
						ResManager.loadKDString("请求地址：%1$s %2$s 请求参数：%3$s %4$s。", "KdDirectDeclareService_28",
								"taxc-tsate-mservice", new Object[] {});
				String notifyMsg = String.format(notify, url, SEPARATOR, JsonUtil.toJson(paramMap), SEPARATOR);
				detailLog.append(notifyMsg);
				DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy obtainpdf resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					// On code "0" this chains to searchResult, so the returned status is the
					// search's "4", "2" or "001".
					apiResult = dealPdfResponse(responseMap, vo, identityData);
				} else {
					String message =
							ResManager.loadKDString("下发截图任务返回为空", "KdDirectDeclareService_16",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	// 获取完税证明
	public ApiResult obtainpRrove(SBMessageBaseVo vo, IdentityData identityData) {
		// Requests a tax-paid proof through ZwyApi.taxProve and, if that succeeds, returns
		// searchResult's outcome; a failed proof result is returned unchanged. Unlike the other
		// operations this method has no try/catch, so exceptions from the enum lookup, date
		// formatting or the proof call reach the caller. Plugin "prove" extras come before address
		// extras.
		DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getString(Key.TYPENUMBER));
		// 获取期间信息：月报/季度/年
		TaxPeriodType periodType = DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
		String zwyTaxType = getZwyTaxType(declareType.getCode(), periodType);
		String skssqq = DateUtils.format(vo.getDate(Key.SKSSQQ));
		String skssqz = DateUtils.format(vo.getDate(Key.SKSSQZ));
		String taxcode = getRealNsrsbh(vo.getNsrsbh());
		Map<String, Object> extParams = new HashMap<>(8);
		extParams.putAll(wrapperExtApiParams(vo, "prove"));
		extParams.putAll(getScjydz(vo));
		ApiResult proveResult = ZwyApi.taxProve(
				DateUtils.format(vo.getDate(Key.SBQJ), "yyyy-MM"),
				skssqq, skssqz,
				taxcode,
				zwyTaxType, identityData, extParams);
		if (!proveResult.getSuccess()) {
			return proveResult;
		}
		return searchResult(vo, identityData);
	}

	// 查询任务结果
	public static ApiResult searchResult(SBMessageBaseVo vo, IdentityData identityData) {
		// Fetches the result of a PDF or proof task. The voucher type travels as "type", the tax
		// type comes from getZwyTaxType with the period length, and credentials are sent without
		// extras. Code "0" gives "4" with data, and "7016" gives "2" (not ready) as a success;
		// other codes fail with "001". Blank and null replies share one message.
		ApiResult apiResult = new ApiResult();
		try {
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String appCode = configMap.get("zwy_app_id");
			String groupId = configMap.get("zwy_group_id");
			String baseUrl = configMap.get("zwy_base_url");
			String nonce = UUID.randomUUID().toString();
			// 时间戳
			Long timestamp = System.currentTimeMillis();
			Map<String, Object> paramMap = new HashMap<>();
			logger.info("zwy searchResult-getToken start");
			apiResult = getToken();
			logger.info("zwy searchResult-getToken end" + JsonUtil.toJson(apiResult));
			if (apiResult != null && apiResult.getSuccess()) {
				Date skssqq = vo.getDate(Key.SKSSQQ);
				Date skssqz = vo.getDate(Key.SKSSQZ);
				TaxPeriodType periodType = DateUtils.getTaxLimit3(skssqq, skssqz);
				String declareType = vo.getString(Key.TYPENUMBER);
				String token = (String) apiResult.getData();
				paramMap.put("nonce", nonce);
				paramMap.put("appId", appCode);
				paramMap.put("groupId", groupId);
				paramMap.put("timestamp", timestamp);
				paramMap.put("token", token);

				Map<String, Object> params = new HashMap<>();
				params.put("submitMonth", DateUtils.format(vo.getDate(Key.SBQJ), "yyyy-MM"));
				params.put("periodBegin", DateUtils.format(skssqq, "yyyy-MM-dd"));
				params.put("periodEnd", DateUtils.format(skssqz, "yyyy-MM-dd"));
				// VOUCHER_TYPE tells the service which document's result to return.
				params.put("type", vo.getString(Key.VOUCHER_TYPE));
				params.put("taxType", getZwyTaxType(declareType, periodType));
				params.put("taxCode", getRealNsrsbh(vo.getNsrsbh()));
				builLoginParams(identityData, params, "extraInfo");
				paramMap.put("params", params);

				String urlParam = buildUrlParams(params);
				paramMap.put("sign", RsaCryptTools
						.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));

				String url = baseUrl + "/taxopenservice/auto-tax/tax-info/get/search/result";
				logger.info("zwy searchResult params:" + JsonUtil.toJson(paramMap));
				logger.info("zwy searchResult url:" + url);
				String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
				logger.info(String.format("zwy searchResult resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
				if (StringUtils.isNotBlank(response)) {
					Map<String, Object> responseMap =
							(Map<String, Object>) JsonUtil.fromJson(response, Map.class);
					if (responseMap != null) {
						if ("0".equals(String.valueOf(responseMap.get("code")))) {
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "4", true);
						} else if ("7016".equals(String.valueOf(responseMap.get("code")))) {
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "2", true);
						} else {
							apiResult = CustomApiResult.dealResponse(responseMap.get("data"),
									(String) responseMap.get("message"), "001", false);
						}
					} else {
						String message =
								ResManager.loadKDString("获取查询信息返回为空", "KdDirectDeclareService_26",
										"taxc-tsate-mservice", new Object[] {});
						apiResult = CustomApiResult.dealResponse(null, message, "001", false);
					}
				} else {
					String message =
							ResManager.loadKDString("获取查询信息返回为空", "KdDirectDeclareService_26",
									"taxc-tsate-mservice", new Object[] {});
					apiResult = CustomApiResult.dealResponse(null, message, "001", false);
				}
			} else {
				String message =
						ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1",
								"taxc-tsate-mservice", new Object[] {});
				apiResult = CustomApiResult.dealResponse(null, message, "001", false);
			}
		} catch (Exception e) {
			logger.error("处理异常：" + e);
			logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
			String message =
					ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "001", false);
		}
		return apiResult;
	}

	/**
	 * Builds the string that is signed: keys sorted, joined as key=value with "&". Example:
	 * {taxType=A, amount=100, correct=1} becomes "amount=100&correct=1&taxType=A". Values are
	 * neither encoded nor escaped, null prints as "null", and nested objects use their toString.
	 * The caller's map is not modified because the sorted copy only replaces the local variable.
	 */
	private static String buildUrlParams(Map<String, Object> paramMap) {
		paramMap = sortByKey(paramMap);
		StringBuilder stringBuilder = new StringBuilder();
		Iterator<Entry<String, Object>> iterator = paramMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> item = iterator.next();
			stringBuilder.append(item.getKey()).append('=').append(item.getValue());
			if (iterator.hasNext()) {
				stringBuilder.append('&');
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Copies the entries into a LinkedHashMap in natural String key order, which is case-sensitive
	 * (uppercase letters sort before lowercase).
	 */
	private static Map<String, Object> sortByKey(Map<String, Object> map) {
		Map<String, Object> result = new LinkedHashMap<>(map.size());
		map.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(e -> {
			result.put(e.getKey(), e.getValue());
		});
		return result;
	}

	/**
	 * Reads a task-state reply. A top-level code other than "0" fails with "3". For "verify",
	 * verifyState becomes the error code and verifyMsg the message, with success true. For other
	 * types, the first stateList entry whose stateType equals KdStateTypeEnum.getTypeByKey(type)
	 * supplies stateVal as the error code, stateMsg as the message and the entry's JSON as data.
	 * Example: an entry with stateVal "2" reports "running". No matching entry gives "1" as a
	 * success; a missing stateList gives "1" as a failure.
	 */
	private static ApiResult getTaskStatus(Map<String, Object> responseMap, String type) {
		ApiResult apiResult = new ApiResult();

		if (!StringUtils.equals("0", String.valueOf(responseMap.get("code")))) {
			// 请求错误
			apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
		} else {
			Map<String, Object> result = (Map<String, Object>) responseMap.get("data");

			// A null data block leaves the freshly created ApiResult, with none of its fields set
			// here.
			if (result != null) {
				switch (type) {

					case "verify"://验证
						apiResult = CustomApiResult.dealResponse(null,
								String.valueOf(result.get("verifyMsg")),
								String.valueOf(result.get("verifyState")), true);
						break;

					default://其他
						boolean isMatch = false;
						if (result.get("stateList") != null) {
							List<Map<String, Object>> stateList = (List<Map<String, Object>>) result.get("stateList");
							// An empty stateList also leaves that default result, since neither
							// the match loop nor the no-match branch runs.
							if(CollectionUtils.isNotEmpty(stateList)){
								for (Map<String, Object> stateMap : stateList) {
									if (StringUtils.equals(KdStateTypeEnum.getTypeByKey(type),
											String.valueOf(stateMap.get("stateType")))) {
										isMatch = true;
										apiResult = CustomApiResult.dealResponse(JsonUtil.toJson(stateMap),
												String.valueOf(stateMap.get("stateMsg")),
												String.valueOf(stateMap.get("stateVal")), true);
										break;
									}
								}
								if (!isMatch) {
									// 未匹配到对应状态
									apiResult = CustomApiResult.dealResponse(null, null, "1", true);
								}
							}

						} else {
							// 请求错误
							apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")),
									"1", false);
						}
						break;
				}
			}

		}
		return apiResult;
	}

	/**
	 * Interprets the reply to a task submission: codes "0" and "1003" both mean the task was
	 * accepted and is running ("2", success). Any other code fails with "3", and a null reply
	 * fails with "3" and a generic message.
	 */
	private static ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, String key)
			throws InterruptedException {
		ApiResult apiResult = new ApiResult();

		if (responseMap != null) {
			if ("0".equals(String.valueOf(responseMap.get("code")))) {
				logger.info("PRJ-00675776故事执行..");
				apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "2", true);
			}else if ("1003".equals(String.valueOf(responseMap.get("code")))) {
				apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "2", true);
			} else {
				apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "3", false);
			}
		} else {
			String message =
					ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "3", false);
		}
		return apiResult;
	}

	/**
	 * 处理下发获取历史数据任务的结果，成功后再去查询数据
	 */
	private static ApiResult dealHistoryResponse(Map<String, Object> responseMap, SBMessageBaseVo vo)
			throws InterruptedException {
		// On code "0" the history task was accepted, so this immediately calls downloadHistoryData
		// and returns that outcome. Any other code fails with "3".
		ApiResult apiResult = new ApiResult();
		if (responseMap != null) {
			if ("0".equals(String.valueOf(responseMap.get("code")))) {
				apiResult = downloadHistoryData(vo);
			} else {
				apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "3", false);
			}
		} else {
			String message =
					ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "3", false);
		}
		return apiResult;
	}

	/**
	 * The screenshot variant: on code "0" it immediately fetches the result through getQynsxx,
	 * using a fresh log builder. Any other code fails with "3".
	 */
	private static ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, String key, boolean flag)
			throws InterruptedException {
		ApiResult apiResult = new ApiResult();
		if (responseMap != null) {
			if ("0".equals(String.valueOf(responseMap.get("code")))) {
				apiResult = getQynsxx(vo, new StringBuilder());
			} else {
				apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "3", false);
			}
		} else {
			String message =
					ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "3", false);
		}
		return apiResult;
	}

	/**
	 * On code "0" this moves straight to searchResult with the same credentials. Any other code
	 * fails with "3".
	 */
	private static ApiResult dealPdfResponse(Map<String, Object> responseMap, SBMessageBaseVo vo,
			IdentityData identityData) throws InterruptedException {
		ApiResult apiResult = new ApiResult();
		if (responseMap != null) {
			if ("0".equals(String.valueOf(responseMap.get("code")))) {
				apiResult = searchResult(vo, identityData);
			} else {
				apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "3", false);
			}
		} else {
			String message =
					ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice",
							new Object[] {});
			apiResult = CustomApiResult.dealResponse(null, message, "3", false);
		}
		return apiResult;
	}


	/**
	 * Reorders, in place, each list-valued entry of the report map. Empty rows are dropped, then
	 * the rest are sorted ascending by the integer in ewblxh. A missing or non-numeric ewblxh
	 * makes Integer.parseInt throw NumberFormatException, and the row is ranked 99. Example:
	 * ewblxh "3", "1", "x", "12" sort to 1, 3, 12, x. A row numbered 120 would still follow the
	 * unparsable ones. Entries that are not lists are left alone.
	 */
	private static void sortMap(Map<String, Object> sbbDataMap) {
		if (sbbDataMap != null) {
			for (Entry<String, Object> entry : sbbDataMap.entrySet()) {
				if ( entry.getValue() instanceof List) {
					List<Map<String,String>> values = (List<Map<String,String>>)entry.getValue();
					// Filtering builds a new list, so entry.setValue below is what puts the
					// filtered, sorted rows back into the map.
					values = values.stream().filter(a -> EmptyCheckUtils.isNotEmpty(a)).collect(Collectors.toList());
					values.sort(Comparator.comparingInt(o -> {
						try {
							// The value is read as String; a non-string ewblxh would raise a
							// ClassCastException, which this catch does not handle.
							String ewblxh = o.get("ewblxh");
							// 尝试将ewblxh字段解析为整数
							return Integer.parseInt(ewblxh);
						} catch (NumberFormatException e) {
							String message = e.getMessage();
							// 无法解析时排到后面
							return 99;
						}
					}));
					entry.setValue(values);
				}
			}
		}
	}

	/**
	 * Picks the service's tax-type code. FR0001 and FR0002 with an annual period return fixed
	 * codes. YHS is looked up as "yhscb" for a single-period filing and as "yhsyb" otherwise.
	 * Every other type is looked up by its own code. Example: YHS with TaxPeriodType.SINGLE
	 * returns getTaxTypeMap().get("yhscb"). An unmapped code yields null.
	 */
	private static String getZwyTaxType(String declareType, TaxPeriodType taxPeriodType) {
		DeclareTypeEnum declareTypeEnum = DeclareTypeEnum.valueOfCode(declareType);
		if (DeclareTypeEnum.FR0001== declareTypeEnum
				&& TaxPeriodType.YEAR == taxPeriodType) {
			return "398010201";
		} else if (DeclareTypeEnum.FR0002== declareTypeEnum && TaxPeriodType.YEAR == taxPeriodType) {
			return "398010202";
		} else if (DeclareTypeEnum.YHS == declareTypeEnum) {
			if (TaxPeriodType.SINGLE == taxPeriodType) {
				declareType = "yhscb";
			} else {
				declareType = "yhsyb";
			}
		}
		return (String) KdMessageSendConstant.getTaxTypeMap().get(declareType);
	}

	/**
	 * Sends the current-period tax due (bqybtse) as a plain decimal string, so a value such as
	 * 1E+3 goes out as "1000" rather than in exponent form; a missing record gives "".
	 */
	private static String getYbtse(DynamicObject declare) {
		if (declare == null) {
			return "";
		}
		return declare.getBigDecimal("bqybtse").toPlainString();
	}

	/**
	 * Chooses the debit method. A record already marked YYPAID returns null, so declare sends no
	 * real debit type. Otherwise the value is read from the tsate_param_setting row with key
	 * zwy_debittype. If that row is missing the result is "1"; an existing row returns its value
	 * as stored, even if empty.
	 */
	private static String getDebitType(DynamicObject declare) {
		if (declare != null) {
			String paystatus = declare.getString("paystatus");
			if (PayStatusEnum.YYPAID.getCode().equals(paystatus)) {
				// 已缴款情况下，zwy_debittype 不用传
				return null;
			}
		}
		// 扣款方式参数，未配置时默认为1
		String kStr = "zwy_debittype";
		QFilter filter = new QFilter("key", "=", kStr);
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle("tsate_param_setting", "value", new QFilter[] {filter });
		if (dyn == null) {
			return "1";
		}
		return dyn.getString("value");
	}

	/**
	 * 获取 zwy 接口 扩展参数
	 *
	 * @param vo
	 * @param method
	 * @return
	 */
	public static Map<String, Object> wrapperExtApiParams(SBMessageBaseVo vo, String method) {
		// Looks up the plugin proxy for IZwyApiExtParamsService; with no proxy the caller gets an
		// empty map and the request proceeds with no plugin extras.
		Map<String, Object> out = new HashMap<>(8);
		PluginProxy<IZwyApiExtParamsService> pluginProxy = PluginProxy.create(null, IZwyApiExtParamsService.class,
				IZwyApiExtParamsService.class.getName(), null);
		if (pluginProxy == null) {
			return out;
		}
		return wrapperExtApiParams(pluginProxy, vo, method);
	}

	/**
	 * 获取 zwy 接口 扩展参数
	 *
	 * @param pluginProxy
	 * @param vo
	 * @param method
	 * @return
	 */
	public static Map<String, Object> wrapperExtApiParams(PluginProxy<IZwyApiExtParamsService> pluginProxy,
														  SBMessageBaseVo vo, String method) {
		// Asks the plugins for extra request fields for one operation: "pdf", "prove", "debit",
		// "screenshot" or "submit". Any other method name leaves the list empty and returns an
		// empty map. The maps returned by callReplace are merged in list order, so a later map's
		// key overrides an earlier one's.
		Map<String, Object> out = new HashMap<>(8);
		List<Map<String, Object>> extParams = new ArrayList<>(10);
		if ("pdf".equals(method)) {
			extParams = pluginProxy.callReplace(p -> p.getpdfExtParams(vo.getParams()));
		} else if ("prove".equals(method)) {
			extParams = pluginProxy.callReplace(p -> p.getproveExtParams(vo.getParams()));
		} else if ("debit".equals(method)) {
			extParams = pluginProxy.callReplace(p -> p.getDebitExtParams(vo.getParams()));
		} else if ("screenshot".equals(method)) {
			extParams = pluginProxy.callReplace(p -> p.getscreenshotExtParams(vo.getParams()));
		} else if ("submit".equals(method)) {
			extParams = pluginProxy.callReplace(p -> p.getSubmitExtParams(vo.getParams()));
		}
		for (Map<String, Object> item : extParams) {
			out.putAll(item);
		}

		return out;
	}

	/**
	 * 根据申报表获取采集经营地址或跨区域管理编号
	 */
	public static Map<String, Object> getScjydzBySbbId(String sbbId, String type, SBMessageBaseVo vo) {

		// Builds region-specific extras for a declaration. crossRegionTax starts at "1". For
		// zzsybnsr, a taxpayer number containing "-" keeps "1" and adds the declaration's tax
		// office as zgswjg, while any other number sets "0". For other types, the tcvat_prepay row
		// of this declaration with ewblxh "4" is read. A named cross-region project sends
		// manageNumber, the checkno of its first cross-tax report or "" if none. Otherwise the
		// row's project address goes out as scjydz.
		logger.info("getScjydzBySbbId:" + JsonUtil.toJson(vo));

		String nsrsbh = vo.getNsrsbh();
		String sbbTaxOfficeName = vo.getSbbTaxOfficeName();
		Map<String, Object> param = new HashMap<>();
			param.put("crossRegionTax", "1"); // 默认传1
			if ("zzsybnsr".equals(type)) {
				if (StringUtil.isNotBlank(nsrsbh) && nsrsbh.contains("-")) {
					param.put("zgswjg", sbbTaxOfficeName);
				} else {
					// 本省（省内）
					param.put("crossRegionTax", "0");
				}

			} else {
				// The prepay row is matched by declaration id and row number 4; with no such row
				// only crossRegionTax is returned.
				QFilter filter = new QFilter("sbbid", QCP.equals, sbbId);
				filter.and("ewblxh", QCP.equals, "4");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingle("tcvat_prepay",
						"projectaddress,projectnum,projectname", new QFilter[]{filter});
				if (dyn == null) {
					return param;
				}

				String projectname = dyn.getString("projectname");
				boolean projCross = false;
				String reportCheckno = "";
				// 跨区域项目传管理编号，否则传生产经营地址
				if (!kd.bos.util.StringUtils.isEmpty(projectname)) {

					QFilter projectQ = new QFilter("name", QCP.equals, projectname);
					// Only projects flagged cross = "1" with exactly this name qualify; the first
					// match supplies the project number.
					projectQ.and("cross", QCP.equals, "1");
					DynamicObjectCollection projects = QueryServiceHelper.query("tcvat_prepay_project_info", "id,cross,number", new QFilter[]{projectQ});
					// 管理编号
					if (projects.size() > 0) {
						projCross = true;
						String projectnum = projects.get(0).getString("number");
						QFilter reportQ = new QFilter("baseproject.number", QCP.equals, projectnum);
						// The report is found by the project's number; with no report,
						// manageNumber is sent as an empty string.
						DynamicObjectCollection reportDyns = QueryServiceHelper.query("tcvat_cross_tax_report", "checkno", new QFilter[]{reportQ});
						if (reportDyns.size() > 0) {
							reportCheckno = reportDyns.get(0).getString("checkno");
						}
					}
				}
				if (!projCross) {
					// scjydz 生产经营地址
					param.put("scjydz", dyn.getString("projectaddress"));
				} else {
					param.put("manageNumber", reportCheckno);
				}
			}
		return param;
	}

	/**
	 * 获取生产经营地址,zwy
	 *
	 * @param vo
	 * @return
	 */
	public static Map<String, Object> getScjydz(SBMessageBaseVo vo) {

		// Returns address or management-number extras only for the zzsyjskb and zzsybnsr types,
		// and an empty map for anything else. The type comes from the business type, then params
		// typeNumber, then params declareTypeNumber; a null params map throws when the business
		// type is empty. Without a business id, the completed (billstatus "C") tcvat_nsrxx
		// declaration is looked up instead, by matching type, organisation and period. Its first
		// id is used, and if none is found the result is empty.
		Map<String, Object> result = new HashMap<>(0);

		String type = vo.getBusinessType();
		if (kd.bos.util.StringUtils.isEmpty(type)) {
			type = (String) vo.getParams().get("typeNumber");
		}

		if (kd.bos.util.StringUtils.isEmpty(type)) {
			type = (String) vo.getParams().get("declareTypeNumber");
		}

		// 类型
		if (!"zzsyjskb".equals(type) && !"zzsybnsr".equals(type)) {
			return result;
		}

		String sbbIdStr = vo.getBusinessId();
		if (StringUtils.isEmpty(vo.getBusinessId()) || "0".equals(vo.getBusinessId())) {
			QFilter sbbQ = new QFilter("type", QCP.equals, type);
			// Both period ends are normalised with getDayFirst so the equality filters match the
			// stored dates.
			Date skssqq = DateUtils.getDayFirst(vo.getSkssqq());
			Date skssqz = DateUtils.getDayFirst(vo.getSkssqz());
			sbbQ.and("skssqq", QCP.equals, skssqq);
			sbbQ.and("skssqz", QCP.equals, skssqz);
			// vo.getOrg() must be numeric here; this method has no catch of its own and relies on
			// the caller's.
			sbbQ.and("org", QCP.equals, Long.parseLong(vo.getOrg()));
			sbbQ.and("billstatus", QCP.equals, "C");
			DynamicObjectCollection sbbDyns = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{sbbQ});
			if (sbbDyns.size() > 0) {
				sbbIdStr = sbbDyns.get(0).getString("id");
			}

		}

		if (kd.bos.util.StringUtils.isEmpty(sbbIdStr) || "0".equals(sbbIdStr)) {
			return result;
		}


		return getScjydzBySbbId(sbbIdStr, type, vo);
	}

	/**
	 * Returns the part before the first "-", so "A1-02" becomes "A1" and "X-1-2" becomes "X"; a
	 * null or empty value comes back unchanged. getScjydzBySbbId reads the "-" on the unstripped
	 * number to detect a cross-region filing, so only the request's taxCode drops the suffix.
	 */
	public static String getRealNsrsbh(String str) {
		if (kd.bos.util.StringUtils.isEmpty(str)) {
			return str;
		}
		if (str.contains("-")) {
			return str.split("-")[0];
		}
		return str;
	}
}
