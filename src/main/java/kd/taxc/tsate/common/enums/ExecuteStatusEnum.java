/*
 * Codes for the three states a task record's executestatus holds; valueOfCode turns a stored code
 * back into its constant and gives null for anything else, including null.
 */
package kd.taxc.tsate.common.enums;

/**
 * Status of a task record (tsate_declare_record.executestatus).
 */
public enum ExecuteStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    ExecuteStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ExecuteStatusEnum valueOfCode(String code) {
        for (ExecuteStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
