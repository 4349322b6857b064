/*
 * Translates a system login type code into the yzf channel's login method code; getDlfsByCode
 * returns an empty string, never null, when the code is unknown or null.
 */
package kd.taxc.tsate.common.enums.yzf;

/**
 * System login type code to the login method code (gsdlfs) of the yzf channel.
 */
public enum YzfdlfsMappingEnums {
    /** verification code login */
    YZMDL("1", "1"),
    /** user name and password login */
    YHMMMDL("2", "2"),
    /** financial officer */
    CWFZR("7", "3"),
    /** tax officer */
    BSY("8", "4");

    /**
     * sysCode and dlfs coincide for the first two rows but not for the rest: "7" maps to "3" and
     * "8" maps to "4".
     */
    private final String sysCode;
    private final String dlfs;

    YzfdlfsMappingEnums(String sysCode, String dlfs) {
        this.sysCode = sysCode;
        this.dlfs = dlfs;
    }

    public static String getDlfsByCode(String sysCode) {
        for (YzfdlfsMappingEnums e : values()) {
            if (e.sysCode.equals(sysCode)) {
                return e.dlfs;
            }
        }
        return "";
    }
}
