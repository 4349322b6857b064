/*
 * Builds the JSON request bodies sent to the external tax service. buildCompanyInfoReq registers
 * or refreshes a company with its login credentials; those are assembled in
 * buildEncryptOrgTaxLoginInfo, which encrypts the fields listed in NEED_ENCRYPT_FIELDS. For
 * declaration data there are two forms: buildNowDateReqData sends year and period built by
 * buildCommonRequest plus one tax-item entry, and buildPassDateReqData sends the tax period range
 * and an optional declaration-date range. isPassDate reports whether a declare date lies more than
 * one month before now.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyApiConstant;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyCbZlbsxlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyLoginTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxySflxEnum;

import org.apache.commons.lang.StringUtils;

public class QxyReqHelper {

    /**
     * Without an enterprise id, the request carries the taxpayer number and nests the login fields
     * under "orgTaxLogin". With an id, it carries "aggOrgId" and the login fields are merged
     * directly into the top level.
     */
    public static JSONObject buildCompanyInfoReq(IdentityData loginInfo) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("aggOrgName", loginInfo.getNsrmc());
        reqJson.put("encryptionType", "1");
        reqJson.put("isFprz", false);

        String qyid = loginInfo.getQyid();
        // Built before the branch because both paths need it. Note that it can change the login
        // type stored on loginInfo.
        JSONObject orgTaxLogin = buildEncryptOrgTaxLoginInfo(loginInfo);
        if (StringUtils.isBlank(qyid)) {
            reqJson.put("nsrsbh", loginInfo.getNsrsbh());
            reqJson.put("orgTaxLogin", orgTaxLogin);
        } else {
            reqJson.put("aggOrgId", qyid);
            reqJson.putAll(orgTaxLogin);
        }
        return reqJson;
    }


    /**
     * The request data is serialized and re-parsed with fastjson so its properties become plain
     * JSON keys that can be extended. analysisPdf must be non-null here, because the comparison
     * with true unboxes it.
     */
    public static JSONObject buildNowDateReqData(String qyId,ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo, Boolean analysisPdf){

        JSONObject reqJson = buildCommonRequest(qyId,declareDate);

        String requestJson = JSONObject.toJSONString(requestData);
        JSONObject zsxmJson = JSON.parseObject(requestJson);

        QxyCbZlbsxlDmEnum qxyCbZlbsxlDmEnum = QxyCbZlbsxlDmEnum.valueOfDeclareType(sbpzMessageVo.getString(SbpzMessageVo.Key.TYPENUMBER));
        // The sub-type code and template code are added only when the declaration type number maps
        // to a constant. Otherwise the entry is sent without them.
        if (qxyCbZlbsxlDmEnum != null) {
            zsxmJson.put("zlbsxlDm", qxyCbZlbsxlDmEnum.getCode());
            zsxmJson.put("templateCode", qxyCbZlbsxlDmEnum.getTemplateCode());
        }

        JSONArray zsxmList = new JSONArray();
        zsxmList.add(zsxmJson);
        reqJson.put("zsxmList", zsxmList);

        reqJson.put("analysisPdf", true==analysisPdf?"Y":"N");
        return reqJson;
    }



    public static JSONObject buildPassDateReqData(String qyId,ZsxmRequestData requestData, Date declareDate, Boolean analysisPdf){

        JSONObject reqJson = new JSONObject();
        reqJson.put("aggOrgId", qyId);

        String yzpzzlDm = requestData.getYzpzzlDm();
        String ssqQ = requestData.getSsqQ();
        String ssqZ = requestData.getSsqZ();

        reqJson.put("skssqq", ssqQ);
        reqJson.put("skssqz", ssqZ);
        // Unlike buildNowDateReqData, a null flag is treated as false here.
        if(analysisPdf ==null){
            analysisPdf=false;
        }
        // Only without PDF analysis is the declaration-date range added. It spans the first to the
        // last day of the declare date's month, e.g. any date in March gives March 1 to March 31.
        if(!analysisPdf) {
            reqJson.put("sbrqq", DateUtils.format(DateUtils.getFirstDateOfMonth(declareDate)));
            reqJson.put("sbrqz", DateUtils.format(DateUtils.getLastDateOfMonth(declareDate)));
        }
        reqJson.put("yzpzzlDms", yzpzzlDm);
        reqJson.put("projectType", 0);
        reqJson.put("analysisPdf", true==analysisPdf?"Y":"N");

        // projectType stays 0 unless the form code is one of CB_TYPES, in which case it becomes 1.
        if (QxyApiConstant.CB_TYPES.contains(yzpzzlDm)) {
            reqJson.put("projectType", 1);
        }

        return reqJson;
    }


    /**跨期(1个月后)**/
    public static boolean isPassDate(Date declareDate){
        Date nowDate =new Date();
        // Dates now or in the future return false. A month difference of exactly 1 also returns
        // false, so only dates more than one month back qualify.
        return declareDate.before(nowDate)&& DateUtils.getMonthDiff(declareDate,nowDate)>1;
    }

    /**组织 年 期**/
    public static JSONObject buildCommonRequest(String qyId,Date declareDate){
        JSONObject json = new JSONObject();

        int year = DateUtils.getYearOfDate(declareDate);
        int month = DateUtils.getMonthOfDate(declareDate);
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        return json;
    }



    /**
     * Collects plain login fields, then encrypts only the ones named in NEED_ENCRYPT_FIELDS. The
     * values of gryhm and sjhm depend on the login type.
     */
    private static JSONObject buildEncryptOrgTaxLoginInfo(IdentityData loginInfo) {
        JSONObject orgTaxLogin = new JSONObject();
        Map<String, String> loginMap = new HashMap<>();
        loginMap.put("dq", TsateCompanyInfoBusiness.getQxyAreaCode(loginInfo.getDldq()));

        String username = loginInfo.getUsername();
        loginMap.put("gdsdlzh",  username);
        loginMap.put("gdsdlmm", loginInfo.getPassword());

        String gryhm = loginInfo.getTaxmanName();
        String sjhm = loginInfo.getTelephoneNum();

        // 托管账号注册时按登录方式"1"处理
        if (loginInfo.getParamMap() != null && "tgzhzc".equals(loginInfo.getParamMap().get("operatetype"))) {
            // This writes the login type back onto loginInfo, so the caller's object and the
            // gdsdlfs value below both see "1".
            loginInfo.setLoginType("1");
        }
        // For login type "1", the phone-number field sjhm is sent as the taxman name.
        if ("1".equals(loginInfo.getLoginType())) {
            sjhm = gryhm;
        }
        // For login type "7" without a tgzh value, sjhm takes the username and gryhm keeps the
        // taxman name. When tgzh is set, both fields take tgzh.
        if ("7".equals(loginInfo.getLoginType())) {
            if (StringUtil.isBlank(loginInfo.getTgzh())) {
                sjhm = username;
            } else {
                gryhm = sjhm = loginInfo.getTgzh();
            }
        }

        loginMap.put("gryhm", gryhm);
        loginMap.put("gryhmm", loginInfo.getTaxmanPwd());
        loginMap.put("zrrsfzh", loginInfo.getTaxmanSfz());
        // bssjhm always carries the original telephone number, even where sjhm was replaced above.
        loginMap.put("bssjhm", loginInfo.getTelephoneNum());
        loginMap.put("sjhm", sjhm);
        loginMap.put("sflx", QxySflxEnum.getQxySflxCode(loginInfo.getDlsf()));
        loginMap.put("gdsdlfs", QxyLoginTypeEnum.getQxyDlfsCode(loginInfo.getLoginType()));


        for (Map.Entry<String, String> entry : loginMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Fields outside NEED_ENCRYPT_FIELDS are sent in plain text. Null values are passed as
            // they are to qxyDataEncrypt or put into the map.
            if (QxyApiConstant.NEED_ENCRYPT_FIELDS.contains(key)) {
            	value = RsaCryptTools.qxyDataEncrypt(value);
            }
            orgTaxLogin.put(key, value);
        }
        return orgTaxLogin;
    }
}
