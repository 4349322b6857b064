/*
 * Static helpers that wrap SingporeApi calls for CorpPass authorization and return submission,
 * turning each API response into a TaxResult. A signed state string ties an authorization round
 * trip to a task record. getState builds it when the login URL is requested, and
 * verifyCallbackState and getParamsFromCallbackState check and split it when the callback comes
 * back. The state is tenant url, task record id, millisecond time and sign joined by '#'. The
 * signed text is the first three fields in that order, so the builder and the verifier must agree
 * on it.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;
import kd.taxc.tsate.msmessage.service.singpore.api.SingporeApi;
import kd.taxc.tsate.msmessage.service.singpore.bean.AccesstokenRepData;
import kd.taxc.tsate.msmessage.service.singpore.bean.AuthRepData;
import kd.taxc.tsate.msmessage.service.singpore.bean.F5F8SubmitRepData;

public class SingporeService {
    private static final Log logger = LogFactory.getLog(SingporeService.class);

    /**
     * Keys of the map returned by getParamsFromCallbackState, one per '#' segment of the state.
     */
    public static final String STATE_KEY_TENATURL = "tenant_url";
    public static final String STATE_KEY_TASKRECORDID = "task_record_id";
    public static final String STATE_KEY_TIME = "time";
    public static final String STATE_KEY_SIGN = "sign";

    /**
     * 跳转到iras标准页面前，获取iras授权的住址
     * @param taskRecordId: 待办任务id
     * @return
     */
    public static TaxResult getAuthLoginUrl(Long taskRecordId) {
        String scope = getAuthScope();
        String callbackUrl = TsateCommonConfig.getInstance().getPramSettingValue("iras_callback_url");
        // Authorization is always requested with the tax-agent flag false.
        Boolean taxagent = false;
        String state = getState(taskRecordId);
        AuthRepData rep = SingporeApi.corpPassAuth(scope, callbackUrl, taxagent, state);
        TaxResult result = new TaxResult();
        // On success only the URL is set as data; the success flag is left as the result was
        // constructed.
        if(!rep.getSuccess()) {
            result.setMessage(rep.getErroMsg());
            result.setSuccess(false);
        }else{
            result.setData(rep.getUrl());
        }
        return result;
    }

    /**
     *
     * @param authCode: iras收集纳税人信息后，回调地址获取自动
     * @param taskRecordId: 任务id，待办任务id
     * @return accessToken：接口访问token
     */
    public static TaxResult getAccessToken(String authCode, Long taskRecordId, String originState) {
        TaxResult r = new TaxResult();
        String scope = getAuthScope();
        String callbackUrl = TsateCommonConfig.getInstance().getPramSettingValue("iras_callback_url");
        // The state is passed through exactly as received, so the caller must supply it already
        // encoded as the API expects.
        AccesstokenRepData rep = SingporeApi.corppassAccesstoken(scope, callbackUrl, authCode, originState);
        if(!rep.getSuccess()) {
            r.setSuccess(false);
            r.setMessage(rep.getErroMsg());
        }else{
            r.setData(rep.getAccessToken());
        }
        return r;
    }

    /**
     * Only failure touches the result, setting the flag and API message; success returns it as
     * constructed with no data. The F7 and CIT variants below behave the same way with their own
     * API calls.
     */
    public static TaxResult submitF5F8ReturnCorpPass(String bw, String accessToken, Long taskRecordId){
        TaxResult r = new TaxResult();
        F5F8SubmitRepData rep = SingporeApi.submitF5F8ReturnCorpPass(bw, accessToken, taskRecordId);
        if(!rep.getSuccess()) {
            r.setSuccess(false);
            r.setMessage(rep.getErroMsg());
        }
        return r;
    }

    public static TaxResult submitF7ReturnCorpPass(String bw, String accessToken, Long taskRecordId){
        TaxResult r = new TaxResult();
        F5F8SubmitRepData rep = SingporeApi.submitF7ReturnCorpPass(bw, accessToken, taskRecordId);
        if(!rep.getSuccess()) {
            r.setSuccess(false);
            r.setMessage(rep.getErroMsg());
        }
        return r;
    }

    public static TaxResult submitCitReturnCorpPass(String bw, String accessToken, Long taskRecordId){
        TaxResult r = new TaxResult();
        F5F8SubmitRepData rep = SingporeApi.submitCitReturnCorpPass(bw, accessToken, taskRecordId);
        if(!rep.getSuccess()) {
            r.setSuccess(false);
            r.setMessage(rep.getErroMsg());
        }
        return r;
    }

    /**
     * Joins the fixed scopes with '+' and drops the trailing one, giving
     * "GSTF5F8SubCP+GSTF7SubCP".
     */
    private static String getAuthScope() {
        List<String> scopeList = new ArrayList<String>(10);
        scopeList.add("GSTF5F8SubCP");
        scopeList.add("GSTF7SubCP");
        StringBuilder sb = new StringBuilder();
        for(String item : scopeList) {
            sb.append(item).append("+");
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 构造state参数：租户url#待办任务id#时间戳#签名，并进行url编码
     *
     * @return
     */
    private static String getState(Long taskRecordId) {
        String tenantHost = TsateCommonConfig.getInstance().getPramSettingValue("iras_tenant_url");

        Long time = System.currentTimeMillis();

        // 按顺序构造参数
        String state = tenantHost + "#" + taskRecordId;
        state += "#" + time;

        // MD5加密
        String stateMd5 = MD5.md5(state);

        // 签名
        String sign = TsateParamSettingUtil.getEncodeValue(stateMd5);
        state += "#" + sign;

        try {
            return URLEncoder.encode(state, "utf-8");
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * 1. 校验state参数是否合法
     * 2. 检查时间是否过期(默认10分钟)
     *
     * @param state
     * @return
     */
    public static TaxResult<Boolean> verifyCallbackState(String state) {
        TaxResult<Boolean> r = new TaxResult();
        // 校验state合法性
        String[] paramArray = state.split("#");
        // Exactly four '#'-separated parts are required before any field is parsed.
        if (paramArray.length != 4) {
            r.setSuccess(false);
            r.setData(false);
            r.setMessage("Invalid data. ");
            return r;
        } else {
            // 检查时间
            Map<String, Object> stateParams = getParamsFromCallbackState(state);
            Long taskRecordId = (Long) stateParams.get(STATE_KEY_TASKRECORDID);
            Long time = (Long) stateParams.get(STATE_KEY_TIME);

            Long timeBeforeNow = System.currentTimeMillis() - time;

            String timeoutMinStr = TsateCommonConfig.getInstance().getPramSettingValue("iras_timeout_check");
            int timeoutMin = StringUtils.isNotEmpty(timeoutMinStr) ?
                    Integer.parseInt(timeoutMinStr) : 10;

            // Default 10 minutes allows 600000 ms, so a state issued 11 minutes ago (660000 ms) is
            // rejected as expired.
            if (timeBeforeNow > timeoutMin * 60 * 1000) {
                // 已超过有效时间
                r.setSuccess(false);
                r.setData(false);
                r.setMessage("Information has expired. ");
                return r;
            } else {
                // 检查签名是否匹配
                String sign = (String) stateParams.get(STATE_KEY_SIGN);
                // The sign is decoded back to an MD5 string and compared with the MD5 recomputed
                // from the current host setting, record id and time; changing "iras_tenant_url"
                // between issue and callback makes every pending state fail.
                String md5Verify = TsateParamSettingUtil.getDecodeValue(sign);

                String tenantHost = TsateCommonConfig.getInstance()
                        .getPramSettingValue("iras_tenant_url");
                String stateNeedSign = tenantHost + "#" + taskRecordId + "#" + time;

                String md5Str = MD5.md5(stateNeedSign);

                boolean b = md5Str.equals(md5Verify);
                // A match sets data true and leaves the success flag as constructed.
                r.setData(b);
                if (!b){
                    r.setSuccess(false);
                    r.setMessage("Incorrect signature");
                }
                return r;
            }

        }
    }

    /**
     * 反序列化用户权限验证urlmap，key包含<br>
     * tenant_url - 当前租户url；<br>
     * task_record_id - 待办任务的id；<br>
     * time - 加密时的时间戳；<br>
     * sign - 加密串；<br>
     *
     * @param state
     * @return
     */
    public static Map<String, Object> getParamsFromCallbackState(String state) {
        String[] array = state.split("#");

        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put(STATE_KEY_TENATURL, array[0]);
        params.put(STATE_KEY_TASKRECORDID, Long.valueOf(array[1]));
        params.put(STATE_KEY_TIME, Long.valueOf(array[2]));
        params.put(STATE_KEY_SIGN, array[3]);
        return params;
    }
}
