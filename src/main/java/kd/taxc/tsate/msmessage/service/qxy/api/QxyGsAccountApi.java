/*
 * Wraps three endpoints for individual income tax accounts and organisation data. Each method
 * builds a JSON body, sends it through the inherited req, and hands the raw response with a fresh
 * result bean to QxyRepHelper.parseRep, returning its TaxResult. checkPassword serializes a whole
 * QxyGsAccountModel, while the other two assemble a JSONObject from their arguments. No state is
 * kept between calls.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.CheckPasswordRep;
import kd.taxc.tsate.msmessage.service.qxy.bean.ComanyRegisterInfoRep;
import kd.taxc.tsate.msmessage.service.qxy.bean.ProductPurchaseRep;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 个税账号API
 */
public class QxyGsAccountApi extends QxyBaseApi {
    private static final Log logger = LogFactory.getLog(QxyGsAccountApi.class);
    /**
     * 校验密码
     * @param accountInfo
     * @return
     */
    public static TaxResult<CheckPasswordRep> checkPassword(QxyGsAccountModel accountInfo) {
        // fastjson serializes the model through its getters, so the JSON keys are the model's
        // field names exactly as spelled. By default it leaves null fields out, so a caller sets
        // only what the endpoint needs.
        JSONObject rep = req("/v2/iit/check/checkPassword", JSON.toJSONString(accountInfo));
        // parseRep receives a new empty CheckPasswordRep on each call, so no result bean is shared
        // between requests.
        return QxyRepHelper.parseRep(new CheckPasswordRep(),rep);
    }
    /**
     * 产品购买服务列表查询
     * @return
     */
    public static TaxResult<ProductPurchaseRep> productPurchase(String nsrbh,String aggOrgName,String dq,List<String> productList) {

        JSONObject json = new JSONObject();
        // The key is nsrsbh even though the parameter is named nsrbh.
        json.put("nsrsbh",nsrbh);
        json.put("aggOrgName",aggOrgName);
        json.put("dq",dq);
        // Products are sent as one comma-separated string, not an array: ["A", "B"] becomes "A,B",
        // and an empty list becomes an empty string. A null list throws NullPointerException from
        // String.join.
        json.put("productCodeList",String.join(",",productList));
        JSONObject rep = req("/v2/public/org/productPurchase",json.toJSONString());
        return QxyRepHelper.parseRep(new ProductPurchaseRep(),rep);
    }





    /**
     * 查询企业注册信息接口
     * @return
     */
    public static TaxResult<ComanyRegisterInfoRep> getCompanyRegisterInfo(String aggOrgId, String qymc, String nsrsbh, String areaid) {

        // Every argument is put as given, and fastjson omits keys whose value is null when the
        // body is serialized.
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("qymc",qymc);
        json.put("nsrsbh",nsrsbh);
        json.put("areaid",areaid);
        JSONObject rep = req("/v2/iit/declare/getCompanyRegisterInfo",json.toJSONString());
        return QxyRepHelper.parseRep(new ComanyRegisterInfoRep(),rep);
    }

    /**
     * Request body for checkPassword, with no logic of its own. Renaming any field here changes
     * the key sent to the endpoint, because serialization follows the getters.
     */
    public static class QxyGsAccountModel{
        private String aggOrgId;

        private String areaid;

        private String bmbh;

        private String bmmc;

        private String checkPassword;

        private String djxhid;

        private String mmlx;

        private String nsrsbh;

        private String qymc;

        private String sbmm;

        private String smmm;

        private String smzh;

        public String getAggOrgId() {
            return aggOrgId;
        }

        public void setAggOrgId(String aggOrgId) {
            this.aggOrgId = aggOrgId;
        }

        public String getAreaid() {
            return areaid;
        }

        public void setAreaid(String areaid) {
            this.areaid = areaid;
        }

        public String getBmbh() {
            return bmbh;
        }

        public void setBmbh(String bmbh) {
            this.bmbh = bmbh;
        }

        public String getBmmc() {
            return bmmc;
        }

        public void setBmmc(String bmmc) {
            this.bmmc = bmmc;
        }

        public String getCheckPassword() {
            return checkPassword;
        }

        public void setCheckPassword(String checkPassword) {
            this.checkPassword = checkPassword;
        }

        public String getDjxhid() {
            return djxhid;
        }

        public void setDjxhid(String djxhid) {
            this.djxhid = djxhid;
        }

        public String getMmlx() {
            return mmlx;
        }

        public void setMmlx(String mmlx) {
            this.mmlx = mmlx;
        }

        public String getNsrsbh() {
            return nsrsbh;
        }

        public void setNsrsbh(String nsrsbh) {
            this.nsrsbh = nsrsbh;
        }

        public String getQymc() {
            return qymc;
        }

        public void setQymc(String qymc) {
            this.qymc = qymc;
        }

        public String getSbmm() {
            return sbmm;
        }

        public void setSbmm(String sbmm) {
            this.sbmm = sbmm;
        }

        public String getSmmm() {
            return smmm;
        }

        public void setSmmm(String smmm) {
            this.smmm = smmm;
        }

        public String getSmzh() {
            return smzh;
        }

        public void setSmzh(String smzh) {
            this.smzh = smzh;
        }
    }


}
