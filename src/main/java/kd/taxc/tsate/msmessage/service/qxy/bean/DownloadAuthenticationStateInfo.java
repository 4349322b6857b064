/*
 * Holds one person's identity verification result: name, certificate type, certificate number and
 * verification state, all as raw strings.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 人员身份验证状态
 */
public class DownloadAuthenticationStateInfo {

    private String xm; // 姓名

    private String zzlx; // 证件类型

    private String zzhm; // 证件号码

    /**
     * Stored exactly as received; this class does not map it to any status enum.
     */
    private String yzzt; // 验证状态

    public String getXm() {
        return xm;
    }

    public void setXm(String xm) {
        this.xm = xm;
    }

    public String getZzlx() {
        return zzlx;
    }

    public void setZzlx(String zzlx) {
        this.zzlx = zzlx;
    }

    public String getZzhm() {
        return zzhm;
    }

    public void setZzhm(String zzhm) {
        this.zzhm = zzhm;
    }

    public String getYzzt() {
        return yzzt;
    }

    public void setYzzt(String yzzt) {
        this.yzzt = yzzt;
    }
}
