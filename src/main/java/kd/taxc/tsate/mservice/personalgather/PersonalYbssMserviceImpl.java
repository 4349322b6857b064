/*
 * Queues an asynchronous tax calculation task. ybss reads org, id, skssqq and skssqz from the
 * custom values and puts them into a TsatePersonalYbssTaskMsg for the QXY supplier, with execute
 * type YBSS and action declare. It then sends the message through the TsateTask sender.
 */
package kd.taxc.tsate.mservice.personalgather;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalYbssTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * @Description: 个人异步算税mservice实现
 */
public class PersonalYbssMserviceImpl {
    private static final Log logger = LogFactory.getLog(PersonalYbssMserviceImpl.class);

    /**
     * 发起异步算税请求
     * @param customValueMap 自定义参数
     * @return TaxResult
     */
    public static Map<String, Object> ybss(Map<String, String> customValueMap) {
        // Missing keys default to org 0, id "0" and empty period bounds. An org value that is not
        // a number makes Long.valueOf throw NumberFormatException.
        Long orgId = Long.valueOf(customValueMap.getOrDefault("org", "0"));
        String businessId = customValueMap.getOrDefault("id", "0");
        String skssqq = customValueMap.getOrDefault("skssqq", "");
        String skssqz = customValueMap.getOrDefault("skssqz", "");
        TaxResult result = new TaxResult();
        TsatePersonalYbssTaskMsg msg = new TsatePersonalYbssTaskMsg();
        msg.setAction("declare");
        msg.setBusinessId(businessId);
        msg.setOrgId(orgId);
        msg.setSkssqq(skssqq);
        msg.setSkssqz(skssqz);
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setActionSourceId("PersonalYbssMserviceImpl");
        msg.setExecuteTypeEnum(ExecuteTypeEnums.YBSS);

        TsateCommonConfig tsatCfg = TsateCommonConfig.getInstance();
        tsatCfg.getAllSupplier(orgId);

        IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
        // The message is logged as JSON and sent only when a sender exists. Either way the result
        // is returned with no failure set.
        if (sender != null) {
            logger.info("发送异步算税请求消息：{}", JsonUtil.toJson(msg));
            sender.send(msg);
        }

        return result.toMap();
    }
}
