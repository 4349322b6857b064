/*
 * Mutable row of declaration data. cancellation reads pzxh, sbuuid, yzpzzlDm, zsxmDm, skssqq and
 * skssqz from it. Every value is a plain string that is passed on without any format check.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 税期申报信息（申报信息列表 sbxxGridlb 的一行）
 */
public class DeclareInfo {

    private String pzxh;

    private String sbuuid;

    private String yzpzzlDm;

    private String zsxmDm;

    private String skssqq;

    private String skssqz;

    /**
     * sbrq and ybtse are held here, but cancellation does not send either of them.
     */
    private String sbrq;

    private String ybtse;

    public String getPzxh() {
        return pzxh;
    }

    public void setPzxh(String pzxh) {
        this.pzxh = pzxh;
    }

    public String getSbuuid() {
        return sbuuid;
    }

    public void setSbuuid(String sbuuid) {
        this.sbuuid = sbuuid;
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String yzpzzlDm) {
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getZsxmDm() {
        return zsxmDm;
    }

    public void setZsxmDm(String zsxmDm) {
        this.zsxmDm = zsxmDm;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

    public String getYbtse() {
        return ybtse;
    }

    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }
}
