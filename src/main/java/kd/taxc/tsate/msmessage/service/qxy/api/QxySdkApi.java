/*
 * Creates a bank payment task. bankPay builds one payment detail for a tax type, period and
 * amount, and wraps it in a body stamped with the current year and month. It posts the body
 * through req and parses the reply into RepTaskData with QxyRepHelper.parseRep.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 缴款API
 */
public class QxySdkApi extends QxyApi {
    /**
     * 银行支付
     * @param yzpzzlDm
     * @param qyId
     * @param money
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static TaxResult<RepTaskData>  bankPay(QxyTaxTypeEnum yzpzzlDm, String qyId, BigDecimal money, Date skssqq,
            Date skssqz,Map<String, Object> params ) {

        // 获取当前日期
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // 获取当前年份
        int year = c.get(Calendar.YEAR);
        // 获取当前月份
        int month = c.get(Calendar.MONTH)+1;

        JSONObject json = new JSONObject();
        // year and period come from today's date, not from skssqq or skssqz.
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        JSONObject detail = new JSONObject();
        detail.put("yzpzzlDm", yzpzzlDm.getQxyCode());
        detail.put("jkfs", "1");
        detail.put("fromDate", DateUtils.format(skssqq));
        detail.put("toDate", DateUtils.format(skssqz));
        // toPlainString avoids exponent notation, so an amount of 1E+3 is sent as "1000".
        detail.put("taxAmount", money.toPlainString());
        if (yzpzzlDm == QxyTaxTypeEnum.WHSYJSF){
            // 默认征收品目，参数指定 302170100 时改用该品目
            detail.put("zspmDm","302170200");
            if(params != null){
                // A zspmDm value in params that is not a String throws ClassCastException. params
                // is read only for this tax type.
                String zspmDm = (String)params.get("zspmDm");
                if("302170100".equals(zspmDm)){
                    detail.put("zspmDm","302170100");
                }
            }
        }
        JSONArray array = new JSONArray();
        array.add(detail);
        json.put("detail", array);
        JSONObject rep = req("/v2/tax/qys/loadPaymentTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(),rep);
    }
}
