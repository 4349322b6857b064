/*
 * Lifecycle of a stored pop-up row in tsate_declare_popup. Rows start UNUSED, and only UNUSED rows
 * are read or replaced.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo.qxy;

/**
 * Status of a stored pop-up selection of the qxy channel.
 */
public enum PoppupStatusEnum {
    UNUSED("0"),
    USED("1"),
    VOID("2");

    /**
     * Value written to and filtered on in the status column.
     */
    private final String code;

    PoppupStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
