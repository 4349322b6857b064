/*
 * Wraps login-related endpoints: fetching an e-tax cookie, submitting an SMS code, and a two-step
 * apply-then-do flow for a phone number. Each method puts its arguments into a JSONObject, posts
 * it through the inherited req and parses every reply into a QxyLoginData with
 * QxyRepHelper.parseRep.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyLoginData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 立即登录API
 */
public class QxyLoginApi extends QxyBaseApi {
    private static final Log logger = LogFactory.getLog(QxyLoginApi.class);
    /**
     * 获取信息cookie
     * @param aggOrgId
     * @param accountId
     * @return
     */
    public static TaxResult<QxyLoginData> etaxcookie(Long aggOrgId, Long accountId) {
        JSONObject json = new JSONObject();
        // The ids arrive as Long, so they are serialized as JSON numbers, whereas the other
        // methods here send ids as strings.
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        JSONObject rep = req("/v2/public/login/remote/etaxcookie", JSON.toJSONString(json));
        return QxyRepHelper.parseRep(new QxyLoginData(),rep);
    }

    /**
     * 立即登录
     * @param taskId
     * @param smsCode
     * @return
     */
    public static TaxResult<QxyLoginData> pushsms(String taskId,String smsCode) {
        JSONObject json = new JSONObject();
        json.put("taskId",taskId);
        json.put("smsCode",smsCode);
        JSONObject rep = req("/v2/public/login/remote/pushsms", JSON.toJSONString(json));
        return QxyRepHelper.parseRep(new QxyLoginData(),rep);
    }

    public static TaxResult<QxyLoginData> addSjhmApply(String aggOrgId, String accountId, String Xsjhm) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        // The Xsjhm argument goes out under the key ysjhm here, while addSjhmDo sends it under the
        // key Xsjhm.
        json.put("ysjhm",Xsjhm);
        JSONObject rep = req("/v2/public/login/addSjhm/apply", JSON.toJSONString(json));
        return QxyRepHelper.parseRep(new QxyLoginData(),rep);
    }



    public static TaxResult<QxyLoginData>  addSjhmDo(String taskId,String smsCode,String Xsjhm) {
        JSONObject json = new JSONObject();
        json.put("taskId",taskId);
        // taskId and smsCode are sent unchanged, with no format check on the code before the
        // request.
        json.put("smsCode",smsCode);
        json.put("Xsjhm",Xsjhm);
        JSONObject rep =  req("/v2/public/login/addSjhm/do", JSON.toJSONString(json));
        return QxyRepHelper.parseRep(new QxyLoginData(),rep);
    }

}
