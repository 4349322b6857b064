/*
 * Queues personal information collection tasks for a tax organization. declare and syncsj build
 * the same TsatePersonalGatherTaskMsg for the QXY supplier with execute type RYXXBS; they differ
 * only in the action, declare or verifyPerson. Each one checks that the organization's configured
 * suppliers include QXY before handing the message to the TsateTask sender, and returns the
 * TaxResult as a map.
 */
package kd.taxc.tsate.mservice.personalgather;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * @Description: 个人信息采集mservice实现
 */
public class PersonalGatherMserviceImpl {
    /**
     * 业务数据发起采集
     * @param orgId 税款所属企业
     * @param gatherIds 业务数据id
     * @return TaxResult
     */
    public static Map<String, Object> declare(Long orgId, List<Long> gatherIds) {
        TaxResult result = new TaxResult();
        TsatePersonalGatherTaskMsg msg = new TsatePersonalGatherTaskMsg();
        msg.setAction("declare");
        msg.setGatherId(gatherIds);
        msg.setOrgId(orgId);
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setActionSourceId("PersonalGatherMserviceImpl");
        msg.setExecuteTypeEnum(ExecuteTypeEnums.RYXXBS);

        // The message is built before this check, so a rejected call creates it but never sends
        // it. When QXY is not configured, the organization name for the mainland taxation system
        // is loaded to prefix the failure message.
        TsateCommonConfig tsatCfg = TsateCommonConfig.getInstance();
        Set<SupplierEnum> suppliers = tsatCfg.getAllSupplier(orgId);
        if (!suppliers.contains(SupplierEnum.QXY)) {
            TaxmainDomain taxmain = new TaxmainDomain();
            taxmain.loadByIds(Collections.singletonList(orgId));
            String orgName = taxmain.getOrgName(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
            result.setSuccess(false);
            result.setMessage(orgName + "未配置企享云通道信息");
            return result.toMap();
        }

        IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
        // With no sender available nothing is queued, and the result is still returned as created,
        // with no failure set.
        if (sender != null) {
            sender.send(msg);
        }

        return result.toMap();
    }

    /**
     * 同步实际数据
     * @param orgId 税款所属企业
     * @param gatherIds 业务数据id
     * @return TaxResult
     */
    public static Map<String, Object> syncsj(Long orgId, List<Long> gatherIds) {
        TaxResult result = new TaxResult();
        TsatePersonalGatherTaskMsg msg = new TsatePersonalGatherTaskMsg();
        // Same flow as declare; only the action differs.
        msg.setAction("verifyPerson");
        msg.setGatherId(gatherIds);
        msg.setOrgId(orgId);
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setActionSourceId("PersonalGatherMserviceImpl");
        msg.setExecuteTypeEnum(ExecuteTypeEnums.RYXXBS);

        TsateCommonConfig tsatCfg = TsateCommonConfig.getInstance();
        Set<SupplierEnum> suppliers = tsatCfg.getAllSupplier(orgId);
        // Rejection works as in declare: the org name is loaded and the same failure message is
        // returned before any send.
        if (!suppliers.contains(SupplierEnum.QXY)) {
            TaxmainDomain taxmain = new TaxmainDomain();
            taxmain.loadByIds(Collections.singletonList(orgId));
            String orgName = taxmain.getOrgName(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
            result.setSuccess(false);
            result.setMessage(orgName + "未配置企享云通道信息");
            return result.toMap();
        }

        IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
        if (sender != null) {
            sender.send(msg);
        }

        return result.toMap();
    }
}
