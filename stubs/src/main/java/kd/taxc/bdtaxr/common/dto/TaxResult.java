// Stand-in for the sibling tax module's result wrapper kd.taxc.bdtaxr.common.dto.TaxResult.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaxResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    public TaxResult(T data) {
        this.data = data;
    }

    public TaxResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("success", success);
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
