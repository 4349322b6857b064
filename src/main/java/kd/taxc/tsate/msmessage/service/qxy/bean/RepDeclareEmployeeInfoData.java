/*
 * Marks the reply successful when the success flag is true and the code is "2000"; otherwise the
 * state left by the parent parse stands.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class RepDeclareEmployeeInfoData extends RepTaskData {

    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        if (repJson.getBoolean("success") && "2000".equals(repJson.getString("code"))) {
            setSuccess(true);
        }
    }


}
