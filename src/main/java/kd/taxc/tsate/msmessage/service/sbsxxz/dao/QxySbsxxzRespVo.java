/*
 * Bean for one QXY declaration-list row, filled field by field through its setters. It adds no
 * behaviour: dates, amounts and links are kept as the text received and are never parsed or
 * checked here. Unlike the ZWY row, it does not override getZsxm or getZspm, so the base values
 * pass through unchanged. The two status fields are primitive ints, so a reply that omits them
 * cannot be told apart from one that sends 0.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

/**
 * One row (data.detail) of the QXY declaration list reply.
 */
public class QxySbsxxzRespVo extends SbsxxzBaseRespVo {
    /**
     * Text fields start as null and stay null if the reply leaves them out; readers must handle
     * null as well as blank.
     */
    private String taxProjectName;
    private String fromDate;
    private String toDate;
    private String endDate;
    private String voucherDate;
    private String zspmMc;
    private String yzpzzlDm;
    private String bqybtseSj;
    /**
     * A primitive int defaults to 0 when the setter is never called, so an absent value reads as
     * 0.
     */
    private int state;
    /**
     * Same default as state: 0 when unset. The ZWY row keeps its own paystate as a nullable
     * Integer instead.
     */
    private int paystate;
    private String dqysb;
    /**
     * Stored exactly as given; nothing here checks that it is a well-formed address.
     */
    private String qcSbOssUrl;
    private String qcJkOssUrl;

    public String getTaxProjectName() {
        return taxProjectName;
    }

    public void setTaxProjectName(String taxProjectName) {
        this.taxProjectName = taxProjectName;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getVoucherDate() {
        return voucherDate;
    }

    public void setVoucherDate(String voucherDate) {
        this.voucherDate = voucherDate;
    }

    public String getZspmMc() {
        return zspmMc;
    }

    public void setZspmMc(String zspmMc) {
        this.zspmMc = zspmMc;
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String yzpzzlDm) {
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getBqybtseSj() {
        return bqybtseSj;
    }

    public void setBqybtseSj(String bqybtseSj) {
        this.bqybtseSj = bqybtseSj;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPaystate() {
        return paystate;
    }

    public void setPaystate(int paystate) {
        this.paystate = paystate;
    }

    public String getDqysb() {
        return dqysb;
    }

    public void setDqysb(String dqysb) {
        this.dqysb = dqysb;
    }

    public String getQcSbOssUrl() {
        return qcSbOssUrl;
    }

    public void setQcSbOssUrl(String qcSbOssUrl) {
        this.qcSbOssUrl = qcSbOssUrl;
    }

    public String getQcJkOssUrl() {
        return qcJkOssUrl;
    }

    public void setQcJkOssUrl(String qcJkOssUrl) {
        this.qcJkOssUrl = qcJkOssUrl;
    }
}
