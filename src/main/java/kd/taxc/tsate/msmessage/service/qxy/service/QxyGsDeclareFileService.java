/*
 * Fetches a withheld tax voucher from QXY in one synchronous call and immediately saves it to the
 * declare record, with no task id to poll later. The company id comes from the taxpayer number,
 * the area code from the organisation, and the account from both. The period start is formatted as
 * yyyyMM, so any day within a month yields the same period string.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyGsReportApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepGetWithheldVoucher;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;

/**
 * @description: 企享云申报文件接口
 **/
public class QxyGsDeclareFileService {

    private static final Log logger = LogFactory.getLog(QxyGsDeclareFileService.class);


    public static TaxResult sendDownLoadDeclareFileTask(SBMessageBaseVo baseVo) {
        TaxResult<RepGetWithheldVoucher> result = new TaxResult<>();
        // 判断方法
        SbpzMessageVo sbpzMessageVo = (SbpzMessageVo) baseVo.handler(SbpzMessageVo.class);
        String operationType = baseVo.getOperationType();
        String qyId = TsateCompanyInfoBusiness.getQyId(baseVo.getNsrsbh(), SupplierEnum.QXY);
        String orgId = baseVo.getOrg();
        Long recordId = baseVo.getId();
        // orgId must be a numeric string: Long.parseLong throws NumberFormatException on null or
        // non-digit text.
        String qxyAreaCode = QxyCommonService.getQxyAreaCodeByOrgId(Long.parseLong(orgId));
        String gsAccount = TsateQxyGsAccountBusiness.getAccountId(qyId, qxyAreaCode, null);
        Date skssqq = baseVo.getSkssqq();//拿到属期起
        String skssq = DateUtils.format(skssqq, "yyyyMM");
        // 调用下载接口
        if (DeclareMethodEnums.WSPZ.getKey().equals(operationType)) {
            logger.info("qxy - start sendWspzTask qyid={}，recordId={}", qyId, recordId);
            result = QxyGsReportApi.getWithheldVoucher(qyId,gsAccount,skssq);
           // 保存文件数据
            if(!result.isSuccess()){
               String erro=result.getMessage();
                // The meaning of the text arguments depends on the outcome. On failure the error
                // message comes first and the raw response second; on success the raw response
                // comes first and the second is empty.
                TsateDeclareRecordBusiness.updateRecordByBoolean(recordId, erro,
                        result.getData().getOriginData().toString(),false);
            }else {
                // The voucher images are saved before the record is marked successful, so an
                // exception while saving leaves the record status unchanged.
                SbpzRecordSaveUtils.dealBase64ImageAndSave(result.getData().getBase64ImgageList(), baseVo);
                TsateDeclareRecordBusiness.updateRecordByBoolean(recordId, result.getData().getOriginData().toString(), "", true);
            }
        } else if (DeclareMethodEnums.SBBFILE.getKey().equals(operationType)) { // 申报表文件
            // The declaration-file operation only logs, and the method returns the initially
            // created result without calling QXY.
            logger.info("不支持", qyId, recordId);
        }
        return result;
    }
}
