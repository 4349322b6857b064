/*
 * Reads the reply of the add-account call, taking accountId from the data object when present.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class RepAccountData extends RepTaskData {

    /**
     * 新增账号接口返回账号信息
     */
    private Long accountId;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * A true success flag with a data object holding accountId gives success and stores the id,
     * and a true flag with data true gives success with no id. Data false gives failure with the
     * reply message. Anything else, such as a false success flag, a data object without accountId
     * or data of another type, falls through to failure with the reply message.
     */
    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        boolean commonSuccess = repJson.getBoolean("success");
        if (commonSuccess) {
            Object data = repJson.get("data");
            if (data instanceof JSONObject) {
                JSONObject dataJson = (JSONObject) data;
                Long accountId = dataJson.getLong("accountId");
                if (accountId != null) {
                    this.setAccountId(accountId);
                    // Returning here skips the failure lines at the end.
                    this.setSuccess(true);
                    return;
                }
            } else if (data instanceof Boolean) {
                boolean dataSuccess = (Boolean) data;
                if (dataSuccess) {
                    this.setSuccess(true);
                    return;
                } else {

                    this.setSuccess(false);
                    this.setMessage(repJson.getString("message"));
                    return;
                }
            }
        }
        this.setMessage(repJson.getString("message"));
        this.setSuccess(false);
    }
}
