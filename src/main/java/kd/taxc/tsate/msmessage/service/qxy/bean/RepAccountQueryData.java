/*
 * Reads an account-query reply into a list of AccountQueryInfo, one per element of the data array,
 * and lets callers pick the account id that matches a company, area, administrator and login type.
 * parse must run before getAccountId, which only searches the stored list. The area code comes
 * from QxyCommonService using the declare configuration, the administrator comes from its
 * taxmanname field, and the login type comes from the isSpecial flag.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCommonService;

public class RepAccountQueryData extends RepTaskData {


    /**
     * Filled by parse in reply order; getAccountId returns the first match in that order.
     */
    private List<AccountQueryInfo> accountQueryInfos = new ArrayList<>(10);

    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        // Both a true success flag and code "2000" are required; on failure the list is left
        // unchanged.
        if (repJson.getBoolean("success") && "2000".equals(repJson.getString("code"))) {
            setSuccess(true);
            Object data = repJson.get("data");
            // Data that is not an array, including missing data, leaves the list empty while the
            // reply still counts as success.
            if (data instanceof JSONArray) {
                JSONArray dataArray = (JSONArray) data;
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    AccountQueryInfo info = new AccountQueryInfo();
                    info.setNewEtaxFlag(item.getString("newEtaxFlag"));
                    info.setDq(item.getString("dq"));
                    info.setAccountId(item.getString("accountId"));
                    info.setZhzt(item.getString("zhzt"));
                    info.setGryhm(item.getString("gryhm"));
                    info.setNsrsbh(item.getString("nsrsbh"));
                    info.setProductCode(item.getString("productCode"));
                    info.setCreateTime(item.getString("createTime"));
                    info.setIsDefaut(item.getString("isDefaut"));
                    info.setAppKey(item.getString("appKey"));
                    info.setDlfs(item.getString("dlfs"));
                    info.setAggOrgId(item.getString("aggOrgId"));
                    info.setState(item.getString("state"));
                    info.setSpecType(item.getString("specType"));
                    info.setLoginType(item.getString("loginType"));
                    accountQueryInfos.add(info);
                }
            }

        } else {
            setSuccess(false);
        }

        // The reply message is set in both branches, so it replaces any message set by the parent
        // parse.
        setMessage(repJson.getString("message"));
    }

    /**
     * One account row; parse copies each value verbatim as a string from the item key with the
     * same name.
     */
    public static class AccountQueryInfo {
        private String newEtaxFlag;
        private String sflx;
        private String dq;
        private String accountId;
        private String zhzt;
        private String gryhm;
        private String nsrsbh;
        private String productCode;
        private String createTime;
        private String isDefaut;
        private String appKey;
        private String dlfs;
        private String aggOrgId;
        private String state;
        private String loginType;

        public String getLoginType() {
            return loginType;
        }

        public void setLoginType(String loginType) {
            this.loginType = loginType;
        }

        private String specType;

        public String getSpecType() {
            return specType;
        }

        public void setSpecType(String specType) {
            this.specType = specType;
        }

        public String getNewEtaxFlag() {
            return newEtaxFlag;
        }

        public void setNewEtaxFlag(String newEtaxFlag) {
            this.newEtaxFlag = newEtaxFlag;
        }

        public String getSflx() {
            return sflx;
        }

        public void setSflx(String sflx) {
            this.sflx = sflx;
        }

        public String getDq() {
            return dq;
        }

        public void setDq(String dq) {
            this.dq = dq;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public String getZhzt() {
            return zhzt;
        }

        public void setZhzt(String zhzt) {
            this.zhzt = zhzt;
        }

        public String getGryhm() {
            return gryhm;
        }

        public void setGryhm(String gryhm) {
            this.gryhm = gryhm;
        }

        public String getNsrsbh() {
            return nsrsbh;
        }

        public void setNsrsbh(String nsrsbh) {
            this.nsrsbh = nsrsbh;
        }

        public String getProductCode() {
            return productCode;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getIsDefaut() {
            return isDefaut;
        }

        public void setIsDefaut(String isDefaut) {
            this.isDefaut = isDefaut;
        }

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public String getDlfs() {
            return dlfs;
        }

        public void setDlfs(String dlfs) {
            this.dlfs = dlfs;
        }

        public String getAggOrgId() {
            return aggOrgId;
        }

        public void setAggOrgId(String aggOrgId) {
            this.aggOrgId = aggOrgId;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    /**
     * 按企业、地区、管理员和登录类型查找账号
     *
     * @param qyId 企业id
     */
    public String getAccountId(String qyId, DynamicObject declareConfigDyn, boolean isSpecial) {

        String gryhm = declareConfigDyn.getString("taxmanname");
        String qxyDq = QxyCommonService.getQxyAreaCodeByDeclareConfig(declareConfigDyn, isSpecial);

        for (AccountQueryInfo info : accountQueryInfos) {
            if (!qyId.equals(info.getAggOrgId())) {
                continue;
            }

            // A null area code matches no row, so the method then returns null; the same holds
            // below for a null administrator name.
            if (qxyDq == null || !qxyDq.equals(info.getDq())) {
                continue;
            }

            if (gryhm == null || !gryhm.equals(info.getGryhm())) {
                // 管理员也要对
                continue;
            }

            // Example: with isSpecial false, a row whose loginType is "1" is skipped, while one
            // with "0" is returned if the other tests passed; a row with a null loginType never
            // matches.
            String loginType = isSpecial ? "1" : "0";

            if (!loginType.equals(info.getLoginType())) {
                continue;
            }
            return info.getAccountId();
        }
        return null;
    }

}
