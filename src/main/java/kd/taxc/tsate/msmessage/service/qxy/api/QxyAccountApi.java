/*
 * Wraps the Qxy account endpoints as static calls. Each method builds a JSON body, posts it
 * through the inherited req to a fixed path, and converts the reply into a typed TaxResult with
 * QxyRepHelper. create and update first encrypt the two password fields of the given
 * QxyAccountModel in place, so the caller's model holds encrypted values afterwards.
 * QxyAccountModel is the body that fastjson serializes for create and update.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepAccountData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepAccountQueryData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

import org.apache.commons.lang3.StringUtils;

public class QxyAccountApi extends QxyBaseApi {

    private static final Log logger = LogFactory.getLog(QxyAccountApi.class);

    public static TaxResult<RepAccountData> create(QxyAccountModel accountInfo) {
        // Encryption replaces the plain passwords on the caller's object before serialization; the
        // model is then sent exactly as it stands.
        encryptPasswords(accountInfo);

        JSONObject rep = req("/v2/public/account/create", JSON.toJSONString(accountInfo));
        return QxyRepHelper.parseRep(new RepAccountData(), rep);
    }

    /**
     * accountId must be numeric text, because Long.parseLong throws on anything else.
     */
    public static TaxResult<RepAccountData> update(QxyAccountModel accountInfo, String accountId) {
        encryptPasswords(accountInfo);
        String jsonStr = JSON.toJSONString(accountInfo);
        // The model is turned into a JSONObject so that accountId can be added as a number and
        // specType can be left out of the update body.
        JSONObject json = JSON.parseObject(jsonStr);
        json.put("accountId", Long.parseLong(accountId));
        json.remove("specType");

        JSONObject rep = req("/v2/public/account/update", json.toJSONString());
        return QxyRepHelper.parseRep(new RepAccountData(), rep);
    }

    /**
     * Both values are encrypted before either field is set, so a failure in either call leaves the
     * model unchanged. The error is logged with its stack trace and raised as KDBizException.
     */
    private static void encryptPasswords(QxyAccountModel accountInfo) {
        String encryptedGryhmm;
        String encryptedDlmm;
        try {
            encryptedGryhmm = encrypt(accountInfo.getGryhmm());
            encryptedDlmm = encrypt(accountInfo.getDlmm());
        } catch (Exception e) {
            logger.error("加密失败：{}",  ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException("加密失败");
        }
        accountInfo.setGryhmm(encryptedGryhmm);
        accountInfo.setDlmm(encryptedDlmm);
    }

    public static TaxResult<RepData> delete(String accountId, String aggOrgId){
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);

        JSONObject rep = req("/v2/public/account/delete", json.toJSONString());
        // The reply is parsed into a RepTaskData and returned under the wider RepData type.
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    public static TaxResult<RepAccountQueryData> queryAccount(String accountId, String aggOrgId){
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);

        JSONObject rep = req("/v2/public/account/queryAccount", json.toJSONString());
        return QxyRepHelper.parseRep(new RepAccountQueryData(), rep);
    }

    /**
     * If the reply carries a non-empty top-level message, that message replaces the one produced
     * by parsing. A missing key is read as an empty string, so the parsed message is kept.
     */
    public static TaxResult<RepAccountQueryData> checkAccount(String accountId, String aggOrgId){
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);

        JSONObject rep = req("/v2/public/login/checkAccount", json.toJSONString());
        TaxResult<RepAccountQueryData> result =  QxyRepHelper.parseRep(new RepAccountQueryData(), rep);
        String message =  rep.containsKey("message") ? rep.getString("message") : "";
        if(StringUtils.isNotEmpty(message)) {
            result.setMessage(message);
        }
        return result;
    }

    /**
     * isSpecial must not be null because it is unboxed. The isDefaut flag is sent only when
     * isSpecial is false; for special accounts the key is left out entirely rather than sent as
     * false.
     */
    public static TaxResult<RepAccountData> bindAccountProduct(String accountId, String aggOrgId, String productCode, Boolean isSpecial){
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);
        json.put("productCode", productCode);
        if(!isSpecial) {
            json.put("isDefaut", true);
        }

        JSONObject rep = req("/v2/public/account/bindAccountProduct", json.toJSONString());
        return QxyRepHelper.parseRep(new RepAccountData(), rep);
    }

    /**
     * The product code list is serialized as a JSON array in a single request, and the reply is
     * parsed as task data.
     */
    public static TaxResult<RepData> bindAccountProducts(String accountId, String aggOrgId, List<String> productCodes){
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);
        json.put("productCodes",productCodes);

        JSONObject rep = req("/v2/public/account/bindAccountProducts", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    public static TaxResult<RepData> unbindAccountProduct(String accountId, String aggOrgId, String productCode){
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);
        json.put("productCode", productCode);

        JSONObject rep = req("/v2/public/account/unbindAccountProduct", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }



    /**
     * fastjson serializes this class through its getters. By default the library omits String and
     * Long fields that are null, while the primitive long fields aggOrgId, dlfs and dq are always
     * written, as 0 when never set.
     */
    public static class QxyAccountModel{
        // 注册主体id
        private long aggOrgId;
        // 登录方式
        private long dlfs;
        // 登录密码
        private String dlmm;
        // 用户登录账号
        private String dlzh;
        // 地区
        private long dq;
        // 个人用户名
        private String gryhm;
        // 个人用户密码
        private String gryhmm;
        // 登录主体类型
        private Long loginType;
        private String sflx;
        //手机号码
        private String sjhm;
        //特殊纳税人类型
        private Long specType;

        public long getAggOrgId() {
            return aggOrgId;
        }
        public void setAggOrgId(long value) {
            this.aggOrgId = value;
        }

        public long getDlfs() {
            return dlfs;
        }
        public void setDlfs(long value) {
            this.dlfs = value;
        }

        /**
         * After create or update has been called with this model, dlmm and gryhmm hold the
         * encrypted values rather than the ones the caller set.
         */
        public String getDlmm() {
            return dlmm;
        }
        public void setDlmm(String value) {
            this.dlmm = value;
        }

        public String getDlzh() {
            return dlzh;
        }
        public void setDlzh(String value) {
            this.dlzh = value;
        }

        public long getDq() {
            return dq;
        }
        public void setDq(long value) {
            this.dq = value;
        }

        public String getGryhm() {
            return gryhm;
        }
        public void setGryhm(String m) {
            this.gryhm = m;
        }

        public String getGryhmm() {
            return gryhmm;
        }
        public void setGryhmm(String s) {
            this.gryhmm = s;
        }

        public Long getLoginType(){
            return loginType;
        }
        public void setLoginType(Long l){
            this.loginType = l;
        }

        public String getSflx() {
            return sflx;
        }
        public void setSflx(String l){
            this.sflx = l;
        }

        public String getSjhm() {
            return sjhm;
        }
        public void setSjhm(String l){
            this.sjhm = l;
        }

        public Long getSpecType(){
            return specType;
        }
        public void setSpecType(Long l){
            this.specType = l;
        }

    }
}
