/*
 * Translates the system's login-type code into the code the service expects; each constant holds
 * one such pair, and getQxyDlfsCode performs the lookup.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * @Description 企享云登陆方式枚举
 */
public enum QxyLoginTypeEnum {

    /**
     * 验证码登录
     */
    YZMDL("1","14"),
    /**
     * 用户名密码登陆
     */
    YHMMMDL("2","2"),
    /**
     * 财务负责人
     */
    CWFZR("7","9"),
    /**
     * 办税员
     */
    BSY("8","11");
    /**
     * 系统登录方式代码
     */
    private String sysCode;
    /**
     * 企享云登录方式代码
     */
    private String qxyCode;

    QxyLoginTypeEnum(String sysCode, String qxyCode) {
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
     * Matches on sysCode only, so "7" returns "9" and "2" returns "2". An unknown or null code
     * returns an empty string rather than null, so callers must test for emptiness.
     */
    public static String getQxyDlfsCode(String sysCode){
        for (QxyLoginTypeEnum enums : QxyLoginTypeEnum.values()) {
            if (enums.getSysCode().equals(sysCode)) {
                return enums.getQxyCode();
            }
        }
        return "";
    }
}
