/*
 * Wraps the personnel submission endpoints. declareEmployeeInfo posts the caller's bw body,
 * getEmployeeInfoFeedback queries a submission by task id, and downloadAuthenticationState asks
 * for results for a list of people. Each builds a JSONObject, sends it through the inherited req
 * and parses the reply with QxyRepHelper.parseRep.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.bean.PersonInfo;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareEmployeeInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDownloadAuthenticationState;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepEmployeeFeedback;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

public class QxyPersonalGatherApi extends QxyBaseApi {

    /**
     * 人员信息报送
     *
     * @param bw     bw结构
     * @return
     */
    public static TaxResult<RepDeclareEmployeeInfoData> declareEmployeeInfo(String  qyId,String accountId,String bw) {
        JSONObject json = JSON.parseObject(bw);
        // The identifiers are put after bw is parsed, so they overwrite any aggOrgId or accountId
        // already in bw. bw must be JSON object text.
        json.put("aggOrgId",qyId);
        json.put("accountId",accountId);
        // The period is always the current system month as six digits in yyyyMM form, whatever
        // period bw may contain.
        json.put("skssq", DateUtils.format(new Date(),"yyyyMM"));
        JSONObject rep = req("/v2/iit/declare/declareEmployeeInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareEmployeeInfoData(),rep);
    }

    /**
     * 查询人员信息报送反馈结果
     * @return
     */
    public static TaxResult<RepEmployeeFeedback> getEmployeeInfoFeedback(String  qyId,String  accountId,String taskId) {
        JSONObject json = new JSONObject();
        json.put("accountId",accountId);
        json.put("aggOrgId",qyId);
        json.put("taskId",taskId);
        JSONObject rep = req("/v2/iit/declare/getEmployeeInfoFeedback", json.toJSONString());
        return QxyRepHelper.parseRep(new RepEmployeeFeedback(),rep);
    }


    /**
     * 获取认证结果
     * @return
     */
    public static TaxResult<RepDownloadAuthenticationState> downloadAuthenticationState(String  qyId,String  accountId, List<PersonInfo> rylb) {
        JSONObject json = new JSONObject();
        json.put("accountId",accountId);
        json.put("aggOrgId",qyId);
        // The list is serialized through the getters as a JSON array of PersonInfo objects, with
        // no paging or size limit.
        json.put("rylb",rylb);
        JSONObject rep = req("/v2/iit/declare/downloadAuthenticationState", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDownloadAuthenticationState(),rep);
    }


}
