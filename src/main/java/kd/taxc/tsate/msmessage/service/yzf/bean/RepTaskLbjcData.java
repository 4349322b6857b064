/*
 * Extends RepData for the check-start response: it reads messageList and success from a
 * JSON-object result and joins the list's message texts for error reporting.
 */
package kd.taxc.tsate.msmessage.service.yzf.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RepTaskLbjcData extends RepData {
    private JSONArray messageList;
    private Boolean resultSuccess;

    @Override
    public void parse(String originRepData) {
        super.parse(originRepData);

        if (result instanceof JSONObject) {
            JSONObject r = (JSONObject) result;
            messageList = r.getJSONArray("messageList");
            resultSuccess = r.getBoolean("success");
        } else {
            // Both are cleared when result is not an object, so a reused instance keeps no values
            // from an earlier parse.
            messageList = null;
            resultSuccess = null;
        }
    }

    public Boolean getResultSuccess() {
        return resultSuccess;
    }

    /**
     * Concatenates each non-null item's message with no separator and returns "" when the list is
     * absent.
     */
    public String getAllMessageListErro() {
    	StringBuilder sb = new StringBuilder();
    	if (messageList != null) {
			for (int i = 0; i < messageList.size(); i++) {
				JSONObject msgItem = messageList.getJSONObject(i);
				if (msgItem != null) {
					sb.append(msgItem.get("message"));
				}
			}
		}
        return sb.toString();
    }
}
