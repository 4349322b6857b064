/*
 * Plain holder of the three text fields shared by every supplier's row type. Subclasses add their
 * own fields, and the ZWY row overrides getZsxm and getZspm, so reading these through a subclass
 * may not return what was set here.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

/**
 * One row of a declaration-items reply: tax item, tax sub-item and declaration status.
 */
public class SbsxxzBaseRespVo {
    private String zsxm;
    private String zspm;
    private String sbzt;

    public String getZsxm() {
        return zsxm;
    }

    public void setZsxm(String zsxm) {
        this.zsxm = zsxm;
    }

    public String getZspm() {
        return zspm;
    }

    public void setZspm(String zspm) {
        this.zspm = zspm;
    }

    public String getSbzt() {
        return sbzt;
    }

    public void setSbzt(String sbzt) {
        this.sbzt = sbzt;
    }
}
