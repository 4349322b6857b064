/*
 * Reads a login reply by hand instead of through the parent parse. It copies reqId, code, message
 * and data into the inherited fields, marks success from the code alone, and stores reqId and
 * taskId in repData for later readers.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 企享云登录响应
 *
 */
public class QxyLoginData extends RepTaskData {

    @Override
    public void parse(JSONObject repJson) {

        String reqId = repJson.getString("reqId");
        String errCode = repJson.getString("code");
        String message = repJson.getString("message");
        String taskId = repJson.getString("taskId");

        Object responseData = repJson.get("data");
        this.erroCode = errCode;
        this.message = message;
        this.reqId = reqId;
        this.originData = responseData;

        // Only code "2000" counts as success; the reply's success flag is not read.
        this.setSuccess("2000".equals(errCode));

        this.setMessage(message);
        // An existing repData is reused, so keys already in it are kept unless overwritten here.
        if (this.repData == null) {
            this.repData = new JSONObject();
        }
        this.repData.put("reqId", reqId);
        this.repData.put("taskId", taskId);

        RepData data = new RepData();
        data.setReqId(reqId);
        data.setOriginData(responseData);
        data.setRepData(this.repData);
    }

    /**
     * Does not call the parent afterParse, so the message stays the reply's own message field.
     */
    @Override
    public void afterParse() {
        this.setMessage(this.message);
    }

    private void parseMessage() {
        this.setMessage(getTaskResultMessage());
    }
}
