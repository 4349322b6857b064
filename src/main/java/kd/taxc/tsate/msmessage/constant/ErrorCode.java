/*
 * Fixed codes for message web API results; each constant carries a text code that getCode returns.
 */
package kd.taxc.tsate.msmessage.constant;

/**
 * Error codes of the message web API results.
 */
public enum ErrorCode {
    /** 请求已受理 */
    SUCCESS("0000"),
    /** 处理失败 */
    FAIL("E0001"),
    /** 必填参数为空 */
    E0006("E0006");

    private final String code;

    ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
