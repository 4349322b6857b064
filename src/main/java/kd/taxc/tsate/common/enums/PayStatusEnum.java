/*
 * Codes of a declaration's paystatus; valueOfCode maps a stored code back to its constant by exact
 * comparison and returns null for an unknown or null code, so callers must handle null.
 */
package kd.taxc.tsate.common.enums;

/**
 * Payment status, the values of the paystatus field of a declaration.
 */
public enum PayStatusEnum {
    UNPAID("unpaid"),
    PAYING("paying"),
    PAID("paid"),
    PAYFAILED("payfailed"),
    NOPAY("nopay"),
    YYPAID("yypaid"),
    PARTPAID("partpaid");

    private final String code;

    PayStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PayStatusEnum valueOfCode(String code) {
        for (PayStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
