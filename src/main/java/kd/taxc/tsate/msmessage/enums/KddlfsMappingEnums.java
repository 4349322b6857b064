/*
 * Converts a login type code to the code the ZWY side expects: 1 and 2 pass through, 7 becomes 3
 * and 8 becomes 4. Any other code, and null, gives "" rather than an error.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * System login type (logintype) to the ZWY login type (dlfs).
 */
public enum KddlfsMappingEnums {
    /** 验证码登录 */
    YZMDL("1", "1"),
    /** 用户名密码登录 */
    YHMMDL("2", "2"),
    /** 财务负责人 */
    CWFZR("7", "3"),
    /** 办税员 */
    BSY("8", "4");

    private final String code;
    private final String dlfs;

    KddlfsMappingEnums(String code, String dlfs) {
        this.code = code;
        this.dlfs = dlfs;
    }

    public String getCode() {
        return code;
    }

    public String getDlfs() {
        return dlfs;
    }

    /**
     * @return the ZWY code, or "" for an unknown login type
     */
    public static String getDlfsByCode(String code) {
        for (KddlfsMappingEnums value : values()) {
            if (value.code.equals(code)) {
                return value.dlfs;
            }
        }
        return "";
    }
}
