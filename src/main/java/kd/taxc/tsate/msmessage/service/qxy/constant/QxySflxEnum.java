/*
 * Maps the local login identity code to the remote identity type code for four roles.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * 企享云身份类型（sflx）与系统登录身份（dlsf）的映射
 */
public enum QxySflxEnum {

    /**
     * 法定代表人
     */
    FDDBR("1", "01"),
    /**
     * 财务负责人
     */
    CWFZR("2", "02"),
    /**
     * 办税员
     */
    BSY("3", "03"),
    /**
     * 购票员
     */
    GPY("4", "04");

    /**
     * 系统登录身份代码
     */
    private final String sysCode;
    /**
     * 企享云身份类型代码
     */
    private final String qxyCode;

    QxySflxEnum(String sysCode, String qxyCode) {
        this.sysCode = sysCode;
        this.qxyCode = qxyCode;
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    /**
     * 空或未知的登录身份返回空字符串
     */
    public static String getQxySflxCode(String sysCode) {
        // The stored code is the receiver of equals, so a null argument falls through without
        // throwing.
        for (QxySflxEnum sflx : QxySflxEnum.values()) {
            if (sflx.getSysCode().equals(sysCode)) {
                return sflx.getQxyCode();
            }
        }
        // An empty string, not null, so callers can put the value straight into a request body.
        return "";
    }
}
