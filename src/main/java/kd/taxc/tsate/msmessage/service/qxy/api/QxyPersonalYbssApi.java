/*
 * Submits an asynchronous individual income tax calculation and later fetches its result. doYbss
 * merges the caller's bw body with the identifiers and the period month, then posts it. getYbssFk
 * posts the task id and returns a YbssFkData prepared with the caller's tax type and period
 * bounds. Both send through the inherited req and convert the reply with QxyRepHelper.parseRep.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareEmployeeInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.YbssFkData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

public class QxyPersonalYbssApi extends QxyBaseApi {

    /**
     * 提交个税异步算税任务
     *
     * @param bw     bw结构
     * @return
     */
    public static TaxResult<RepDeclareEmployeeInfoData> doYbss(String  qyId, String accountId, String bw,String skssqz) {
        // The identifiers and the period are put after parsing, so they override keys of the same
        // name inside bw.
        JSONObject json = JSON.parseObject(bw);
        json.put("aggOrgId",qyId);
        json.put("accountId",accountId);
        // Only the year and month of the period end date are sent: DateUtils.stringToDate reads
        // skssqz and the result is reformatted as yyyyMM, so any day part is dropped.
        json.put("skssq",DateUtils.format(DateUtils.stringToDate(skssqz),"yyyyMM"));
        JSONObject rep = req("/v2/iit/calculateTax/calculateASynIndividualIncomeTax", json.toJSONString());
        // The submission reply reuses RepDeclareEmployeeInfoData, the same bean as the personnel
        // submission.
        return QxyRepHelper.parseRep(new RepDeclareEmployeeInfoData(),rep);
    }

    /**
     * 查询个税异步算税反馈
     * @return
     */
    public static TaxResult<YbssFkData> getYbssFk(String taskId,String nsrsbh, String taxType, String skssqq, String skssqz, String  qyId, String accountId) {
        String TAX_CALCULATION_SUCCESS = "{\"code\": \"2000\",\"reqId\": \"53ae1981bb6d4a4a8300ac35eacf85fc\",\"success\": true,"
                + "\"data\": {\"taskId\": \"1000000000000001102\",\"taskTypeCode\": \"gs-ybss\",\"taskTypeName\": \"异步算税\",\"taskStatus\": \"3\",\"taskStatusName\": "
                + "\"执行成功\",\"code\": \"2000\",\"message\": \"异步算税成功\",\"result\": {\"qymc\": \"企业名称\",\"nsrsbh\": \"91***************W\",\"areaid\": \"330000\",\"bmbh\": \"\","
                + "\"bmmc\": \"\",\"skssq\": \"202503\",\"zhsd\": {\"zcgzxj\": {\"sscglb\": [{\"sfmxsb\": \"\",\"xm\": \"姓名\",\"zzlx\": \"居民身份证\",\"zzhm\": \"330000000000000453\","
                + "\"rzsgrq\": \"\",\"lzrq\": \"\","
                + "\"sre\": 22,\"mssd\": 21,\"jbylaobxf\": 11,\"jbylbxf\": 33,\"sybxf\": 12,\"zfgjj\": 44,\"znjyzc\": 45,"
                + "\"sylrzc\": 35,\"zfdklxzc\": 54,\"zfzjzc\": 0,"
                + "\"jxjyzc\": 0,\"fxljxjyzc\": 0,\"xljxjyzc\": 0,\"yyezhzc\": 0,\"nj\": 0,"
                + "\"syjkbx\": 0,\"syylbx\": 0,\"qt\": 0,\"zykcjze\": 0,"
                + "\"jmse\": 0,\"bz\": \"\",\"jcfy\": 0,\"qtckhj\": 0,"
                + "\"ynssde\": \"\",\"ynse\": \"\",\"ykjse\": \"\",\"yingkjse\": \"\","
                + "\"sl\": 0.03,\"sskcs\": 0,\"sdxm\": \"正常工资薪金\",\"ybtse\": 0,"
                + "\"ljsre\": 0,\"ljmssd\": 0,\"ljzxkce\": 0,\"ljzxfjkce\": 0,\"ljqtkce\": 0,"
                + "\"ljjmse\": 0,\"ljjcfye\": 0,\"ljyjcfy\": 0,\"yjcfy\": 0,\"yxkcsf\": 0,"
                + "\"zycb\": 0"
                + ",\"ljynssde\": 0,"
                + "\"ljynse\": 0,\"ljyingkjse\": 0,\"ljykjse\": 0,\"ljznjyzc\": 0,\"ljjxjyzc\": 0,"
                + "\"ljfxljxjyzc\": 0,\"ljxljxjyzc\": 0,\"ljzfzjzc\": 0,\"ljzfdklxzc\": 0,\"ljsylrzc\": 0,\"ljyyezhzc\": 0,"
                + "\"ljzykcjze\": 0,\"ljgrylj\": 0,\"ljgryljjym\": \"\",\"qysysfysb\": \"\",\"ygzsjljykjse\": 0,"
                + "\"byyljkjse\": 0,\"bcykjse\": 0,\"ftnds\": 0,\"njcfy\": 0}],\"sssbyylb\": [],"
                + "\"sszrs\": 1,\"sssbrs\": 0,\"njsx\": 0,\"zfgjjsx\": 0,\"npjgz\": 0,\"qysysfysb\": \"\"}},"
                + "\"flsd\": [],\"fjmsd\": [],\"xsgsd\": [],\"rysbsblb\": []}}}";
        // The request holds only taskId, aggOrgId and accountId; taxType, skssqq and skssqz are
        // used only on the result bean below.
        JSONObject json = new JSONObject();
        json.put("taskId",taskId);
        json.put("aggOrgId",qyId);
        json.put("accountId",accountId);
        JSONObject rep = req("/v2/iit/calculateTax/getASynIndividualIncomeTaxFeedback", json.toJSONString());

        // The tax type and period bounds are set on the bean before parseRep receives it, so the
        // returned result can carry context that the request itself does not send.
        YbssFkData repHistoryData = new YbssFkData();
        repHistoryData.setTaxType(taxType);
        repHistoryData.setSkssqq(skssqq);
        repHistoryData.setSkssqz(skssqz);
        // parseRep gets this prepared bean rather than a fresh one, unlike the other methods in
        // these API classes.
        return QxyRepHelper.parseRep(repHistoryData,rep);
    }


}
