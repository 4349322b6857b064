/*
 * Checks a batch of tax declarations and either submits bank payment tasks for them or fetches
 * those tasks' results, returning a JSON map from declaration id to TaxResult. Both public entry
 * points load the declarations, record a failure for each requested id that has no loaded
 * declaration, and resolve each declaration's channel. Submission then narrows the batch through
 * the channel-support and ccxws checks, each adding failures to the shared result map and passing
 * only survivors on, before building payloads and sending each through QxyBankPayService. Result
 * queries skip the channel filter and ask the same service about every loaded declaration.
 */
package kd.taxc.tsate.mservice.sdk.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.mservice.SupplierTaskServiceHelper;
import kd.taxc.tsate.mservice.api.sdkservice.pay.BankPaymentMService;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyBankPayService;

import org.apache.commons.collections.CollectionUtils;

public class BankPaymentService implements BankPaymentMService {

    /**
     * With a single entry, only declarations resolved to the QXY channel pass
     * validateChannelSupport.
     */
    private final List<SupplierEnum> SUPPORT_SUPPLIERS = Collections.singletonList(SupplierEnum.QXY);

    private static final Log logger = LogFactory.getLog(BankPaymentService.class);

    @Override
    public String batchSendPaymentTask(List<Long> declareIds) {
        // Keyed by declaration id and shared by every step; each id gets at most one entry,
        // because a declaration that fails a check is dropped before the later steps.
        Map<Long, TaxResult> allResult = new HashMap<>(16);
        // A null or empty id list yields the JSON of an empty map, "{}".
        if (CollectionUtils.isEmpty(declareIds)) {
            return JSON.toJSONString(allResult);
        }
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        // 校验是否存在
        validateDeclareData(declareIds, declares, allResult);
        // 校验通道
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);
        // Holds only declarations on a supported channel, or null when none qualifies, which the
        // isEmpty check below also treats as nothing to send.
        List<DynamicObject> supportData = validateChannelSupport(declares, declareSupplers, allResult);
        if (CollectionUtils.isEmpty(supportData)) {
            return JSON.toJSONString(allResult);
        }
        // 校验 财行五税申报部分业务
        validateCcxws(supportData, declareSupplers, allResult);
        List<SBMessageBaseVo> baseVos = buildBaseVoByDeclareData(supportData, declareSupplers);
        // 任务队列
        sendTask(baseVos, allResult);
        return JSON.toJSONString(allResult);
    }

    @Override
    public String batchGetTaskResult(Map<Long, String> requestData) {
        Map<Long, TaxResult> allResult = new HashMap<>(16);
        // Unlike batchSendPaymentTask, a null map returns an empty string rather than JSON.
        if (requestData == null) {
            logger.info("requestData is null。");
            return "";
        }
        List<Long> declareIds = requestData.entrySet().stream().map(o -> o.getKey()).collect(Collectors.toList());
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        // 校验是否存在
        validateDeclareData(declareIds, declares, allResult);
        // 校验通道
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);
        // No channel-support filtering happens here, so a declaration without a channel is still
        // queried, with a datasource that comes only from its request JSON.
        List<SBMessageBaseVo> baseVos = buildQueryVoByDeclareData(declares, requestData, declareSupplers);
        queryTaskResult(baseVos, allResult);
        return JSON.toJSONString(allResult);
    }

    /**
     * Calls getTaskResult once per payload, in order, and stores each answer under the declaration
     * id carried in businessId.
     */
    private void queryTaskResult(List<SBMessageBaseVo> baseVos, Map<Long, TaxResult> allResult) {
        QxyBankPayService bankPayService = new QxyBankPayService();
        logger.info("queryPaymentTask param={}", JSON.toJSONString(baseVos));
        for (SBMessageBaseVo baseVo : baseVos) {
            allResult.put(Long.valueOf(baseVo.getBusinessId()), bankPayService.getTaskResult(baseVo));
        }
    }

    private List<SBMessageBaseVo> buildQueryVoByDeclareData(List<DynamicObject> declares, Map<Long, String> taskIds, Map<Long, SupplierEnum> declareSupplers) {
        List<SBMessageBaseVo> params = new ArrayList<>(8);
        for (DynamicObject declare : declares) {
            long id = declare.getLong("id");
            SBMessageBaseVo vo = new SBMessageBaseVo();
            vo.setNsrsbh(declare.getString("nsrsbh"));
            vo.setBusinessId(String.valueOf(id));
            // The value is a JSON string; when it is missing or blank, no request id is set. For
            // example {"taskId":"T1"} sets requestId to T1 and keeps the channel's code as
            // datasource.
            String requestData = taskIds.get(id);
            String supplierCode = declareSupplers.get(id) == null ? "" : declareSupplers.get(id).getCode();
            vo.setDatasource(supplierCode);
            // A non-blank request JSON overrides the channel-derived datasource with its
            // supplierCode, but only when that field is present.
            if(StringUtil.isNotBlank(requestData)){
                JSONObject reqJson = JSON.parseObject(requestData);
                vo.setRequestId(reqJson.getString("taskId"));
                String reqSupplierCode = reqJson.getString("supplierCode");
                if (StringUtil.isNotBlank(reqSupplierCode)) {
                    vo.setDatasource(reqSupplierCode);
                }
            }
            params.add(vo);
        }
        return params;
    }

    /**
     * Each requested id with no matching loaded declaration is failed with a message that the data
     * may have been deleted or un-audited; ids that were found are left for the later steps.
     */
    private void validateDeclareData(List<Long> declareIds, List<DynamicObject> declares, Map<Long, TaxResult> allResult) {
        List<Long> nowIds = declares.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        for (Long declareId : declareIds) {
            if (nowIds.contains(declareId)) {
                continue;
            }
            allResult.put(declareId, QxyRepHelper.resultFaild(ResManager.loadKDString("此数据可能已经被删除或反审核。", "BankPaymentService_0", "taxc-tsate-mservice")));
        }
    }

    /**
     * Partitions declarations by whether their resolved channel is in SUPPORT_SUPPLIERS, and a
     * declaration with no channel counts as unsupported. Each unsupported one gets a failure
     * saying no channel is configured or the channel lacks this function.
     */
    private List<DynamicObject> validateChannelSupport(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSupplers, Map<Long, TaxResult> allResult) {
        Map<Boolean, List<DynamicObject>> supportOrNotGroup = declares.stream().collect(Collectors.groupingBy(data -> {
            SupplierEnum supplier = declareSupplers.get(data.getLong("id"));
            return supplier != null && SUPPORT_SUPPLIERS.contains(supplier);
        }));
        for (DynamicObject notSupportDatum : supportOrNotGroup.getOrDefault(Boolean.FALSE, new ArrayList<>())) {
            allResult.put(notSupportDatum.getLong("id"), QxyRepHelper.resultFaild(ResManager.loadKDString("未配置通道或该通道未支持此功能。", "BankPaymentService_1", "taxc-tsate-mservice")));
        }
        return supportOrNotGroup.get(Boolean.TRUE);
    }

    /**
     * specialValidateCcxws fills failMsgs by declaration id; any declaration with a non-blank
     * message gets a generic unsupported result instead of that message and is removed from the
     * passed list, which therefore must be modifiable.
     */
    private void validateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSupplers, Map<Long, TaxResult> allResult) {
        Map<Long, String> failMsgs = new HashMap<>(8);
        new AbstractDeclareValidateService().specialValidateCcxws(declares, declareSupplers, failMsgs);
        Iterator<DynamicObject> iterator = declares.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long id = object.getLong("id");
            if (StringUtil.isNotBlank(failMsgs.get(id))) {
                allResult.put(id, QxyRepHelper.resultFaild(ResManager.loadKDString("此财行税数据暂不支持此功能。", "BankPaymentService_2", "taxc-tsate-mservice")));
                iterator.remove();
            }
        }
    }

    /**
     * Sends the payloads one at a time, each result going under the declaration id taken from
     * businessId.
     */
    private void sendTask(List<SBMessageBaseVo> baseVos, Map<Long, TaxResult> allResult) {
        QxyBankPayService bankPayService = new QxyBankPayService();
        logger.info("sendPaymentTask param={}", JSON.toJSONString(baseVos));
        for (SBMessageBaseVo baseVo : baseVos) {
            allResult.put(Long.valueOf(baseVo.getBusinessId()), bankPayService.sendPaymentTask(baseVo));
        }
    }

    /**
     * Every declaration here passed validateChannelSupport, so declareSupplers.get(id) is non-null
     * for each one. The whsyjsf detail lookup runs once for the whole batch and is matched to each
     * declaration by id inside the loop.
     */
    private List<SBMessageBaseVo> buildBaseVoByDeclareData(List<DynamicObject> declareData, Map<Long, SupplierEnum> declareSupplers) {
        List<SBMessageBaseVo> params = new ArrayList<>(8);
        List<String> businessIds = declareData.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        List<Map<String, Object>> results = SupplierTaskServiceHelper.queryWhsyjsfDetail(businessIds);
        for (DynamicObject declare : declareData) {
            SBMessageBaseVo vo = new SBMessageBaseVo();
            String sbbid = declare.getString("id");
            long id = declare.getLong("id");
            vo.setBusinessId(sbbid);
            vo.setNsrsbh(declare.getString("nsrsbh"));
            String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            vo.setType(type);
            vo.setSkssqq(declare.getDate("skssqq"));
            vo.setSkssqz(declare.getDate("skssqz"));
            vo.setYbtse(declare.getBigDecimal("bqybtse"));
            vo.setBusinessId(declare.getString("id"));
            vo.setOrgName(declare.getString("nsrmc"));
            vo.setPayDate(declare.getDate("paydate"));
            vo.setDatasource(declareSupplers.get(id).getCode());
            // The declaration type selects the extra fields: ccxws gets tax types built for its
            // channel, whsyjsf gets item codes from the batch lookup, and other types get neither.
            if ("ccxws".equals(type)) {
                SupplierTaskServiceHelper.buildCcxwsTaxType(id, vo, declareSupplers.get(id).getCode());
            } else if ("whsyjsf".equals(type)) {
                SupplierTaskServiceHelper.buildWhsyjsfZspmDm(results, sbbid, vo);
            }
            params.add(vo);
        }
        return params;
    }
}
