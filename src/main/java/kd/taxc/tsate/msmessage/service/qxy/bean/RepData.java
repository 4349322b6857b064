/*
 * Base class for replies from the remote service. parse copies code, message, reqId and data out
 * of the reply JSON, keeps the whole reply, decides success, and then calls the afterParse hook.
 * Subclasses read the stored data node through getOriginData and override afterParse to derive
 * their own fields.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 企享云接口响应基类：code、message、reqId、data 以及整个响应报文
 */
public class RepData {

    protected String erroCode;

    protected String message;

    protected String reqId;

    protected Object originData;

    protected JSONObject repData;

    /**
     * Primitive flag, so it stays false until parse or setSuccess sets it.
     */
    protected boolean success;

    public RepData() {
    }

    /**
     * 解析响应报文，成功需要 code 为 2000（部分接口为 SUCCESS）且 success 为 true，之后调用 afterParse
     */
    public void parse(JSONObject repJson) {
        // A null reply counts as a failure; afterParse still runs, so subclasses must handle an
        // empty data node.
        if (repJson == null) {
            this.success = false;
            afterParse();
            return;
        }
        this.repData = repJson;
        this.erroCode = repJson.getString("code");
        this.message = repJson.getString("message");
        this.reqId = repJson.getString("reqId");
        this.originData = repJson.get("data");
        Boolean flag = repJson.getBoolean("success");
        // Both checks must hold: a reply with code 2000 but success missing or false is a failure,
        // and so is success true with any other code.
        this.success = Boolean.TRUE.equals(flag) && ("2000".equals(this.erroCode) || "SUCCESS".equals(this.erroCode));
        afterParse();
    }

    /**
     * Subclass hook; it runs at the end of parse on every path, including a null reply.
     */
    public void afterParse() {
    }

    public boolean isFaild() {
        return !success;
    }

    public Boolean getSuccess() {
        return success;
    }

    /**
     * A null argument gives false instead of failing on unboxing.
     */
    public void setSuccess(Boolean success) {
        this.success = Boolean.TRUE.equals(success);
    }

    public String getErroCode() {
        return erroCode;
    }

    public void setErroCode(String erroCode) {
        this.erroCode = erroCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public Object getOriginData() {
        return originData;
    }

    public void setOriginData(Object originData) {
        this.originData = originData;
    }

    public JSONObject getRepData() {
        return repData;
    }

    public void setRepData(JSONObject repData) {
        this.repData = repData;
    }
}
