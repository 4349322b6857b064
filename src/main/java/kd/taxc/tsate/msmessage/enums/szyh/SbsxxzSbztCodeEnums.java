/*
 * Translates an SZYH declaration status code to the system status; both known codes pass through
 * unchanged. Any other code, including null, falls back to WSB's "0", so an unrecognized status
 * never marks a declaration as declared.
 */
package kd.taxc.tsate.msmessage.enums.szyh;

/**
 * SZYH declaration status code (sbztbm) to the system declaration status (sbzt: 0 未申报, 1 已申报).
 */
public enum SbsxxzSbztCodeEnums {
    /** 未申报 */
    WSB("0", "0"),
    /** 已申报 */
    YSB("1", "1");

    private final String yhCode;
    private final String xtCode;

    SbsxxzSbztCodeEnums(String yhCode, String xtCode) {
        this.yhCode = yhCode;
        this.xtCode = xtCode;
    }

    public String getYhCode() {
        return yhCode;
    }

    public String getXtCode() {
        return xtCode;
    }

    /**
     * @return the system code; an unknown status counts as 未申报
     */
    public static String getXtCodeByYhCode(String yhCode) {
        for (SbsxxzSbztCodeEnums value : values()) {
            if (value.yhCode.equals(yhCode)) {
                return value.xtCode;
            }
        }
        return WSB.xtCode;
    }
}
