/*
 * Marks the withholding declaration reply successful when the code is "2000" and the success flag
 * is true; otherwise the parent parse result stands.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class RepDeclareWithholding extends RepTaskData {

    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        String code = repJson.getString("code");
        Boolean success = repJson.getBoolean("success");
        if ("2000".equals(code) && success) {
            setSuccess(true);
        }

    }
}
