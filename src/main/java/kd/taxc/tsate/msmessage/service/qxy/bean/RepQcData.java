/*
 * Turns the data node of an opening-balance query into one JSON object of sheets. It reads
 * initData when present and otherwise treats the whole data node as the sheets.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 期初数据查询响应。data 为对象，期初数据在其 initData 字段中（对象或数组），
 * 没有 initData 时整个 data 视为期初数据
 */
public class RepQcData extends RepData {

    /**
     * 期初数据，按表单编码（sheetCode）归集；无数据时返回空对象
     */
    public JSONObject getQcData() {
        JSONObject qcData = new JSONObject();
        Object data = this.getOriginData();
        if (!(data instanceof JSONObject)) {
            return qcData;
        }
        JSONObject dataJson = (JSONObject) data;
        // containsKey is used rather than a null check, so an initData key that is present but
        // null yields an empty result instead of falling back to dataJson.
        Object initData = dataJson.containsKey("initData") ? dataJson.get("initData") : dataJson;
        if (initData instanceof JSONArray) {
            JSONArray sheets = (JSONArray) initData;
            for (int i = 0; i < sheets.size(); i++) {
                JSONObject sheet = sheets.getJSONObject(i);
                if (sheet != null) {
                    // Array entries are keyed by sheetCode; two entries with the same code keep
                    // only the later one, and an entry with no sheetCode is stored under a null
                    // key.
                    qcData.put(sheet.getString("sheetCode"), sheet);
                }
            }
        } else if (initData instanceof JSONObject) {
            qcData.putAll((JSONObject) initData);
        }
        return qcData;
    }
}
