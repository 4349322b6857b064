/*
 * Declaration statuses, each with its stored code and display text; valueOfCode maps a stored code
 * back to a constant.
 */
package kd.taxc.tsate.common.enums;

/**
 * Declaration status, the values of the declarestatus field of a declaration.
 */
public enum DeclareStatusEnum {
    EDITING("editing", "编辑中"),
    SUBMITTED("submitted", "已提交"),
    DECLARING("declaring", "申报中"),
    IMPORTING("importing", "导入中"),
    DECLARED("declared", "申报成功"),
    DECLAREFAILED("declarefailed", "申报失败");

    private final String code;
    private final String descr;

    DeclareStatusEnum(String code, String descr) {
        this.code = code;
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }

    public String getCode() {
        return code;
    }

    public static DeclareStatusEnum valueOfCode(String code) {
        for (DeclareStatusEnum e : values()) {
            // Exact, case-sensitive match; a null or unknown code returns null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
