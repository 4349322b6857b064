/*
 * Calls a remote tax service over HTTP to collect tax proofs, start and poll declaration-list
 * download tasks, fetch home information and approved-info data. Each public method gets a token
 * through KdDirectDeclareService and returns that result unchanged if it failed. Otherwise it
 * builds a BaseRequestParams envelope (app id, group id, nonce, timestamp, token), adds its
 * business fields and, when an identity is given, login extras. It then signs the envelope and
 * POSTs it as JSON to the configured base URL plus an endpoint path. A reply "code" of "0" gives a
 * success whose data is the raw reply text; any other code gives a failure carrying the reply's
 * "message".
 */
package kd.taxc.tsate.msmessage.service.zwy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.enums.KddlfsMappingEnums;
import kd.taxc.tsate.msmessage.service.KdDirectDeclareService;
import kd.taxc.tsate.msmessage.service.zwy.ZwyRequest;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwyDfsfMappingEnums;

public class ZwyApi {
    /**
     * JSON field names that dealRespResult reads from every reply: "code" holds the status and
     * "message" the text.
     */
    private static final String CODE_NUMBER = "code";
    private static final String MSG_NUMBER = "message";
    private static Log logger = LogFactory.getLog(ZwyApi.class);
    private static String ZWYTOKENKEY = "tsate_zwytoken_key";


    /**
     * 完税证明、清税证明、其他非税证明信息采集接口
     */
    public static ApiResult taxProve(String submitMonth, String skssqq,
                                     String skssqz, String taxCode,
                                     String taxType, IdentityData identityData,
                                     Map<String, Object> extCustomParams) {
        // When the token call fails, no request is built or sent, and the caller receives the
        // token error as is.
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        BaseRequestParams reqparams = getBaseRequstParams((String) tokenResult.getData(),
                identityData);
        // The tax period bounds come from skssqq and skssqz and are sent as periodBegin and
        // periodEnd.
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("periodBegin", skssqq);
        businessParams.put("periodEnd", skssqz);
        businessParams.put("submitMonth", submitMonth);
        businessParams.put("taxCode", taxCode);
        businessParams.put("taxType", taxType);
        reqparams.addBusinessParams(businessParams);
        // getExtralInfo is called here without a null check, so a null identityData throws
        // NullPointerException in this method even though getBaseRequstParams tolerates null.
        Map<String, Object> extraInfo = getExtralInfo(identityData);
        // Caller entries are merged last, so a key present in both maps, such as "dlsf", ends up
        // with the caller's value.
        if (extCustomParams != null) {
            extraInfo.putAll(extCustomParams);
        }
        reqparams.addExtraInfoParams(extraInfo);
        // 生成签名
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        // The URL is the zwy_base_url setting with the endpoint path appended; if that setting is
        // absent, the StringBuilder constructor throws NullPointerException.
        String url = new StringBuilder(baseUrl)
                .append("/taxopenservice/auto-tax/tax-info/get/tax/prove").toString();
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");
        // A reply such as {"code":"1","message":"x"} gives a failed result with message "x". A
        // reply without a code also fails, because "0".equals(null) is false.
        if (!"0".equals(code)) {
            String msg = json.getString("message");
            return ApiResult.fail(msg);
        }
        // On success the raw reply string is the result data; unlike the task methods below, no
        // message is copied onto it.
        return ApiResult.success(rep);
    }

    /**
     * 封装通用参数
     */
    private static BaseRequestParams getBaseRequstParams(String token,
                                                         IdentityData identityData) {
        // The common configuration is read again on every request, so a changed app or group id is
        // picked up by the next call.
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String appCode = configMap.get("zwy_app_id");
        String groupId = configMap.get("zwy_group_id");
        // Each envelope gets its own random UUID nonce and the current time in milliseconds,
        // written as a decimal string.
        String nonce = UUID.randomUUID().toString();
        Long timestamp = System.currentTimeMillis();
        // 封装通用参数
        BaseRequestParams reqParams = new BaseRequestParams();
        reqParams.setAppId(appCode);
        reqParams.setGroupId(groupId);
        reqParams.setNonce(nonce);
        reqParams.setTimestamp(timestamp.toString());
        reqParams.setToken(token);
        // Callers that pass null, such as the task status, download and home-information queries,
        // send no login extras.
        if (identityData != null) {
            reqParams.addExtraInfoParams(getExtralInfo(identityData));
        }
        return reqParams;
    }

    /**
     * 扩展信息
     */
    public static Map<String, Object> getExtralInfo(IdentityData identityData) {
        Map<String, Object> extraInfo = new HashMap<>();
        // The same taxman name and password are sent twice, under the keys username/password and
        // taxmanName/taxmanPwd.
        extraInfo.put("username", identityData.getTaxmanName());
        extraInfo.put("password", identityData.getTaxmanPwd());
        extraInfo.put("taxmanName", identityData.getTaxmanName());
        extraInfo.put("taxmanPwd", identityData.getTaxmanPwd());
        // An unmapped or missing dlsf code falls back to BSR, so "dlsf" always has a value.
        ZwyDfsfMappingEnums dlsfEnum = ZwyDfsfMappingEnums.valueOfKdCode(identityData.getDlsf());
        if (dlsfEnum == null) {
            dlsfEnum = ZwyDfsfMappingEnums.BSR;
        }
        extraInfo.put("dlsf", dlsfEnum.getZwyCode());
        // The login mode is translated from identityData.getLoginType() through
        // KddlfsMappingEnums.
        extraInfo.put("dlfs", KddlfsMappingEnums.getDlfsByCode(identityData.getLoginType()));
        // A nested map under "additionalExtend" carries the value of getUsername as sfzjhm, the
        // phone number, the CA password, and the rack host and port.
        Map<String, Object> additionalExtend = new HashMap<>();
        additionalExtend.put("sfzjhm", identityData.getUsername());
        additionalExtend.put("shPhone", identityData.getTelephoneNum());
        additionalExtend.put("caPwd", identityData.getCapassword());
        additionalExtend.put("rackId", identityData.getJghm());
        additionalExtend.put("rackPort", identityData.getJgport());
        extraInfo.put("additionalExtend", additionalExtend);
        return extraInfo;
    }

    /**
     * 刷新token
     */
    private static ApiResult refreshToken() {
        // Every public method calls this first and stops on a failed result.
        return KdDirectDeclareService.getToken();
    }

    public static ApiResult submitSbqcDownLoadTask(String submitMonth, String taskType,
                                                   String nsrsbh) {
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        // 2.封装参数
        Map<String, Object> businessParams = new HashMap<>(8);
        // The helper signs while businessParams is still empty. The entries are put into the same
        // map afterwards, added again, and genSign runs a second time, so the final signature is
        // made after taxCode and submitMonth are present.
        BaseRequestParams reqparams = getBaseRequstParamsAndBuildSignInfo((String) tokenResult.getData(),
                businessParams, ConnectConfigService.queryIdentityDataByNsrsbh(nsrsbh));
        businessParams.put("taxCode", nsrsbh);
        businessParams.put("submitMonth", submitMonth);
        reqparams.addBusinessParams(businessParams);
        // 生成签名
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String url = new StringBuilder(baseUrl)
                .append("/taxopenservice/auto-tax/tax/startTaxListTask").toString();
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");
        String msg = json.getString("message");
        if (!"0".equals(code)) {
            return ApiResult.fail(msg);
        }

        // On success both the raw reply and its message are returned to the caller.
        ApiResult successResult = ApiResult.success(rep);
        successResult.setMessage(msg);
        return successResult;
    }

    public static ApiResult getSbqcTaskStatus(String taskId) {
        // 1.获取token
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        // A null identity here means the status query carries only the taskId as business data.
        BaseRequestParams reqparams = getBaseRequstParams((String) tokenResult.getData(), null);
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("taskId", taskId);
        reqparams.addBusinessParams(businessParams);
        // 生成签名
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax/getTaskStatus").toString();
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");

        String msg = json.getString("message");
        if (!"0".equals(code)) {
            return ApiResult.fail(msg);
        }
        ApiResult successResult = ApiResult.success(rep);
        successResult.setMessage(msg);
        return successResult;
    }

    public static ApiResult downloadSbqcTaskData(String taskId, String nsrsbh) {
        // 1.获取token
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        BaseRequestParams reqparams = getBaseRequstParams((String) tokenResult.getData(), null);
        Map<String, Object> businessParams = new HashMap<>(8);
        // The download request sends the same taskId as the status query, together with the
        // taxpayer number.
        businessParams.put("taskId", taskId);
        businessParams.put("taxCode", nsrsbh);
        reqparams.addBusinessParams(businessParams);
        // 生成签名
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax/getTaxList").toString();
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");
        String msg = json.getString("message");
        if (!"0".equals(code)) {
            return ApiResult.fail(msg);
        }
        ApiResult successResult = ApiResult.success(rep);
        successResult.setMessage(msg);
        return successResult;
    }

    public static ApiResult declareDataQuery(String taskType, String nsrsbh) {
        // 1.获取token
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        BaseRequestParams reqparams = getBaseRequstParams((String) tokenResult.getData(), null);
        Map<String, Object> businessParams = new HashMap<>(8);
        // The caller's taskType is sent under the field name infoType.
        businessParams.put("infoType", taskType);
        businessParams.put("taxCode", nsrsbh);
        reqparams.addBusinessParams(businessParams);
        // 生成签名
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String url = new StringBuilder(baseUrl)
                .append("/taxopenservice/auto-tax/tax-info/get/home/information").toString();
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");
        String msg = json.getString("message");
        if (!"0".equals(code)) {
            return ApiResult.fail(msg);
        }
        ApiResult successResult = ApiResult.success(rep);
        successResult.setMessage(msg);
        return successResult;
    }

    public static ApiResult downLoadApprovedinfosTask(String nsrsbh) {
        // 1.获取token
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("taxCode", nsrsbh);
        // Params are complete before this call, because the helper signs them immediately and
        // nothing is added afterwards.
        BaseRequestParams reqParams = getBaseRequstParamsAndBuildSignInfo((String) tokenResult.getData(), businessParams,
                ConnectConfigService.queryIdentityDataByNsrsbh(nsrsbh));
        // Only the taxpayer number is logged, not the credentials in the envelope.
        logger.info("zwy approvedInfos task taxCode={}", nsrsbh);
        String rep = ZwyRequest.doPost(buildUrl("/taxopenservice/auto-tax/tax-info/approvedInfos"),
                new HashMap(0), JSON.toJSONString(reqParams));
        // This endpoint starts the approved-info collection with the stored identity attached;
        // downLoadApprovedInfos reads results from the get/approvedInfos path without identity
        // extras.
        return dealRespResult(rep);
    }

    public static ApiResult downLoadApprovedInfos(String nsrsbh) {
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("taxCode", nsrsbh);
        // Passing null for the identity leaves the extra info empty for this read call.
        BaseRequestParams reqParams = getBaseRequstParamsAndBuildSignInfo((String) tokenResult.getData(), businessParams, null);
        logger.info("zwy get approvedInfos taxCode={}", nsrsbh);
        String rep = ZwyRequest.doPost(buildUrl("/taxopenservice/auto-tax/tax-info/get/approvedInfos"),
                new HashMap(0), JSON.toJSONString(reqParams));
        return dealRespResult(rep);
    }

    private static ApiResult dealRespResult(String rep) {
        // Uses the standard "code" and "message" reply fields.
        return dealRespResultByNumber(rep, CODE_NUMBER, MSG_NUMBER);
    }

    /**
     * The field names are parameters, so a reply that uses different keys for its status and text
     * can be handled by the same logic.
     */
    private static ApiResult dealRespResultByNumber(String rep, String codeNumber, String msgNumber) {
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString(codeNumber);
        String msg = json.getString(msgNumber);
        ApiResult result;
        if (!"0".equals(code)) {
            result = ApiResult.fail(msg);
        } else {
            result = ApiResult.success(rep);
        }
        // Both outcomes carry the reply code and message. For example, code "0" gives a success
        // with error code "0", and code "2" gives a failure with error code "2".
        result.setErrorCode(code);
        result.setMessage(msg);
        return result;
    }

    private static String buildUrl(String url) {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String completeUrl = new StringBuilder(baseUrl).append(url).toString();
        return completeUrl;
    }


    /**
     * Builds the envelope, adds the business map and signs it in one step, so every field must be
     * in the map before the call.
     */
    private static BaseRequestParams getBaseRequstParamsAndBuildSignInfo(String data, Map<String,
            Object> businessParams, IdentityData identityData) {
        BaseRequestParams reqparams = getBaseRequstParams(data, identityData);
        reqparams.addBusinessParams(businessParams);
        reqparams.genSign();
        return reqparams;
    }
}
