/*
 * Rewrites collected history data in place so that code fields hold deduction record ids instead
 * of codes, and regroups one JSON table. It loads every tpo_taxdeduction record into a lookup from
 * code key to id. It then replaces code values in the tcvat_sb_fjsf, tcvat_ybnsr_msxm and
 * tcvat_ybnsr_jsxm lists, and finally groups the floatData rows of QYSDSHZFZJGSDSFPB by index into
 * floatDataJd. The same dataMap is returned, and a null map is returned as is.
 */
package kd.taxc.tsate.msmessage.collection;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

public class HistoryCollectionForKdImpl implements BaseHistoryCollection {

    @Override
    public Map<String, Object> doBusiness(Map<String,Object> dataMap) {

        if(dataMap != null){

            // The query has no filter, so all deduction records are read on each call.
            DynamicObjectCollection jmxzdms = QueryServiceHelper.query("tpo_taxdeduction", "id,number,name,policyname,policycaluse,secondcode", null);
            Object fjsData = dataMap.get("tcvat_sb_fjsf");
            // The key is number plus secondcode when a second code exists, and number alone
            // otherwise; e.g. number N1 with secondcode S gives key N1S. On duplicate keys the
            // first record's id is kept.
            Map<String, Long> jmxzMap = jmxzdms.stream().collect(Collectors.toMap(o1 ->{
                if(EmptyCheckUtils.isNotEmpty(o1.getString("secondcode"))){
                    return o1.getString("number")+o1.getString("secondcode");
                }else{
                    return o1.getString("number");
                }
            }, o1->o1.getLong("id"), (existingKey, newKey) -> existingKey));
            if(fjsData != null){
                List<Map<String,Object>> fjsList = (List<Map<String, Object>>) fjsData;
                for(Map<String, Object> data:fjsList){
                    if(EmptyCheckUtils.isNotEmpty(data.get("sdqyjmxzdm"))){
                        data.put("sdqyjmxzdm",jmxzMap.get(data.get("sdqyjmxzdm")));
                    }
                    if(EmptyCheckUtils.isNotEmpty(data.get("jmxzdm"))){
                        // The lookup key joins jmxzdm_val and jmxzdm. A code with no match is
                        // replaced by null, and a missing jmxzdm_val adds the text null to the
                        // key.
                        data.put("jmxzdm",jmxzMap.get(""+data.get("jmxzdm_val")+data.get("jmxzdm")));
                    }
                }
            }

            Object msxmData = dataMap.get("tcvat_ybnsr_msxm");
            if(msxmData != null){
                List<Map<String,Object>> msxmList = (List<Map<String, Object>>) msxmData;
                for(Map<String, Object> data:msxmList){
                    if(EmptyCheckUtils.isNotEmpty(data.get("swsxdm"))){
                        if(EmptyCheckUtils.isNotEmpty(data.get("swsxdmjsmsextval"))){
                            // Rows without swsxdmjsmsextval fall back to the jsxzdm column here,
                            // while jsxm rows below fall back to swsxdm itself.
                            data.put("swsxdm",jmxzMap.get(""+data.get("swsxdmjsmsextval")+data.get("swsxdm")));
                        }else{
                            data.put("swsxdm",jmxzMap.get(""+data.get("jsxzdm")));
                        }
                    }
                }
            }
            Object jsxmData = dataMap.get("tcvat_ybnsr_jsxm");
            if(jsxmData != null){
                List<Map<String,Object>> jsxmList = (List<Map<String, Object>>) jsxmData;
                for(Map<String, Object> data:jsxmList){
                    if(EmptyCheckUtils.isNotEmpty(data.get("swsxdm"))){
                        if(EmptyCheckUtils.isNotEmpty(data.get("swsxdmjsmsextval"))){
                            data.put("swsxdm",jmxzMap.get(""+data.get("swsxdmjsmsextval")+data.get("swsxdm")));
                        }else{
                            data.put("swsxdm",jmxzMap.get(""+data.get("swsxdm")));
                        }
                    }
                }
            }

            Object fzjgmxData = dataMap.get("QYSDSHZFZJGSDSFPB");
            if(fzjgmxData != null){
                JSONObject fzjgmxDataJson = (JSONObject) fzjgmxData;
                JSONArray floatData = fzjgmxDataJson.getJSONArray("floatData");
                Map<Integer,JSONArray> groupedData = new HashMap<>();
                for(int i = 0;i<floatData.size();i++){
                    JSONObject item = floatData.getJSONObject(i);
                    // Every floatData item needs an index; a missing one fails when it is unboxed
                    // to int.
                    int index = item.getInteger("index");
                    groupedData.computeIfAbsent(index, k-> new JSONArray());
                    groupedData.get(index).add(item);
                }
                JSONArray result = new JSONArray();
                // Each group keeps its items in floatData order, but the order of the groups
                // follows HashMap iteration.
                groupedData.forEach((key,value)->{
                    result.add(value);
                });
                fzjgmxDataJson.put("floatDataJd",result);
            }

        }
        return dataMap;
    }
}
