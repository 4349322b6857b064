/*
 * Holds the reply to a single-declaration detail query and keeps one JSON object from its data for
 * saving.
 */
package kd.taxc.tsate.msmessage.service.xn.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BgdCkDetailRep extends RepData {

    private JSONObject jsonDetail;

    public BgdCkDetailRep() {
        super();
    }


    public JSONObject getJsonDetail() {
        return jsonDetail;
    }

    public void setJsonDetail(JSONObject jsonDetail) {
        this.jsonDetail = jsonDetail;
    }

    @Override
    public void parse(String rep) {
        super.parse(rep);
        Object data = this.getData();
        // Only the first element of a JSON array is kept; an empty array or any other data type
        // leaves jsonDetail null.
        if (data instanceof JSONArray) {
            JSONArray jdata = (JSONArray) getData();
            if (jdata.size() > 0) {
                this.setJsonDetail(jdata.getJSONObject(0));
            }
        }
    }
}
