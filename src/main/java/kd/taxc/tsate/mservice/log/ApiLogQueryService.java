/*
 * Looks up a stored API log for one declaration id and turns it back into a message. Each query
 * resolves the log through ApiLogService, using the LogCfgEnum constant named by logName and the
 * execute type named by executeTypeName. The map and ordered queries then load the declaration and
 * find its supplier channel. They pass the log's response, plus its request for the map query, to
 * getBw, which has MessageService build the message for the declaration's template type. A missing
 * log or declaration yields empty values.
 */
package kd.taxc.tsate.mservice.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.log.ApiLog;
import kd.taxc.tsate.business.log.ApiLogService;
import kd.taxc.tsate.business.log.LogCfgEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

public class ApiLogQueryService {

    /**
     * Returns the whole log as JSON. When no log matches, it returns a serialized TaxResult with
     * success false and the message apilog not exist. LogCfgEnum.valueOf throws
     * IllegalArgumentException for a logName that is not a constant name.
     */
    public String queryApilogBySbbid(String logName, String executeTypeName, Long sbbid){
        TaxResult<String> result = new TaxResult<>();
        ApiLog log = ApiLogService.queryOneLogBySbbid(LogCfgEnum.valueOf(logName), ExecuteTypeEnums.valuesOfExecuteType(executeTypeName), sbbid);
        if(log == null){
            result.setSuccess(false);
            result.setMessage("apilog not exist");
            return JSON.toJSONString(result);
        }
        String jsonStr = JSON.toJSONString(log);
        return jsonStr;
    }

    /**
     * 获取返回数据
     * @param logName
     * @param executeTypeName
     * @param sbbid
     * @return
     */
    public Map<String,Object> queryApilogJsonToMapBySbbid(String logName, String executeTypeName, Long sbbid){
        Map<String,Object> resultMap = new HashMap<>(16);
        //查询日志信息
        ApiLog log = ApiLogService.queryOneLogBySbbid(LogCfgEnum.valueOf(logName), ExecuteTypeEnums.valuesOfExecuteType(executeTypeName), sbbid);
        if(log == null){
            resultMap.put("data","");
            resultMap.put("json","");
            return resultMap;
        }
        //业务模板
        List<DynamicObject> declares = getSelectedDataCompatible(Collections.singletonList(sbbid));
        if(declares == null || declares.isEmpty()){
            resultMap.put("data","");
            resultMap.put("json","");
            return resultMap;
        }
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);
        String jsonStr = JSON.toJSONString(log);
        JSONObject historyDataJsonObject = new JSONObject();
        // The log is serialized and parsed again so its rep and req fields can be read as text and
        // parsed into objects, which are stored under historydata and req.
        JSONObject repJsonObject = JSONObject.parseObject(JSON.parseObject(jsonStr).getString("rep"));
        historyDataJsonObject.put("historydata",repJsonObject);
        JSONObject reqJsonObject = JSONObject.parseObject(JSON.parseObject(jsonStr).getString("req"));
        historyDataJsonObject.put("req",reqJsonObject);
        //拼装xml
        String historyData = getBw(historyDataJsonObject, declares.get(0).getString("templatetype.id"), "sjbssb", declareSupplers.get(sbbid), sbbid);
        // The ordered message comes from a separate call that repeats the log and declaration
        // lookups.
        String jsonOrderBySbbid = queryApilogJsonOrderBySbbid(logName, executeTypeName, sbbid);
        Map<String, Object> map = XmlTJsonUtil.xml2ObjectMap(historyData);
        Map<String, Object> tempMap = (Map<String, Object>) map.get("Root");
        Map<String,Object> objectMap = new HashMap<>(16);
        if (ObjectUtils.isNotEmpty(tempMap)) {
            // Keeps the children of Root whose names have exactly one dot, storing each as
            // group#field with one leading underscore dropped. For example, _A.B and A.B both
            // become A#B, while A and A.B.C are skipped. When both forms exist, the one iterated
            // later wins.
            tempMap.entrySet().forEach(entry -> {
                String entryKey = entry.getKey();
                String[] split = entryKey.split("\\.");
                if(entryKey.startsWith("_") && split.length == 2){
                    objectMap.put(split[0].substring(1)+"#"+split[1],entry.getValue());
                } else if(split.length == 2){
                    objectMap.put(split[0]+"#"+split[1],entry.getValue());
                }
            });
        }
        resultMap.put("data",objectMap);
        resultMap.put("json",jsonOrderBySbbid);
        return resultMap;
    }

    /**
     * 排序之后的
     * @param logName
     * @param executeTypeName
     * @param sbbid
     * @return
     */
    public String queryApilogJsonOrderBySbbid(String logName, String executeTypeName, Long sbbid){
        TaxResult<String> result = new TaxResult<>();
        ApiLog log = ApiLogService.queryOneLogBySbbid(LogCfgEnum.valueOf(logName), ExecuteTypeEnums.valuesOfExecuteType(executeTypeName), sbbid);
        if(log == null){
           return "";
        }
        //业务模板
        List<DynamicObject> declares = getSelectedDataCompatible(Collections.singletonList(sbbid));
        if(declares == null || declares.isEmpty()){
            return "";
        }
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);
        String jsonStr = JSON.toJSONString(log);
        JSONObject historyDataJsonObject = new JSONObject();
        JSONObject repJsonObject = JSONObject.parseObject(JSON.parseObject(jsonStr).getString("rep"));
        historyDataJsonObject.put("historydata",repJsonObject);
        // Only the response goes in here, with msg type sjbssb/order, and the first declaration
        // row supplies the template type.
        String historyData = getBw(historyDataJsonObject, declares.get(0).getString("templatetype.id"), "sjbssb/order", declareSupplers.get(sbbid), sbbid);
        return historyData;
    }
    /**
     * Fills a MessageSend with the message type, the declaration id as business id, the template
     * type as both business and taxpayer type, the supplier name and version 3, then has
     * MessageService build the message from qxyQcData. Any exception, including one from a null
     * supplierEnum, returns an empty string.
     */
    public String getBw(JSONObject qxyQcData,String templateType,String msgType, SupplierEnum supplierEnum,Long sbbid) {
        String historyData;
        try {
            // 使用MessageService生成报文
            MessageSend send = new MessageSend();
            send.setMsgtype(msgType);
            send.setBusinessid(String.valueOf(sbbid));
            send.setBusinesstype(templateType);
            send.setNsrType(templateType);
            send.setSupplier(supplierEnum.getName());
            send.setVersion("3");
            historyData = MessageService.collectionHistoryData(send, qxyQcData, null);
        }catch (Exception e){
            return "";
        }
        return historyData;
    }

    /**
     * 兼容旧数据
     * @param declareIds
     * @return
     */
    protected List<DynamicObject> getSelectedDataCompatible(List<Long> declareIds) {
        // Returns the helper's data on success and a new empty list otherwise.
        TaxResult<List<DynamicObject>> listTaxResult = MultiDeclareDataServiceHelper.queryDeclareMainByIds(declareIds);
        if(listTaxResult.isSuccess()){
            return (List<DynamicObject>) listTaxResult.getData();
        }
        return new ArrayList<>();
    }
}
