/*
 * Plain holder for a reply from another service, filled through its setters by whoever parses the
 * reply.
 */
package kd.taxc.tsate.common.constant;

/**
 * Reply envelope of another taxc micro service: success, code, message, data.
 */
public class RequestResult {
    private Boolean success;
    private String code;
    private String message;
    private Object data;

    public RequestResult() {
    }

    /**
     * Null-safe: an unset or null success reads as false, so callers can test the result directly
     * without unboxing a null.
     */
    public Boolean getSuccess() {
        return success != null && success;
    }

    public void setSuccess(Boolean success) {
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
