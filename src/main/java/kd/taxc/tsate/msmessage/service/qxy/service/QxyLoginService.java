/*
 * Thin static entry points for QXY account tasks: binding, changing and unbinding a phone against
 * an xh, getting a tax-site cookie, pushing an SMS code, and applying to add a phone number. Each
 * call is forwarded unchanged to QxyApi or QxyLoginApi.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyLoginApi;

public class QxyLoginService {


    /**
     * bindXh and unbindXh take (xh, phone) but pass them to QxyApi as (phone, xh).
     */
    public static TaxResult bindXh(String xh, String phone) {
        return QxyApi.bindXh(phone, xh);
    }

    public static TaxResult updateXh(String oldPhone, String newPhone, String xh) {
        return QxyApi.updateXh(oldPhone, newPhone, xh);
    }

    public static TaxResult unbindXh(String xh, String phone) {
        return QxyApi.unbindXh(phone, xh);
    }

    public static TaxResult etaxcookie(Long aggOrgId, Long accountId) {
        return QxyLoginApi.etaxcookie(aggOrgId, accountId);
    }

    public static TaxResult pushsms(String taskId, String smsCode) {
        return QxyLoginApi.pushsms(taskId, smsCode);
    }

    public static TaxResult addSjhmApply(String aggOrgId, String accountId,String Xsjhm) {
        return QxyLoginApi.addSjhmApply(aggOrgId, accountId,Xsjhm);
    }

    public static TaxResult addSjhmDo(String taskId, String smsCode,String Xsjhm) {
        return QxyLoginApi.addSjhmDo(taskId, smsCode,Xsjhm);
    }
}
