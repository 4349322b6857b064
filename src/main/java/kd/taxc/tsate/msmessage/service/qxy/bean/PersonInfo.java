/*
 * Holds a person's name, certificate type and certificate number as plain strings, with no
 * validation.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 人员信息（姓名、证件类型、证件号码）
 */
public class PersonInfo {

    private String xm;

    private String zzlx;

    private String zzhm;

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
}
