/*
 * Turns a JSON response into a typed download result. After the parent class reads the common
 * fields, parse always replaces data with a new, empty info object. Only when the response's
 * success flag is true and its data member is a JSON object does it fill that object's tax status
 * list and image list. Each member of the taxStatusList array is read field by field into a
 * ZwySbqcDownloadApiTaxstatusData, in the same order as that class's full constructor.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZwySbqcDownloadApiData extends ZwyApiResult implements Serializable {

    /**
     * After parse has run this is never null, even when success is false or the data member is
     * missing; in those cases its lists are simply never set.
     */
    private ZwySbqcDownloadApiDataInfo data;

    public ZwySbqcDownloadApiDataInfo getData() {
        return data;
    }

    public void setData(ZwySbqcDownloadApiDataInfo data) {
        this.data = data;
    }

    @Override
    public void parse(JSONObject repJson) {
        // The parent parse runs first, so the common result fields are filled before the payload
        // is examined.
        super.parse(repJson);
        this.data = new ZwySbqcDownloadApiDataInfo();
        // This flag gates all payload parsing; when it is false, data stays an empty info object.
        boolean commonSuccess = repJson.getBoolean("success");
        if (commonSuccess) {
            final Object payDue = repJson.get("data");
            if (payDue instanceof JSONObject) {
                final JSONObject object = (JSONObject) payDue;
                Object o = object.get("taxStatusList");
                // Only a JSON array is read here; any other type leaves the tax status list unset
                // rather than empty.
                if (o instanceof JSONArray) {
                    JSONArray odataJson = (JSONArray) o;
                    final List<ZwySbqcDownloadApiTaxstatusData> resultList = new ArrayList<>(4);
                    for (int i = 0; i < odataJson.size(); i++) {
                        // Each array member is treated as a JSONObject, and a key it lacks gives
                        // null for that field.
                        String submitMonth = ((JSONObject) odataJson.get(i)).getString("submitMonth");
                        String type = ((JSONObject) odataJson.get(i)).getString("type");
                        String taxTypeName = ((JSONObject) odataJson.get(i)).getString("taxTypeName");
                        String zsxm = ((JSONObject) odataJson.get(i)).getString("zsxm");
                        String zspm = ((JSONObject) odataJson.get(i)).getString("zspm");
                        String periodBegin = ((JSONObject) odataJson.get(i)).getString("periodBegin");
                        String periodEnd = ((JSONObject) odataJson.get(i)).getString("periodEnd");
                        Boolean declareStatus = ((JSONObject) odataJson.get(i)).getBoolean("declareStatus");
                        Boolean debitStatus = ((JSONObject) odataJson.get(i)).getBoolean("debitStatus");
                        String ybtse = ((JSONObject) odataJson.get(i)).getString("ybtse");
                        String sbqx = ((JSONObject) odataJson.get(i)).getString("sbqx");
                        String sbrq = ((JSONObject) odataJson.get(i)).getString("sbrq");
                        String jkrq = ((JSONObject) odataJson.get(i)).getString("jkrq");
                        String jkqx = ((JSONObject) odataJson.get(i)).getString("jkqx");
                        // Argument order must follow the constructor exactly, because most
                        // parameters are Strings and a swap would still compile.
                        resultList.add(new ZwySbqcDownloadApiTaxstatusData(submitMonth, type, taxTypeName, zsxm, zspm, periodBegin, periodEnd, declareStatus, debitStatus,ybtse, sbqx, sbrq, jkrq, jkqx));
                    }
                    this.data.setTaxStatusList(resultList);
                }
                // The image list is read independently of the tax status list, so either one can
                // be present without the other.
                Object j = object.get("imagesList");
                if(j instanceof JSONArray) {
                    final List<String> resultStrList = new ArrayList<>(4);
                    JSONArray jdataJson = (JSONArray) j;
                    for (int i = 0; i < jdataJson.size(); i++) {
                        // getString turns each array member into its string form, whatever its
                        // JSON type.
                        resultStrList.add(jdataJson.getString(i));
                    }
                    this.data.setImagesList(resultStrList);
                }
            }
        }
    }
}
