/*
 * Reads a password-check reply: success needs code "2000" and a true success flag, and only then
 * are accountId and checkFlag copied from the data object.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class CheckPasswordRep extends RepData {

    private String accountId;

    private String checkFlag;

    public String getAccountId() {
        return accountId;
    }

    public String getCheckFlag() {
        return checkFlag;
    }


    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        if ("2000".equals(this.erroCode) && repJson.getBoolean("success")) {
            setSuccess(true);

            JSONObject json = repJson.getJSONObject("data");

            // A successful reply without a data object still counts as success, with both fields
            // left null.
            if (json != null) {
                this.accountId = json.getString("accountId");
                this.checkFlag = json.getString("checkFlag");
            }
        } else {
            setSuccess(false);
        }
    }
}
