/*
 * Sends two requests for property-transfer income with financial-data comparison:
 * loadTaxFundGainTask starts a task, and queryTaxFundGainInfo reads a task's state by taskId. Each
 * method builds a JSON body and posts it as a string through the inherited req to a fixed path. It
 * then passes the raw reply to QxyRepHelper.parseRep with a fresh bean of the matching response
 * type, so each call returns a TaxResult wrapping its own bean.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQueryTaxFundGainInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 企享云财产转让所得（财务比对）相关接口
 *
 */
public class QxyTaxsourceApi extends QxyBaseApi {


    /**
     * 财产转让所得(财务数据比对)-加载任务
     *
     * @param bsswjg   为空时不传
     * @param yzpzzlDm 为空时不传
     */
    public static TaxResult<RepTaskData> loadTaxFundGainTask(String aggOrgId, String accountId, int year, int period, String bsswjg, String yzpzzlDm) {
        JSONObject json = new JSONObject();
        json.put("accountId", accountId);
        json.put("aggOrgId", aggOrgId);
        json.put("year", year);
        json.put("period", period);
        // Empty or null optional codes are left out of the body rather than sent as empty strings,
        // while year and period are always sent as numbers.
        if (StringUtils.isNotEmpty(bsswjg)) {
            json.put("bsswjg", bsswjg);
        }
        if (StringUtils.isNotEmpty(yzpzzlDm)) {
            json.put("yzpzzlDm", yzpzzlDm);
        }
        JSONObject rep = req("/v2/tax/qys/loadTaxFundGainTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }


    /**
     * 财产转让所得（财务数据比对）-获取任务状态
     */
    public static TaxResult<RepQueryTaxFundGainInfoData> queryTaxFundGainInfo(String aggOrgId, String taskId) {
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("aggOrgId", aggOrgId);
        JSONObject rep = req("/v2/tax/qys/queryTaxFundGainInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepQueryTaxFundGainInfoData(), rep);
    }


}
