/*
 * Holds the success flag, code and message read from an interface response, filled either by parse
 * from a fastjson object or by the setters.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 账无忧接口响应基类：success、code、message
 */
public class ZwyApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String code;

    private String message;

    public ZwyApiResult() {
    }

    /**
     * A null object only sets success to false and leaves code and message as they were, so a
     * reused instance keeps its earlier values.
     */
    public void parse(JSONObject repJson) {
        if (repJson == null) {
            this.success = false;
            return;
        }
        // Boolean.TRUE.equals turns a missing or null success value into false instead of failing
        // on unboxing.
        this.success = Boolean.TRUE.equals(repJson.getBoolean("success"));
        this.code = repJson.getString("code");
        this.message = repJson.getString("message");
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
