/*
 * Sends tax-filing requests to a remote reporting service over HTTP and turns its replies into
 * ApiResult objects: company registration and update, declaration, payment, voiding,
 * forced-declaration settings, identification tasks and tax-certificate retrieval. Each request
 * method reads the app code and base URL from CommonInfoUtil.getCommonConfigInfo, fills a
 * parameter map from an SBMessageBaseVo, calls YzfRequest.doPost or doGet, and wraps the reply
 * through CustomApiResult.dealResponse. Blank replies and caught exceptions give code "3" with
 * success false, and most methods do the same for a non-zero reply code. Declare, pay, undo and
 * addJdxxTask then poll queryTaskStatus through dealResponse, and getTaskStatus maps the remote
 * status key onto this class's codes. Shared helpers derive the period code, area code, bank
 * account and tax office.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.yzf.YzfMessageSendConstant;
import kd.taxc.tsate.common.enums.yzf.YzfdlfsMappingEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.yzf.YzfdlsfMappingEnums;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequest;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequestHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Only static methods and a static logger, so no state is held between calls. Data passes between
 * steps through the SBMessageBaseVo argument, which dealAreaCode can write back into, and through
 * the log and popup records that queryTaskStatus updates.
 */
public class YzfDirectDeclareService {

    /**
     * Shared by all methods. Only addCompany and modifyCompany mask password keys before logging
     * their request map.
     */
    private static Log logger = LogFactory.getLog(YzfDirectDeclareService.class);

    /**
     * 新增
     * @param identityData
     * @param vo
     * @return
     */
    public static ApiResult addCompany(IdentityData identityData, SBMessageBaseVo vo) {
        // Registers the company with the remote service. On reply code 0 it returns the company id
        // read from result.qyid as the data of a code-"4" success result. The login fields from
        // identityData are sent twice: once under the gs* keys and again under the older
        // gssfzh/smdl* keys.
        ApiResult apiResult;
        try {
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qymc"     , vo.getOrgName());
            paramMap.put("nsrzgdm"  , "001");
            // xzqhid is the declaration area sbdq looked up in the shared area map. An area
            // missing from the map puts null under xzqhid.
            paramMap.put("xzqhid"   , YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq()));
            // The login type code of identityData is translated into the remote login-mode value
            // before sending.
            paramMap.put("gsdlfs"   , YzfdlfsMappingEnums.getDlfsByCode(identityData.getLoginType()));
            paramMap.put("nsrsbh"   , vo.getNsrsbh());
            // 如果是代理人登录，需要传递代理人类型
            if (EmptyCheckUtils.isNotEmpty(identityData.getDlsf())) {
                paramMap.put("gsjbrlx", YzfdlsfMappingEnums.getDlsfByCode(identityData.getDlsf()));
            }
            // 税务所
            DynamicObject taxoffice = getTaxoffice(vo);
            if (taxoffice != null) {
                paramMap.put("gszgswjg" , taxoffice.getString("name"));
            }
            paramMap.put("generalMode", true);
            paramMap.put("gsbdsjh"  , identityData.getTelephoneNum());
            paramMap.put("gsclientyhm" , identityData.getTaxmanName());
            paramMap.put("gsclientmm"  , identityData.getTaxmanPwd());
            paramMap.put("gscadlmm"    , identityData.getCapassword());
            paramMap.put("gsdlyhm"     , identityData.getUsername());
            paramMap.put("gsdlmm"      , identityData.getPassword());
            // 老接口账号登录
            paramMap.put("gssfzh"      , identityData.getUsername());
            paramMap.put("gszjlx"      , "1");
            paramMap.put("smdlmm"      , identityData.getTaxmanPwd());
            paramMap.put("smdlyhm"     , identityData.getTaxmanName());

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            // If yzf_base_url is missing from the config, new StringBuilder(null) throws
            // NullPointerException. The catch below turns that into a code-"3" failure with the
            // exception text.
            String url = new StringBuilder(baseUrl).append("/open/api/user/company/add").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // 密码字段脱敏后再记录日志
            Map<String, Object> logParamMap = new HashMap<>(paramMap);
            // Masking works on a copy, so the real paramMap still carries the passwords to the
            // request. Every key ending in "mm" whose value is non-null is shown as six asterisks;
            // this covers gsclientmm, gscadlmm, gsdlmm and smdlmm.
            logParamMap.replaceAll((key, value) -> key.endsWith("mm") && value != null ? "******" : value);
            logger.info("请求参数={}", JsonUtil.toJson(logParamMap));
            // 请求
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));
            logger.info("nsrsbh = {} 接口返回值={}", vo.getNsrsbh(), response);

            // A blank reply returns at once. A reply that parses to null reaches the same message
            // in the else branch below, so callers see both cases alike.
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("新增企业接口返回为空", "YzfDirectDeclareService_0", "taxc-tsate-mservice", new Object[0]);
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            // 处理返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null) {
                // 接口调用成功
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    // result is cast to a Map with no null check. A success reply without result
                    // makes qyid.get throw, and the catch reports a processing exception instead.
                    Map qyid = (Map) responseMap.get("result");
                    apiResult = CustomApiResult.dealResponse(qyid.get("qyid"),String.valueOf(responseMap.get("message")), "4", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            } else {
                String message = ResManager.loadKDString("新增企业接口返回为空", "YzfDirectDeclareService_0", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            // The localized template gets the exception message inserted, so the caller sees the
            // cause in the result message.
            String message = String.format(ResManager.loadKDString("新增企业处理异常, %s。", "YzfDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("新增企业处理异常："+e);
            logger.error(ExceptionUtil.toString(e));
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }

        return apiResult;

    }

    /**
     * 修改
     * @param vo
     * @param identityData
     * @return
     */
    public static ApiResult modifyCompany(SBMessageBaseVo vo, IdentityData identityData) {
        // Sends the same fields as addCompany plus qyid, to the modify endpoint. On success no
        // data is returned, only the reply message with code "4".
        ApiResult apiResult;
        try {
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            paramMap.put("qymc"     , vo.getOrgName());
            paramMap.put("nsrzgdm"  , "001");
            // Same area lookup as in addCompany; an unmapped sbdq sends null under xzqhid.
            paramMap.put("xzqhid"   , YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq()));
            paramMap.put("gsdlfs"   , YzfdlfsMappingEnums.getDlfsByCode(identityData.getLoginType()));
            paramMap.put("nsrsbh"   , vo.getNsrsbh());
            // 如果是代理人登录，需要传递代理人类型
            if (EmptyCheckUtils.isNotEmpty(identityData.getDlsf())) {
                paramMap.put("gsjbrlx", YzfdlsfMappingEnums.getDlsfByCode(identityData.getDlsf()));
            }
            // 税务所
            DynamicObject taxoffice = getTaxoffice(vo);
            if (taxoffice != null) {
                paramMap.put("gszgswjg" , taxoffice.getString("name"));
            }
            paramMap.put("generalMode", true);
            paramMap.put("gsbdsjh"  , identityData.getTelephoneNum());
            paramMap.put("gsclientyhm" , identityData.getTaxmanName());
            paramMap.put("gsclientmm"  , identityData.getTaxmanPwd());
            paramMap.put("gscadlmm"    , identityData.getCapassword());
            paramMap.put("gsdlyhm"     , identityData.getUsername());
            paramMap.put("gsdlmm"      , identityData.getPassword());
            // 老接口账号登录
            paramMap.put("gssfzh"      , identityData.getUsername());
            paramMap.put("gszjlx"      , "1");
            paramMap.put("smdlmm"      , identityData.getTaxmanPwd());
            paramMap.put("smdlyhm"     , identityData.getTaxmanName());

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/user/company/modify").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // 密码字段脱敏后再记录日志
            Map<String, Object> logParamMap = new HashMap<>(paramMap);
            // Same masking as in addCompany: keys ending in "mm" are hidden in the log copy only.
            logParamMap.replaceAll((key, value) -> key.endsWith("mm") && value != null ? "******" : value);
            logger.info("请求参数={}", JsonUtil.toJson(logParamMap));
            // 请求
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));
            logger.info("nsrsbh = {} 接口返回值={}", vo.getNsrsbh(), response);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("修改企业接口返回为空", "YzfDirectDeclareService_13", "taxc-tsate-mservice", new Object[0]);
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            // 处理返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null) {
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "4", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            } else {
                String message = ResManager.loadKDString("修改企业接口返回为空", "YzfDirectDeclareService_13", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("修改企业处理异常，%s。", "YzfDirectDeclareService_14", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("修改企业处理异常："+e);
            logger.error(ExceptionUtil.toString(e));
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 申报
     * @param vo
     * @return
     */
    public static ApiResult declare(SBMessageBaseVo vo) {
        // Declaration runs in two stages. First, MessageService.collectionData builds the filing
        // body and it is written to the detail log. Then that body is posted with the task keys in
        // the query string. On reply code "0" the method does not return the reply itself; it
        // polls task type "5" through dealResponse until the task ends or the retries run out.
        ApiResult apiResult;
        try {
            // 数据组装
            MessageSend send = new MessageSend();
            send.setMsgtype("declare");
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(vo.getBusinessType());
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.YZF.getName());
            // The request body is the collected message for this business id, type and area, plus
            // the taxpayer number. paramMap is not the body. The same string is logged and posted.
            String reqContent = MessageService.collectionData(send, null, vo.getNsrsbh());
            // The detail log is written under vo.getId() before the POST, so a record exists even
            // if the request then fails.
            DirectDeclareLogUtils.dealDetailLog(new StringBuilder(reqContent), vo.getId());

            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyId",vo.getQybdid());
            // kjnd and kjqj are the year and month of the period end date skssqz. Unlike
            // queryTaskStatus, there is no fallback to today here.
            paramMap.put("kjnd",DateUtils.getYearOfDate(vo.getSkssqz()));
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz()));
            paramMap.put("version","version3");

            // nsqxdm is the period code from getTaxLimit. For example, a period that DateUtils
            // names "season" sends "2".
            paramMap.put("nsqxdm" , getTaxLimit(vo.getSkssqq(),vo.getSkssqz()));

            // subType is sent only for version type "gzsb", with the value "4". Any other version
            // type sends no subType.
            if (StringUtils.isNotBlank(vo.getVersionType())){
                if ("gzsb".equals(vo.getVersionType())){
                    paramMap.put("subType","4");
                }
            }

            // These parameters travel in the query string because the body is already taken by
            // reqContent.
            String urlParam = buildUrlParams(paramMap);

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/declare").append("?").append(urlParam).toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);


            // The POST body is the collected declaration message, not a JSON of paramMap.
            String response = YzfRequest.doPost(url, httpHeader,  reqContent);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "YzfDirectDeclareService_2", "taxc-tsate-mservice", new Object[0]);
                 apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                 return apiResult;
            }

            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null) {
                // Code "0" only means the task was accepted. The returned result comes from
                // polling the task status, not from this reply.
                if ("0".equals(responseMap.get("code"))) {
                    apiResult = dealResponse(vo, "5");
                } else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            } else {
                String message = ResManager.loadKDString("下发申报任务返回为空", "YzfDirectDeclareService_2", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("申报处理异常， %s。", "YzfDirectDeclareService_3", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("申报处理异常："+e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    private static ApiResult dealResponse(SBMessageBaseVo vo, String type) throws Exception {
        // Polls queryTaskStatus for the given task type. If the first query succeeds with code "1"
        // or "2", it queries again, stopping when a query fails or reports "3" or "4". The counter
        // allows at most four more queries (times 1 to 4), five in total. For example, "2" then
        // "2", "2", "4" stops after the third retry and returns "4". Any other first result is
        // returned unchanged. After the last retry the final result is returned even if it is
        // still "2".
        ApiResult apiResult = queryTaskStatus(vo, type);
        // 任务未完成时继续查询
        if (apiResult.getSuccess() && ("1".equals(apiResult.getErrorCode()) || "2".equals(apiResult.getErrorCode()))) {
            logger.info("任务已下发+"+apiResult.getErrorCode()+"重试开始");
            boolean isCompleted = false;
            int times = 0;
            do {
                times++;
                apiResult = queryTaskStatus(vo, type);
                if (!apiResult.getSuccess() || "3".equals(apiResult.getErrorCode()) || "4".equals(apiResult.getErrorCode())) {
                    isCompleted = true;
                }
            } while (!isCompleted && times <= 3);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * 扣款
     * @param vo
     * @return
     */
    public static ApiResult pay(SBMessageBaseVo vo) {
        // Payment posts the period, the report name for the business type, the bank account and
        // the amount, then polls task type "8" on code "0". While that task is in progress,
        // queryTaskStatus marks the log record as paying.
        ApiResult apiResult = new ApiResult();
        try {
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            // sbbmc comes from the tax type map keyed by business type. An unmapped type sends
            // null.
            paramMap.put("sbbmc", YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz()));
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz()));
            // 银行信息
            dealBankInfo(vo, paramMap);

            paramMap.put("nsqxdm" , getTaxLimit(vo.getSkssqq(), vo.getSkssqz()));

            // money is passed exactly as getYbtse holds it; no rounding or formatting happens
            // here.
            paramMap.put("money",vo.getYbtse());

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/payment").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // Unlike declare, payment sends its parameters as a JSON body, with no query string.
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发扣款任务返回为空", "YzfDirectDeclareService_4", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null) {
                if ("0".equals(responseMap.get("code"))) {
                    apiResult = dealResponse(vo, "8");
                } else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            } else {
                String message = ResManager.loadKDString("下发扣款任务返回为空", "YzfDirectDeclareService_4", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("扣款处理异常，%s。", "YzfDirectDeclareService_5", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("扣款处理异常："+e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    private static void dealBankInfo(SBMessageBaseVo vo, Map<String, Object> paramMap) {
        // Picks the payment account from the org's tctb_tax_main entry rows. The first row flagged
        // taxacct supplies xyh (tripleaggrement) and yhzh (bankacct); with no flagged row, the
        // first row is used. For rows [A false, B true] B is sent; for [A false, B false] A is
        // sent. With no org, no record or no rows, only yhzh is set, to the localized default-bank
        // text, and xyh is left out. A non-numeric org makes Long.valueOf throw, and pay's catch
        // reports it.
        if (EmptyCheckUtils.isNotEmpty(vo.getOrg())) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "entryentity.tripleaggrement,entryentity.bankacct,entryentity.taxacct", new QFilter[]{new QFilter("orgid", "=", Long.valueOf(vo.getOrg()))});
            if (null != d) {
                DynamicObjectCollection objs = d.getDynamicObjectCollection("entryentity");

                if (CollectionUtils.isNotEmpty(objs)) {
                    Optional<DynamicObject> optional = objs.stream().filter(a -> a.getBoolean("taxacct")).findFirst();
                    if (optional.isPresent()) {
                        paramMap.put("xyh", optional.get().getString("tripleaggrement"));
                        paramMap.put("yhzh", optional.get().getString("bankacct"));
                    } else {
                        paramMap.put("xyh", objs.get(0).getString("tripleaggrement"));
                        paramMap.put("yhzh", objs.get(0).getString("bankacct"));
                    }
                } else {
                    paramMap.put("yhzh", ResManager.loadKDString("默认银行", "YzfDirectDeclareService_12", "taxc-tsate-mservice", new Object[0]));
                }
            } else {
                paramMap.put("yhzh", ResManager.loadKDString("默认银行", "YzfDirectDeclareService_12", "taxc-tsate-mservice", new Object[0]));
            }
        } else {
            paramMap.put("yhzh", ResManager.loadKDString("默认银行", "YzfDirectDeclareService_12", "taxc-tsate-mservice", new Object[0]));
        }
    }

    /**
     * 根据申报主体，将企业信息登记页面的主管税务所维护的信息带入
     * @param vo
     * @return
     */
    private static DynamicObject getTaxoffice(SBMessageBaseVo vo) {
        // Looks up the org's tax-main record and returns its taxoffice reference. The result is
        // null when there is no org or no record. The org must be numeric for Long.valueOf.
        if (EmptyCheckUtils.isNotEmpty(vo.getOrg())) {
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id,taxoffice", new QFilter[]{new QFilter("orgid", "=", Long.valueOf(vo.getOrg()))});
            if(null != taxMain){
               return taxMain.getDynamicObject("taxoffice");
            }
        }
        return null;
    }

    /**
     * 完税下发
     * @param vo
     * @return
     */
    public static ApiResult addCertificateTask(SBMessageBaseVo vo,IdentityData identityData) {
        // Asks the remote service to prepare tax certificates for the period and report type held
        // under the SbpzMessageVo keys. On code "0" it calls getCertificateTaskUrls once for the
        // links instead of polling. An in-progress "2" from that call is therefore returned as is.
        ApiResult apiResult = new ApiResult();
        try {
            String url;
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ)));
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ)));
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);

            // The combined type fcscztdsys is narrowed to fcs or cztdsys by matching the taxtype
            // param against the DeclareTaxType base codes. A taxtype that matches neither keeps
            // the combined name, and sbbname is then looked up under fcscztdsys.
            if ("fcscztdsys".equals(declareType)){
                String taxcode = (String)vo.getParams().get("taxtype");
                if (DeclareTaxType.FCS.getBaseTaxCode().equals(taxcode)){
                    declareType = "fcs";
                } else if (DeclareTaxType.CZTDSYS.getBaseTaxCode().equals(taxcode)){
                    declareType = "cztdsys";
                }
            }

            paramMap.put("subType", vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE));
            // The period code uses the SKSSQQ and SKSSQZ dates from the vo's keyed values, not
            // getSkssqq/getSkssqz.
            String nsqxdm = getTaxLimit(vo.getDate(SbpzMessageVo.Key.SKSSQQ), vo.getDate(SbpzMessageVo.Key.SKSSQZ));
            paramMap.put("nsqxdm", nsqxdm);
            paramMap.put("sbbname", YzfMessageSendConstant.getTaxTypeMap().get(declareType));

            // 地区，区县
            dealAreaCode(vo, paramMap);

            // This call runs after the period and area keys are in paramMap and after declareType
            // has been narrowed. Whatever it leaves in paramMap is what gets posted.
            YzfRequestHelper.adjustKjqjForFcsCztdsys(vo, paramMap, declareType);

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

             url = new StringBuilder(baseUrl).append("/open/api/report/task/addCertificateTask").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            logger.info("yzf申报凭证下载请求任务开始"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载请求任务参数"+JsonUtil.toJson(paramMap));
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));

            logger.info("yzf申报凭证下载请求任务结束"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载请求任务返回"+response);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发完税任务返回为空", "YzfDirectDeclareService_6", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            // 处理返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null) {
                if ("0".equals(responseMap.get("code"))) {
                    apiResult = dealCertificateTaskResponse(vo);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            } else {
                String message = ResManager.loadKDString("下发完税任务返回为空", "YzfDirectDeclareService_6", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("新增完税任务处理异常：%s。", "YzfDirectDeclareService_7", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("新增完税任务处理异常："+e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 申报凭证下载
     */
    public static ApiResult getCertificateTaskUrls(SBMessageBaseVo vo){
        // Rebuilds the same parameters as addCertificateTask and asks for the certificate links.
        // getCertificateTaskStatus maps the reply from its top-level code. A reply that parses to
        // null leaves the empty ApiResult created here.
        ApiResult apiResult = new ApiResult();
        try {
            String url;
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ)));
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ)));
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
            // Same narrowing of fcscztdsys to fcs or cztdsys as in addCertificateTask, so both
            // calls send the same sbbname.
            if ("fcscztdsys".equals(declareType)){
                String taxcode = (String)vo.getParams().get("taxtype");
                if (DeclareTaxType.FCS.getBaseTaxCode().equals(taxcode)){
                    declareType = "fcs";
                } else if (DeclareTaxType.CZTDSYS.getBaseTaxCode().equals(taxcode)){
                    declareType = "cztdsys";
                }
            }
            paramMap.put("subType", vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE));
            String nsqxdm = getTaxLimit(vo.getDate(SbpzMessageVo.Key.SKSSQQ), vo.getDate(SbpzMessageVo.Key.SKSSQZ));
            paramMap.put("nsqxdm", nsqxdm);
            paramMap.put("sbbname", YzfMessageSendConstant.getTaxTypeMap().get(declareType));

            // 地区，区县
            dealAreaCode(vo, paramMap);

            YzfRequestHelper.adjustKjqjForFcsCztdsys(vo, paramMap, declareType);

            String urlParam = buildUrlParams(paramMap);

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

             url = new StringBuilder(baseUrl).append("/open/api/report/task/getCertificateTaskUrls").append("?").append(urlParam).toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            logger.info("yzf申报凭证下载查询任务结果开始"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载请求查询任务结参数"+JsonUtil.toJson(paramMap));
            // The parameters go both into the URL built above and into the paramMap argument of
            // doGet.
            String response = YzfRequest.doGet(url,httpHeader,paramMap);
            logger.info("yzf申报凭证下载查询任务结果结束"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载查询任务结果返回"+response);

            if (StringUtils.isBlank(response)){
                String message = ResManager.loadKDString("查询完税任务状态返回为空。", "YzfDirectDeclareService_8", "taxc-tsate-mservice", new Object[0]);
                return CustomApiResult.dealResponse(null, message, "3", false);

            }
            // 处理返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null){
                // The top-level code is mapped here rather than through getTaskStatus, because
                // this reply carries a list of links, not a status map.
                apiResult = getCertificateTaskStatus(responseMap);
            }

        }catch (Exception e){
            String message = String.format(ResManager.loadKDString("获取完税凭证处理异常， %s。", "YzfDirectDeclareService_9", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("获取完税凭证处理异常："+e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 完税下发处理
     * @return
     * @throws Exception
     */
    private static ApiResult dealCertificateTaskResponse(SBMessageBaseVo vo) throws Exception {
    // Delegates to getCertificateTaskUrls once. A certificate task that is not ready yet comes
    // back as code "2" and is not retried.
    ApiResult apiResult = YzfDirectDeclareService.getCertificateTaskUrls(vo);
    return apiResult;

    }

    /**
     * 查询任务状态
     * @param vo
     * @param type
     * @return
     */
    public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String type) {
        // Queries one task's status by type and converts the reply through getTaskStatus. It has
        // two side effects. While the mapped code is "2", it writes declaring or paying into the
        // log record for types "5" and "8". For declaration replies flagged needforce, it stores
        // popup data built from the matching force entry.
        ApiResult apiResult = new ApiResult();
        String response = null;
        try {
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            // 无申报所属期止时取当前日期
            if(vo.getSkssqz() != null){
                paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz()));
                paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz()));
            }else{
                paramMap.put("kjnd", DateUtils.getYearOfDate(new Date()));
                paramMap.put("kjqj", DateUtils.getMonthOfDate(new Date()));
            }

            if (EmptyCheckUtils.isNotEmpty(vo.getBusinessType())){
                // sbbmc is sent only when a business type is set; otherwise the key is absent from
                // the query.
                paramMap.put("sbbmc", YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            }

            // nsqxdm needs both ends of the period, so it is left out when either date is null.
            if(vo.getSkssqz() != null && vo.getSkssqq() != null){
                paramMap.put("nsqxdm" , getTaxLimit(vo.getSkssqq(),vo.getSkssqz()));
            }

            // The calls shown pass "5" for declare, "8" for pay, "11" for undo and "2" for
            // identification.
            paramMap.put("type",type);
            String urlParam = buildUrlParams(paramMap);

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/query").append("?").append(urlParam).toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            response = YzfRequest.doGet(url,httpHeader,paramMap);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空", "YzfDirectDeclareService_10", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            //返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null){
                apiResult = getTaskStatus(responseMap,type);

                // Code "2" is treated as still processing. The accumulated message is stored with
                // the status field that matches the task type. Other task types are only logged.
                if (StringUtils.equals("2",apiResult.getErrorCode())){
                    logger.info("yzf处理中"+ JsonUtil.toJson(apiResult));
                    StringBuilder msg = new StringBuilder();
                    if (StringUtils.isNotEmpty(apiResult.getMessage())){
                        msg.append(apiResult.getMessage());
                    }
                    if ("5".equals(type)){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),"declarestatus","declaring","1",msg);
                    }else if ("8".equals(type)){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),"paystatus","paying","1",msg);
                    }
                }

                // The forced-declaration check reads result straight from the raw reply, whatever
                // status was mapped above, and only for type "5".
                Map<String,Object> resultMap = (Map<String, Object>) responseMap.get("result");
                if ("5".equals(type) && resultMap != null ){
                    Object needforce = resultMap.get("needforce");
                    if (needforce != null){
                        // needforce is cast to Boolean, so it must arrive as a JSON boolean. Any
                        // other type throws ClassCastException, and the catch turns the whole
                        // query into a code-"3" failure.
                        if ((Boolean)needforce){
                            Object forceCodeData = resultMap.get("forceCodeList");
                            if (EmptyCheckUtils.isNotEmpty(forceCodeData)){
                                List<Map<String,Object>> forceCodeList = (List<Map<String, Object>>) forceCodeData;
                                for (Map<String,Object> forceCodeObj:forceCodeList) {
                                    String forceCode = (String)forceCodeObj.get("forceCode");
                                    // Only the first entry with forceCode "510012" produces popup
                                    // data. The loop stops there, and other force codes are
                                    // ignored at this point.
                                    if ("510012".equals(forceCode)){
                                        JSONObject dialogDto = buildDialogObject(forceCodeObj);
                                        JSONObject popupObj = new JSONObject();
                                        popupObj.put("taxDialogDto",dialogDto);
                                        // The dialog is wrapped under taxDialogDto and stored
                                        // under the business id. addSbQzsbBean later reads the
                                        // answers back through buildPopupFromData using the same
                                        // id.
                                        TasteDeclarePopupBusiness.initYzfPopupData(vo.getBusinessId(), JSONObject.toJSONString(popupObj));
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("获取结果处理异常，%s。", "YzfDirectDeclareService_11", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("处理异常："+e);
            // The raw reply is logged only if the request returned before the failure.
            if (response != null){
                logger.error("查询结果："+response);
            }
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null,message, "3", false);
        }
        return apiResult;
    }

    private static JSONObject buildDialogObject(Map<String, Object> forceCodeObj) {
        // Builds the dialog description for one force entry. keyWord is the force code, memo its
        // description, and area its area code. Two options follow: a type-"0" option coded with
        // the force code, and a type-"1" option coded forceDesc.
        JSONObject dialogDto = new JSONObject();
        JSONObject dialogOption1 = new JSONObject();
        JSONObject dialogOption2 = new JSONObject();

        // 名字当前认为是项目名称
        dialogDto.put("projectName",ResManager.loadKDString("云账房强制申报配置", "YzfDirectDeclareService_29", "taxc-tsate-mservice", new Object[0]));
        String forceCode = (String)forceCodeObj.get("forceCode");
        dialogDto.put("keyWord",forceCode);
        dialogDto.put("memo",forceCodeObj.get("forceDesc"));
        dialogDto.put("area",forceCodeObj.get("areaCode"));
        // Option ids are the entry's id and the id plus one. A missing id gives 0 and 1, and an id
        // of 37 gives 37 and 38. A non-numeric id makes Integer.parseInt throw, which reaches
        // queryTaskStatus's catch.
        int forceId = forceCodeObj.get("id") == null ? 0 : Integer.parseInt(String.valueOf(forceCodeObj.get("id")));
        dialogOption1.put("id",forceId);
        dialogOption1.put("optionId",forceId);
        dialogOption1.put("optionType","0");
        dialogOption1.put("optionName", ResManager.loadKDString("其他", "YzfDirectDeclareService_30", "taxc-tsate-mservice", new Object[0]));
        dialogOption1.put("optionCode",forceCode);
        dialogOption1.put("leafNode","0");
        dialogOption2.put("id",forceId+1);
        dialogOption2.put("optionId",forceId+1);
        dialogOption2.put("optionType","1");
        dialogOption2.put("optionName",ResManager.loadKDString("备注", "YzfDirectDeclareService_31", "taxc-tsate-mservice", new Object[0]));
        // These optionCode values become request keys later: addSbQzsbBean puts each selected
        // option's value under its optionCode.
        dialogOption2.put("optionCode","forceDesc");
        dialogOption2.put("leafNode","0");

        dialogDto.put("taxDialogOptionList",Arrays.asList(dialogOption1,dialogOption2));
        return dialogDto;
    }

    /**
     * 作废
     * @param vo
     */
    public static ApiResult undo(SBMessageBaseVo vo) {
        // Voids the declaration for the period and report type. On code "0" it polls task type
        // "11" through dealResponse.
        ApiResult apiResult = new ApiResult();
        try {
            // 请求参数
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            paramMap.put("kjnd",DateUtils.getYearOfDate(vo.getSkssqz()));
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz()));
            paramMap.put("sbbmc", YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));

            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/undo").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发作废任务返回为空", "YzfDirectDeclareService_17", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            //返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response,Map.class);

            if (responseMap != null){
                if ("0".equals(responseMap.get("code"))){
                    apiResult = dealResponse(vo, "11");
                }else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            }else {
                String message = ResManager.loadKDString("下发作废任务返回为空", "YzfDirectDeclareService_17", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("漏报检查处理异常， %s。", "YzfDirectDeclareService_16", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("下发作废任务处理异常："+e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 强制申报配置
     * @param vo
     * @return
     */
    public static ApiResult addSbQzsbBean(SBMessageBaseVo vo){
        // Sends forced-declaration settings as one JSON array, with one object per code in
        // vo.getForceCodes(). With no codes it returns the empty ApiResult created here and sends
        // no request, so the caller gets neither a success nor a failure code.
        ApiResult apiResult = new ApiResult();
        try {

            List<Map<String,Object>> paramMaps = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(vo.getForceCodes())){
                String sbbid = vo.getBusinessId();
                for (String forceCode:vo.getForceCodes()){
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("qymc",vo.getOrgName());
                    paramMap.put("qyId", vo.getQybdid());
                    paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz()));
                    paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz()));
                    paramMap.put("forceCode",forceCode);
                    // For code "510012" the answers saved from the popup are merged in, each under
                    // its optionCode. These keys are put before nsqxdm, sbbname and areaCode, so
                    // an option using one of those codes would be overwritten by them.
                    if ("510012".equals(forceCode)){
                        // 带入弹窗中填写的选项
                        PopupFromDataVo popupFromData = TasteDeclarePopupBusiness.buildPopupFromData(sbbid, SupplierEnum.YZF);
                        if ((popupFromData != null) && (popupFromData.getSelectOptions() != null)) {
                            for (SelectOptionVo option : popupFromData.getSelectOptions()) {
                                paramMap.put(option.getOptionCode(), option.getOptionValue());
                            }
                        }
                    }
                    paramMap.put("nsqxdm" , getTaxLimit(vo.getSkssqq(),vo.getSkssqz()));
                    paramMap.put("sbbname", YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
                    // Only the first two characters of the area code are sent. Here the area comes
                    // straight from vo.getSbdq(), without the taxpayer-number fallback that
                    // dealAreaCode uses.
                    String areaCode = (String) YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq());
                    if (StringUtils.isNotBlank(areaCode)){
                        paramMap.put("areaCode",  areaCode.substring(0, 2));
                    }

                    paramMaps.add(paramMap);
                }
            }else {
                return apiResult;
            }

            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/addSbQzsbBean").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // All settings go in one call. A failure reply covers the whole batch, with no
            // per-code result.
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMaps));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("强制申报配置接口返回为空。", "YzfDirectDeclareService_21", "taxc-tsate-mservice", new Object[0]);
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            // 处理返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            if (responseMap != null) {
                // 接口调用成功
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    // Success returns code "4" directly; no task polling follows this call.
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "4", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            } else {
                String message = ResManager.loadKDString("强制申报配置接口返回为空。", "YzfDirectDeclareService_21", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        }catch (Exception e){
            String message = String.format(ResManager.loadKDString("新增企业处理异常, %s。", "YzfDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("新增企业处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 企业鉴定信息任务
     */
    public static ApiResult addJdxxTask(SBMessageBaseVo vo) {
        // Starts an identification-info task for the current year and month, ignoring the vo's
        // period. On code "0" it polls task type "2". The polling query itself uses the vo's
        // skssqz when present, so the query period can differ from the one posted here.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("qyid",vo.getQybdid());
            paramMap.put("kjnd",DateUtils.getYearOfDate(new Date()));
            paramMap.put("kjqj", DateUtils.getMonthOfDate(new Date()));
            Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/addJdxxTask").toString();

            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发企业鉴定信息任务返回为空。", "YzfDirectDeclareService_22", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            //返回结果
            Map<String, Object> responseMap = JsonUtil.fromJson(response,Map.class);

            if (responseMap != null){
                if ("0".equals(responseMap.get("code"))){
                    apiResult = dealResponse(vo, "2");
                }else {
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
                }
            }else {
                String message = ResManager.loadKDString("下发企业鉴定信息任务返回为空。", "YzfDirectDeclareService_22", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("企业鉴定信息任务处理异常，%s。", "YzfDirectDeclareService_23", "taxc-tsate-mservice", new Object[0]), e.getMessage());
            logger.error("下发企业鉴定信息任务处理异常："+e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }


    private static String buildUrlParams(Map<String, Object> paramMap) {
        // Joins entries as key=value pairs separated by '&', in the HashMap's iteration order,
        // with each value appended as its string form; a null value becomes the text null. For
        // example, {type=5, qyid=12} gives either type=5&qyid=12 or qyid=12&type=5. An empty map
        // gives an empty string, which leaves a bare '?' on the URL.
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iterator = paramMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            stringBuilder.append(item.getKey()).append('=').append(item.getValue());
            if (iterator.hasNext()) {
                stringBuilder.append('&');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 报文解析
     * @param responseMap
     * @param type
     * @return
     */
    private static ApiResult getTaskStatus(Map<String,Object> responseMap,String type) {
        // Turns a task-query reply into an ApiResult. A non-zero reply code gives a failed
        // code-"3" result. A reply with no result or no result.status map returns the empty
        // ApiResult created here. Otherwise the first key of status is the remote state, and its
        // value is appended to result.message.
        ApiResult apiResult = new ApiResult();


        if (!StringUtils.equals("0", String.valueOf(responseMap.get("code")))) {
            apiResult = CustomApiResult.dealResponse(null,String.valueOf(responseMap.get("message")), "3", false);
        }else {
            Map<String,Object> result = (Map<String, Object>) responseMap.get("result");
            if (result != null){
                //获取状态信息
                Map<String,Object> statusMap = (Map<String, Object>) result.get("status");
                if (statusMap != null){
                    boolean isSuccess = true;
                    String status = null;

                    String message = String.valueOf(result.get("message"));

                    // Only the first non-null key is read, because of the break. A missing or
                    // "null" message starts as a single space, and <br/> is removed after
                    // appending. For example, a null message with status {"2": "done<br/>"} gives
                    // " done".
                    for (Map.Entry<String, Object> entry : statusMap.entrySet()) {
                        status = entry.getKey();
                        if (status == null){
                            continue;
                        }
                        if (message == null || "null".equals(message)){
                            message = " ";
                        }
                        message = message + entry.getValue().toString();
                        message = message.replace("<br/>","");
                        break;
                    }

                    // Remote state to local code: "0" or "3" become failure "3"; "2" becomes "4";
                    // "1" becomes "2"; "4" or blank become "1". An empty status map leaves status
                    // null, which counts as blank and gives "1". Any other key passes through
                    // unchanged with success true, and dealResponse stops polling on it.
                    if ("3".equals(status) || "0".equals(status)){
                        isSuccess = false;
                        status = "3";
                    }else if ("2".equals(status)){
                        status = "4";
                    }else if ("1".equals(status)){
                        status = "2";
                    }else if ("4".equals(status) || StringUtils.isBlank(status)){
                        status = "1";
                    }

                   // The data is the whole result object serialized as JSON, so callers get the
                   // status map and any force details along with it.
                   apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(result), message, status, isSuccess);
                }
            }
        }

        return apiResult;

    }

    /**
     * 完税证明下载接口链接处理
     * @param responseMap
     * @return
     */
    private static ApiResult getCertificateTaskStatus(Map<String, Object> responseMap) {
        // Maps the top-level reply code directly: "0" to success "4", "1" to success "2", and
        // anything else to failure "3". A missing code is read as the text "null" and also gives
        // "3".
        ApiResult apiResult;
        String status = String.valueOf(responseMap.get("code"));
        boolean isSuccess = true;

        if ("0".equals(status)) {
            status = "4";
        } else if ("1".equals(status)) {
            status = "2";
        } else {
            isSuccess = false;
            status = "3";
        }

        // When result is present it is cast to a list of maps and serialized as the data. Without
        // it, only the message and code are returned.
        if (responseMap.get("result") != null){
            List<Map<String,Object>> result = (List<Map<String, Object>>) responseMap.get("result");
            apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(result),String.valueOf(responseMap.get("message")), status, isSuccess);
        }else {
            apiResult = CustomApiResult.dealResponse(null,String.valueOf(responseMap.get("message")), status, isSuccess);
        }
        return apiResult;
    }

    /**
     * 申报期间转换
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static String getTaxLimit(Date skssqq,Date skssqz) {
        // Converts the period name from DateUtils.getTaxLimit into the remote nsqxdm code: month
        // 1, season 2, halfyear 3, year 4, single 5. Any other name, including null, gives an
        // empty string, and callers still put that value into their maps.
        String taxLimit = DateUtils.getTaxLimit(skssqq,skssqz);
        if ("season".equals(taxLimit)){
            return  "2";
        }else if ("year".equals(taxLimit)){
            return  "4";
        }else if ("month".equals(taxLimit)){
            return "1";
        }else if ("single".equals(taxLimit)){
            return "5";
        }else if ("halfyear".equals(taxLimit)){
            return "3";
        }
        return "";
    }

    /**
     * 地区，区县处理
     * @param vo
     * @param paramMap
     */
    private static void dealAreaCode(SBMessageBaseVo vo, Map<String, Object> paramMap) {
        // Resolves the declaration area and sends its first two characters as areaCode. When sbdq
        // is empty or the text "null", the area is looked up from the taxpayer number and written
        // back into the vo, so later uses of the same vo see it. If no area is found or it is
        // unmapped, areaCode is left out.
        String sbdq = vo.getSbdq();
        if (StringUtils.isEmpty(sbdq) || "null".equals(sbdq)){
            String nsrsbh = vo.getNsrsbh();
            if (nsrsbh != null){
                DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(nsrsbh);
                if (obj != null){
                    sbdq = obj.getString("xzqh");
                    vo.setSbdq(sbdq);
                }
            }
        }
        // vo.getSbdq() is read again here; after the write-back above it matches the local value.
        // A mapped six-character code contributes only its first two characters.
        String areaCode =  (String) YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq());
        if (StringUtils.isNotBlank(areaCode)){
            paramMap.put("areaCode",  areaCode.substring(0, 2));
        }
    }
}
