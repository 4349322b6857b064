/*
 * Pairs each system login-identity code "1" to "4" with a two-digit code "01" to "04";
 * valueOfKdCode finds a pair by its system code, and getZwyCode gives the code to send.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

/**
 * 系统登录身份（dlsf）与账无忧登录身份的映射
 */
public enum ZwyDfsfMappingEnums {

    /**
     * 法定代表人
     */
    FDDBR("1", "01"),
    /**
     * 财务负责人
     */
    CWFZR("2", "02"),
    /**
     * 办税人（默认）
     */
    BSR("3", "03"),
    /**
     * 购票人
     */
    GPR("4", "04");

    private final String kdCode;

    private final String zwyCode;

    ZwyDfsfMappingEnums(String kdCode, String zwyCode) {
        this.kdCode = kdCode;
        this.zwyCode = zwyCode;
    }

    public String getKdCode() {
        return kdCode;
    }

    public String getZwyCode() {
        return zwyCode;
    }

    /**
     * 空或未知的登录身份返回 null
     */
    public static ZwyDfsfMappingEnums valueOfKdCode(String kdCode) {
        // A linear scan that calls equals on the constant's own code, so a null argument matches
        // nothing and yields null; for example "3" returns BSR, whose zwyCode is "03".
        for (ZwyDfsfMappingEnums item : ZwyDfsfMappingEnums.values()) {
            if (item.getKdCode().equals(kdCode)) {
                return item;
            }
        }
        return null;
    }
}
