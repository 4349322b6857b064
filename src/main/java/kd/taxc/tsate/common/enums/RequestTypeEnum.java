/*
 * Fixed one-digit codes written to a status row's requesttype; there is no reverse lookup, so
 * readers compare against getCode().
 */
package kd.taxc.tsate.common.enums;

/**
 * Type of a stored request id (tsate_declare_status_info.requesttype).
 */
public enum RequestTypeEnum {
    DECLARE("1"),
    VERIFICATION("2"),
    PAY("3"),
    VOUCHER("4");

    private final String code;

    RequestTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
