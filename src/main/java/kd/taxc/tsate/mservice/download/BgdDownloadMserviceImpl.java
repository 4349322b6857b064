/*
 * Checks that the organization has an enabled record in tsate_ckts_hg and then hands a download
 * task message, carrying the date range and one number, to the TsateTask message sender.
 * getBgdMode separately returns the current "declaration_source" parameter value. No state is
 * shared between the two methods.
 */
package kd.taxc.tsate.mservice.download;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg;

public class BgdDownloadMserviceImpl {

    public Map<String, Object> downloadBgdByDate(Long orgId, String dateType, Date ssqq, Date ssqz, String bgdNo, String jgZt) {
        QFilter orgQ = new QFilter("id", "=", orgId);
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {orgQ});
        // The organization name is read only so it can be filled into the error message below.
        String orgName = orgDyn.getString("name");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("enable", "=", "1");
        // Only records for this org with enable = "1" count. With none, the method returns a
        // TaxResult with success false, code "0" and the org name in the %s placeholder, and it
        // sends no message.
        boolean existAuthCfg = QueryServiceHelper.exists("tsate_ckts_hg", new QFilter[] {filter});
        if (!existAuthCfg) {
            String msg = ResManager.loadKDString("%s：未找到可用状态的海关登录配置（税企直连-基础设置-海关登录配置）。", "BgdDownloadMserviceImpl_1", "taxc-tsate-mservice", new Object[0]);
            return new TaxResult(false, "0", String.format(msg, orgName), null).toMap();
        }

        TsateBgdDownloadTaskMsg msg = new TsateBgdDownloadTaskMsg();
        msg.setDateType(dateType);
        msg.setOrgId(orgId);
        msg.setSsqq(ssqq);
        msg.setSsqz(ssqz);
        msg.setJgZt(jgZt);
        // The single bgdNo is wrapped in a one-element immutable list; a null bgdNo gives a list
        // holding null.
        msg.setBgdNos(Collections.singletonList(bgdNo));
        msg.setAction("download");
        IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
        sender.send(msg);
        // A TaxResult from the no-arg constructor is returned right after send(), so it reports
        // that the task was handed off, not how the download ended.
        return new TaxResult().toMap();
    }

    public Map<String, Object> getBgdMode() {
        String mode = TsateCommonConfig.getInstance().getPramSettingValue("declaration_source");
        TaxResult result = new TaxResult();
        // The setting value is passed through as the result data unchanged, including null.
        result.setData(mode);
        return result.toMap();
    }

}
