/*
 * Queries QXY for the declaration record of one tax period and aligns the local declaration with
 * it. An INIT or FAIL remote status sends the declaration back to editing, and every other status
 * counts as declared. In both cases the bdtaxr DeferPayApplyService "cancelDeclare" service is
 * invoked with the declaration id before the local record is updated. A failed query only marks
 * the execution record failed and leaves the declaration status untouched.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Collections;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyGsReportApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQueryDeclarationRecord;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareStatusEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * @description 同步已报状态
 */

public class QxyGsSyncTaxStatusService {
    private static final Log logger = LogFactory.getLog(QxyGsSyncTaxStatusService.class);
    public static void syncStatus(SBMessageBaseVo vo) {
        //准备数据
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        String qxyAreaCode = QxyCommonService.getQxyAreaCodeByOrgId(Long.parseLong(vo.getOrg()));
        String gsAccount = TsateQxyGsAccountBusiness.getAccountId(qyId, qxyAreaCode,null);


        Date skssqq = vo.getSkssqq();
        String skssq = DateUtils.format(skssqq, "yyyyMM");

        // The period is the year-month of the period start, in the same yyyyMM form used for
        // payment.
        TaxResult<RepQueryDeclarationRecord> r = QxyGsReportApi.queryDeclarationRecord(qyId, gsAccount, skssq);
        if(!r.isSuccess()){
            // Only the execution record is marked FAIL here; the declaration status is left as it
            // was.
            DirectDeclareLogUtils.updateStatus(vo.getId(),ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(r.getMessage()));
            return;
        }
        RepQueryDeclarationRecord repQueryDeclarationRecord = r.getData();
        QxyDeclareStatusEnum qxyZhsdStatus = repQueryDeclarationRecord.getQxyZhsdDeclareStatus();

        DeclareStatusEnum kdDeclareStatus = null;
        // For example FAIL maps to EDITING; any other value, null included, falls to DECLARED,
        // because null equals neither constant.
        if(QxyDeclareStatusEnum.INIT == qxyZhsdStatus || QxyDeclareStatusEnum.FAIL == qxyZhsdStatus ){
            kdDeclareStatus = DeclareStatusEnum.EDITING;
        }else{
            //其余状态都直接置为已申报
            kdDeclareStatus = DeclareStatusEnum.DECLARED;
        }

        String declareId = vo.getBusinessId();
        Long recordId = vo.getId();

        // The editing branch writes "declarestatus" directly with flag "2" and an empty message.
        if(kdDeclareStatus == DeclareStatusEnum.EDITING){
            //通知直连取消下发
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare",
                    new Object[]{Collections.singletonList(Long.parseLong(declareId))});
            DirectDeclareLogUtils.updateDeclareStatusCompatible(declareId,recordId,
                    "declarestatus", kdDeclareStatus.getCode(),"2", new StringBuilder());
        }else{
            //通知直连取消下发
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare",
                    new Object[]{Collections.singletonList(Long.parseLong(declareId))});
            // The declared branch writes no "declarestatus" field; it closes the task record with
            // flag "2" and the remote description as its message.
            String declareDescr = repQueryDeclarationRecord.getQxyZhsdDeclareDescr();
            StringBuilder sb = new StringBuilder();
            // A null or empty description leaves the task record message empty.
            if(StringUtils.isNotEmpty(declareDescr)){
                sb.append(declareDescr);
            }
            DirectDeclareLogUtils.updateTaskRecordStatus(recordId,"2",sb,false);
        }

    }
}
