/*
 * Message for one personal tax calculation, identified by businessId, with an org id and the
 * period bounds skssqq and skssqz. Its fields match those of PersonalYbssTaskContext one for one,
 * so a process can copy them straight across.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.business.msg.TsateTaskMsg;

/**
 * Personal tax asynchronous calculation task for one declaration (businessId).
 */
public class TsatePersonalYbssTaskMsg extends TsateTaskMsg {

    private String businessId;

    private Long orgId;

    /**
     * skssqq and skssqz are plain strings, not the Date values used by the declaration process.
     * Nothing here checks their format or that skssqq is not after skssqz.
     */
    private String skssqq;

    private String skssqz;

    public TsatePersonalYbssTaskMsg() {
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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
}
