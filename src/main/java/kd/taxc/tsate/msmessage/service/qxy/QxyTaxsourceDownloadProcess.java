/*
 * Downloads tax source data for a taxpayer through the Qxy channel in two steps that share state
 * through the task context and a stored request id. channelDownload checks that the tax category
 * is supported, resolves the taxpayer's Qxy org and account, starts a remote gathering task for
 * the current year and month, and saves the returned task id against the local task record id.
 * channelRefresh must run after that: it reads the saved task id back, polls the remote status,
 * and once the remote task succeeds it hands the data to a category-specific parser. The parsed
 * rows are then persisted and their ids are published on the context.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyAccountBusiness;
import kd.taxc.tsate.business.process.context.TaxsourceDownloadTaskContext;
import kd.taxc.tsate.business.process.taxsourceprocess.AbstractTaxsourceDownloadProcessService;
import kd.taxc.tsate.business.taxsource.ITaxsourceParser;
import kd.taxc.tsate.business.taxsource.TaxsourceBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyTaxsourceApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQueryTaxFundGainInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxySypzdmEnum;
import kd.taxc.tsate.msmessage.service.qxy.service.taxsource.AbstractQxyTaxsourceDataParser;
import kd.taxc.tsate.msmessage.service.qxy.service.taxsource.QxyTaxsourceDataParserEnum;

public class QxyTaxsourceDownloadProcess extends AbstractTaxsourceDownloadProcessService {

    @Override
    protected Object channelDownload(TaxsourceDownloadTaskContext ctx) {
        Long taxtypeId = ctx.getTaxTypeId();
        TaxCategoryEnum taxCategory = TaxCategoryEnum.valueOfId(taxtypeId);
        // Only the four categories FCS, CZTDSYS, CCS and HBS go on to download; any other category
        // ends the task as failed with a message naming that category.
        if(TaxCategoryEnum.FCS != taxCategory
                    && TaxCategoryEnum.CZTDSYS != taxCategory
                    && TaxCategoryEnum.CCS != taxCategory
                    && TaxCategoryEnum.HBS != taxCategory ) {

            DynamicObject taxType = QueryServiceHelper.queryOne("bd_taxcategory", "name",
                    new QFilter[]{new QFilter("id", "=", taxtypeId)});
            ctx.setTaskFail(true);
            // The loaded text contains a %s placeholder, which the next statement fills with the
            // name read from bd_taxcategory.
            String err = ResManager.loadKDString("暂不支持%s下载。"
                    , "QxyTaxsourceDownloadProcess_0", "taxc-tsate-mservice"
                    , new Object[0]);
            ctx.setTaskMsg(String.format(err, taxType.getString("name")));
            ctx.setStatusAfterTask(ExecuteStatusEnum.FAIL);
            return null;
        }

        // The taxpayer number is taken for the mainland taxation system and then mapped to the Qxy
        // org id, which in turn selects the account used for the request.
        String nsrsbh = ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
        String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        String accountId = TsateQxyAccountBusiness.getAccountId(aggOrgId, null, false);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the one is added: a run in March reads 2 and sends 3.
        int month = c.get(Calendar.MONTH) + 1;

        String pzdm = QxySypzdmEnum.getPzdmByTaxtypeId(taxtypeId);

        TaxResult<RepTaskData> r = QxyTaxsourceApi.loadTaxFundGainTask(aggOrgId, accountId, year, month, null, pzdm);
        // A failed call marks the task failed with the API's own message, and no request id is
        // stored, so channelRefresh has no task id to look up for this record.
        if (!r.isSuccess()) {
            ctx.setTaskFail(true);
            ctx.setTaskMsg(r.getMessage());
            ctx.setStatusAfterTask(ExecuteStatusEnum.FAIL);
        } else {
            // The task id is stored under the task record id as a string, which is the same key
            // channelRefresh uses to find it again.
            RepTaskData taskData = r.getData();
            String taskId = taskData.getTaskId();

            // 保存请求信息
            TsateRequestInfoBusiness.saveRequestId(taskId, ctx.getTaskRecordId().toString(), null, null);
        }

        return ctx.getTaskRecordId();
    }

    @Override
    protected Object channelRefresh(TaxsourceDownloadTaskContext ctx) {
        String nsrsbh = ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
        String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        Long taskRecordId = ctx.getTaskRecordId();

        // The lookup key is the string form of the task record id, matching what channelDownload
        // saved.
        String taskId = TsateRequestInfoBusiness.queryOneRequesdId(taskRecordId+"", null, null);

        TaxResult<RepQueryTaxFundGainInfoData> result = QxyTaxsourceApi.queryTaxFundGainInfo(aggOrgId, taskId);

        if (!result.isSuccess()) {
            ctx.setTaskFail(true);
            ctx.setTaskMsg(result.getMessage());
            ctx.setStatusAfterTask(ExecuteStatusEnum.FAIL);
            return null;
        }

        QxyBusinessStatusEnum qxyStatus = result.getData().getBusinessStatusEnum();
        // A running remote task returns without changing the context, so a later refresh can poll
        // the same task id again.
        if(qxyStatus == QxyBusinessStatusEnum.RUNNING) {
            return null;
        }
        // Any status other than RUNNING or SUCCESS fails the task with the message from the
        // response data rather than the top-level result message.
        if(qxyStatus != QxyBusinessStatusEnum.SUCCESS) {
            ctx.setTaskFail(true);
            ctx.setTaskMsg(result.getData().getMessage());
            ctx.setStatusAfterTask(ExecuteStatusEnum.FAIL);
            return null;
        }

        // The batch number is the task record id as text, so rows from one download share a batch
        // tied to that record.
        String batchNumber = ctx.getTaskRecordId() + "";
        List<Long> taxsourceTypeIds = ctx.getTaxsourceTypeIds();

        Long taxtypeId = ctx.getTaxTypeId();

        QxyTaxsourceDataParserEnum qxyTaxsourceDataParserEnum = QxyTaxsourceDataParserEnum.valueOfTaxcategory(TaxCategoryEnum.valueOfId(taxtypeId));
        // A tax category that has no parser mapped stops the refresh with an exception instead of
        // a failed-task status.
        if(qxyTaxsourceDataParserEnum == null){
            throw new KDBizException("QxyTaxsourceDataParserEnum is null");
        }

        // The parser must receive org, batch, response data and tax source type ids before parse
        // or extParse runs; parse output goes through TaxsourceBusiness, while extParse output
        // goes through saveOrUpdateDyns.
        AbstractQxyTaxsourceDataParser parser = qxyTaxsourceDataParserEnum.getParserInstance();
        parser.setOrgId(ctx.getOrgId());
        parser.setBatchNumber(batchNumber);
        parser.setQxyRepData(result.getData().getRepData());
        parser.setTaxSourceTypeIds(taxsourceTypeIds);

        List<ITaxsourceParser> dataList = parser.parse();
        List<DynamicObject> taxsourceDownloadDyns = TaxsourceBusiness.saveTaxsourceDyns(dataList);

        List<DynamicObject> extDynList = parser.extParse();
        saveOrUpdateDyns(extDynList);

        ctx.setStatusAfterTask(ExecuteStatusEnum.SUCCESS);
        // The ids of the saved tax source records are exposed under the key download_taxsourceids
        // for code that runs after the task.
        List<Long> pks = taxsourceDownloadDyns.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        ctx.addCustomExtProp("download_taxsourceids", pks);
        return null;
    }

    /**
     * Groups the objects by entity name, then by whether a primary key is already set, and issues
     * at most one save and one update per entity. For example, three objects of one entity, two
     * without a key and one with a key, give one save of two and one update of one; a null list
     * does nothing.
     */
    private void saveOrUpdateDyns(List<DynamicObject> list) {
        if(list == null){
            return;
        }

        Map<String, Map<String, List<DynamicObject>>> groupDyns = new HashMap<>(8); //分组 动态对象 ：meta name -> (new|exist)
        for(DynamicObject item : list){
            String metaName = item.getDataEntityType().getName();
            Map<String, List<DynamicObject>> metaGroup = groupDyns.computeIfAbsent(metaName, k -> new HashMap<>(8));
            String subgroupKey = "new";
            if(item.getPkValue() != null){
                subgroupKey = "exist";
            }
            List<DynamicObject> dataList = metaGroup.computeIfAbsent(subgroupKey, k -> new ArrayList<>());
            dataList.add(item);
        }

        for(Map<String, List<DynamicObject>> newOrUpdateGroup : groupDyns.values()){
            List<DynamicObject> newDyns = newOrUpdateGroup.get("new");
            if(newDyns != null && newDyns.size() > 0){
                SaveServiceHelper.save(newDyns.toArray(new DynamicObject[0]));
            }
            List<DynamicObject> existDyns = newOrUpdateGroup.get("exist");
            if(existDyns != null && existDyns.size() > 0){
                SaveServiceHelper.update(existDyns.toArray(new DynamicObject[0]));
            }
        }
    }
}
