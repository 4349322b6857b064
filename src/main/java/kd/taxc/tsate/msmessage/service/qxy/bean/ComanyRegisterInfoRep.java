/*
 * Turns a company registration reply into a list of Info items, one per element of the data array,
 * each keeping djxhid and zgswjgmc as strings.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ComanyRegisterInfoRep extends RepData {

    /**
     * Filled only by parse, which appends; parsing twice into the same instance adds the items
     * again.
     */
    private List<Info> infoList = new ArrayList<>(10);

    public List<Info> getInfoList() {
        return infoList;
    }

    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        // Success needs both code "2000" and a true success flag; on failure the list stays as it
        // was.
        if ("2000".equals(this.erroCode) && repJson.getBoolean("success")) {
            setSuccess(true);
            JSONArray array = repJson.getJSONArray("data");
            // A missing data array leaves the list empty while the reply still counts as success.
            for (int i = 0; array != null && i < array.size(); i++) {
                JSONObject jsonItem = array.getJSONObject(i);
                Info info = new Info();
                info.setDjxhid(jsonItem.getString("djxhid"));
                info.setZgswjgmc(jsonItem.getString("zgswjgmc"));
                this.infoList.add(info);
            }

        } else {
            setSuccess(false);
        }
    }

    public static class Info {
        private String djxhid;

        private String zgswjgmc;

        public String getDjxhid() {
            return djxhid;
        }

        public void setDjxhid(String djxhid) {
            this.djxhid = djxhid;
        }

        public String getZgswjgmc() {
            return zgswjgmc;
        }

        public void setZgswjgmc(String zgswjgmc) {
            this.zgswjgmc = zgswjgmc;
        }
    }
}
