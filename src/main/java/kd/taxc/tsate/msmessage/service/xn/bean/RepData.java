/*
 * Holds a customs-declaration business reply. parse fills code, msg and data from JSON text and
 * turns a data value that is itself JSON text into a parsed object or array.
 */
package kd.taxc.tsate.msmessage.service.xn.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 报关单接口业务响应：code（1000 为成功）、msg、data（对象或数组）
 */
public class RepData {

    private String code;

    private String msg;

    private Object data;

    public RepData() {
    }

    /**
     * 空响应或非 JSON 对象时 code、msg、data 保持原值
     */
    public void parse(String rep) {
        // Blank input returns early, so the object keeps any values it had before. Invalid JSON is
        // not caught here and reaches the caller as a fastjson exception.
        if (rep == null || rep.trim().isEmpty()) {
            return;
        }
        Object parsed = JSON.parse(rep);
        // A top-level array or plain value is ignored in the same way as blank input.
        if (!(parsed instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) parsed;
        // getString renders non-string values as text, so a numeric code 1000 becomes "1000".
        this.code = json.getString("code");
        this.msg = json.getString("msg");
        Object value = json.get("data");
        // data 可能是 JSON 文本，解析为对象或数组
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Only text starting with '{' or '[' after trimming is parsed. For example, "[1,2]"
            // becomes a JSONArray, while "ok" is kept as the original string without trimming.
            if (text.startsWith("{") || text.startsWith("[")) {
                value = JSON.parse(text);
            }
        }
        this.data = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
