/*
 * Drives the individual income tax filing flow. reportSend submits the declaration and
 * reportSendFeedback polls its outcome by task id. declareWithholding starts the withholding
 * payment declaration and getWithholdingFeedback polls that. queryDeclarationRecord and
 * getWithheldVoucher read history and vouchers for a period. Each method builds a flat JSONObject,
 * posts it through the inherited req and converts the raw reply into the matching bean with
 * QxyRepHelper.parseRep. The task ids for the feedback methods come from the caller; nothing in
 * this class links the calls.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareWithholding;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepGetWithheldVoucher;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepGetWithholdingFeedback;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQueryDeclarationRecord;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepReportFeedback;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepReportSend;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

public class QxyGsReportApi extends QxyBaseApi {
    /**
     * 个税申报上报
     * @param aggOrgId
     * @param accountId
     * @param skssq    所属期
     * @param bw     bw结构
     * @return
     */
    public static TaxResult<RepReportSend> reportSend(String aggOrgId,String accountId,String skssq, String bw) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        json.put("skssq",skssq);
        // The parsed bw object is merged last, so any aggOrgId, accountId or skssq key inside bw
        // overwrites the argument of the same name. bw must be JSON object text, and text that is
        // not a JSON object fails to parse.
        json.putAll(JSONObject.parseObject(bw));
        JSONObject rep = req("/v2/iit/report/send", json.toJSONString());
        return QxyRepHelper.parseRep(new RepReportSend(),rep);
    }

    /**
     * 个税申报反馈
     * @param aggOrgId
     * @param accountId
     * @param taskId 任务ID
     * @return
     */
    public static TaxResult<RepReportFeedback> reportSendFeedback(String aggOrgId,String accountId,String taskId) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        // The caller supplies the taskId, and no period or report content is sent with it.
        json.put("taskId",taskId);
        JSONObject rep = req("/v2/iit/report/getFeedback", json.toJSONString());
        return QxyRepHelper.parseRep(new RepReportFeedback(),rep);
    }

    /**
     * 调用完个税申报上报后需要申报代扣款
     * @param aggOrgId
     * @param accountId
     * @param skssq 所属期
     * @param sfxyh 是否需要银行IIT009K600002	N
     * @return
     */
    public static TaxResult<RepDeclareWithholding> declareWithholding(String aggOrgId,String accountId,String skssq,String sfxyh) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        json.put("skssq",skssq);
        // sfxyh is passed through as a string without any check, so the caller must already hold a
        // value the endpoint accepts.
        json.put("sfxyh",sfxyh);
        JSONObject rep = req("/v2/iit/payment/declareWithholding", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareWithholding(),rep);
    }

    /**
     * 个税申报代扣款反馈
     * @param aggOrgId
     * @param accountId
     * @param taskId 任务ID
     * @return
     */
    public static TaxResult<RepGetWithholdingFeedback> getWithholdingFeedback(String aggOrgId,String accountId,String taskId) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        json.put("taskId",taskId);
        JSONObject rep = req("/v2/iit/payment/getWithholdingFeedback", json.toJSONString());
        return QxyRepHelper.parseRep(new RepGetWithholdingFeedback(),rep);
    }


    /**
     * 申报历史查询接口
     * @param aggOrgId    智联企业集合ID
     * @param accountId    账号ID，必传
     */
    public static TaxResult<RepQueryDeclarationRecord> queryDeclarationRecord(String aggOrgId, String accountId,String skssq) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        // Unlike the feedback calls, the history and voucher queries select by period rather than
        // by task id.
        json.put("skssq",skssq);
        JSONObject rep = req("/v2/iit/report/queryDeclarationRecord", json.toJSONString());
        return QxyRepHelper.parseRep(new RepQueryDeclarationRecord(),rep);

    }

    /**
     * 代扣款查询
     * 获取待缴完税凭证,个税申报完成且完成代扣款纳税申报后调用。
     * @param aggOrgId    智联企业集合ID
     * @param accountId    账号ID，必传
     * @param skssq    所属期
     * @return
     */
    public static TaxResult<RepGetWithheldVoucher> getWithheldVoucher(String aggOrgId, String accountId,String skssq) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",aggOrgId);
        json.put("accountId",accountId);
        json.put("skssq",skssq);
        // The body has the same shape as in queryDeclarationRecord; only the path and the result
        // bean differ.
        JSONObject rep = req("/v2/iit/payment/getWithheldVoucher", json.toJSONString());
        return QxyRepHelper.parseRep(new RepGetWithheldVoucher(),rep);

    }

}
