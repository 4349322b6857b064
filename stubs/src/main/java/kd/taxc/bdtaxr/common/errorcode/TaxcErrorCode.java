// Stand-in for the sibling tax module's error codes kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200", "success"),
    TAXC_FAILED_CODE("500", "failed");

    private final String code;
    private final String message;

    TaxcErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
