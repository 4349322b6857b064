/*
 * Starts an asynchronous job for an organization's declaration data. It resolves the taxpayer
 * number from tax-main data and computes the previous tax period widened to whole months. It then
 * picks a supplier channel that supports the declaration type and checks for a tax-bureau login
 * identity. Each failed check returns early with success false and a localized message, before any
 * record is created. After all checks pass, it creates a declare record, submits a job whose
 * parameter map carries the record id, and returns that id as taskRecordId.
 */
package kd.taxc.tsate.mservice.download;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateDeclareHistoryBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.JobUtils;
import kd.taxc.tsate.mservice.api.download.QcDownloadMservice;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;

public class QcDownloadMserviceImpl implements QcDownloadMservice {

    @Override
    public Map<String, Object> downloadQc(Long orgId, String templateTypeId, String taxPeriodTypeCode, String eventTrigger) {

        TaxResult result = new TaxResult();
        TaxmainDomain taxmainData = new TaxmainDomain();
        // The unified social code field is appended to the existing query field list before
        // loadByOrgIds, so the load uses the extended list.
        taxmainData.setQueryFileds(taxmainData.getQueryFileds() + ",taxorgentry.entry_unifiedsocialcode");
        taxmainData.loadByOrgIds(Collections.singletonList(orgId));
        // The filter is limited to the mainland taxation system. An empty map ends the call with a
        // failure before any lookup, record or job.
        Map<Long, DynamicObject> taxmainDyns = taxmainData.filterLoadedData(true, true, TaxationSysEnum.CHAIN_MAINLAND.getId());
        if (taxmainDyns.size() <= 0) {
            String erro = ResManager.loadKDString("组织无可用的纳税主体。", "QcDownloadMserviceImpl_0", "taxc-tsate-mservice", new Object[0]);
            result.setMessage(erro);
            result.setSuccess(false);
            return result.toMap();
        }

        // Both lookups use the same mainland taxation system id as the filter above.
        String orgName = taxmainData.getOrgName(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
        String nsrsbh = taxmainData.getNsrsbh(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
 
        Map<String, Object> paramMap = new HashMap<>(12);
        paramMap.put("nsrsbh", nsrsbh);
        
        // 按税期类型取上一税期的起止日期
        TaxPeriodType taxLimit = TaxPeriodType.valueOf(taxPeriodTypeCode);
        // The offset -1 selects the period before the one containing today. The two calls below
        // widen it to whole months: the start moves to the first day of its month, and the end
        // moves to the last day of its month.
        Date[] period = DateUtils.getDateRangeFromPeriod(taxLimit, new Date(), -1);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period[0]);
        Date latDateOfMonth = DateUtils.getLastDateOfMonth(period[1]);

        // The same Date objects are later passed to the declare record, so the job parameters and
        // the record cover the same range.
        paramMap.put("skssqq", DateUtils.format(firstDateOfMonth, "yyyy-MM-dd"));
        paramMap.put("skssqz", DateUtils.format(latDateOfMonth, "yyyy-MM-dd"));
        paramMap.put("org", orgId);
        paramMap.put("key", "qcxz");

        Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId);
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(templateTypeId);
        // The first supplier, among those configured for the org, that supports this declaration
        // type is chosen. A null result means none qualifies and is reported before the login
        // check.
        SupplierEnum chooseSupplier = TsateDeclareHistoryBusiness.selectSupportSupplierFirst(suppliers, "0",  declareType);
        if (chooseSupplier == null ) {
            String erro = ResManager.loadKDString("“%s:组织未配置支持该申报表下载功能的通道”。", "QcDownloadMserviceImpl_1", "taxc-tsate-mservice", new Object[] { orgName});
            result.setMessage(erro);
            result.setSuccess(false);
            return result.toMap();
        }
        
        // The login identity is looked up by taxpayer number, not by org id, so it must be
        // configured under the same nsrsbh resolved above.
        IdentityData identityData = ConnectConfigService.queryIdentityDataByNsrsbh(nsrsbh);
        if (identityData == null ) {
            String erro = ResManager.loadKDString("%s：组织未配置企业税的税局登录配置。", "QcDownloadMserviceImpl_2", "taxc-tsate-mservice", new Object[] {orgName});
            result.setMessage(erro);
            result.setSuccess(false);
            return result.toMap();
        } 
        
        // The record is created only after every check passes, so a failed call leaves no record
        // behind.
        DynamicObject dynamicObject = TsateDeclareRecordBusiness.assembleDeclareRecordWithEventTrigger(orgId, firstDateOfMonth, latDateOfMonth, declareType.getCode(),
                chooseSupplier, ExecuteTypeEnums.QCXZ, eventTrigger);

        Long recordId = dynamicObject.getLong("id");

        paramMap.put("recordid", recordId);
        paramMap.put("supplier", chooseSupplier.getCode());
        // templateTypeId is stored under both "type" and "declaredatatype".
        paramMap.put("type", templateTypeId);
        paramMap.put("declaredatatype", templateTypeId);

        // The method does not wait for the job. The caller gets only the record id and can use it
        // to follow the task.
        JobUtils.submitJob(paramMap);
        Map<String, Object> data = new HashMap<>(8);
        data.put("taskRecordId", recordId);
        result.setData(data);

        return result.toMap();
    }

}
