/*
 * Translates a login identity code to the YZF agent type; codes 1 to 4 pass through unchanged. Any
 * other value, or null, falls back to BSY's "3", so getDlsfByCode never returns null or an empty
 * string.
 */
package kd.taxc.tsate.msmessage.enums.yzf;

/**
 * System login identity (dlsf) to the YZF agent type (gsjbrlx).
 */
public enum YzfdlsfMappingEnums {
    /** 法定代表人 */
    FDDBR("1", "1"),
    /** 财务负责人 */
    CWFZR("2", "2"),
    /** 办税员 */
    BSY("3", "3"),
    /** 购票员 */
    GPY("4", "4");

    private final String code;
    private final String dlsf;

    YzfdlsfMappingEnums(String code, String dlsf) {
        this.code = code;
        this.dlsf = dlsf;
    }

    public String getCode() {
        return code;
    }

    public String getDlsf() {
        return dlsf;
    }

    /**
     * @return the YZF code; a missing or unknown identity counts as 办税员
     */
    public static String getDlsfByCode(String code) {
        for (YzfdlsfMappingEnums value : values()) {
            if (value.code.equals(code)) {
                return value.dlsf;
            }
        }
        return BSY.dlsf;
    }
}
