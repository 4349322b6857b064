/*
 * Starts and reads the collection of a company's tax and fee assessments on the remote service.
 * Both calls send a body that holds only the company id under aggOrgId, post it through the
 * inherited req, and wrap the reply with QxyRepHelper.parseRep into a fresh RepTaskData.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 企业税费种核定信息
 */
public class QxyOrgInfoApi extends QxyBaseApi {

    /**
     * 发起税费种核定信息采集任务，data 中返回 taskId
     */
    public static TaxResult<RepTaskData> loadOrgTaxInfo(String qyId) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        // The body is sent as a JSON string; how it is signed and posted is left to req.
        JSONObject rep = req("/v2/tax/qys/loadOrgTaxInfoTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 查询采集到的税费种核定信息，data.sfzxxDtos 为核定列表
     */
    public static TaxResult<RepTaskData> queryOrgInfo(String qyId) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/v2/tax/qys/queryOrgTaxInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }
}
