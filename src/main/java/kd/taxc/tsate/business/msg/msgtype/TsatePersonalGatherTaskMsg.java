/*
 * Message for one personnel information submission: an org id and a list of gathered personnel
 * ids. AbstractPesonalGatherProcessService copies both into a PersonalGatherTaskContext before it
 * routes the action.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.List;

import kd.taxc.tsate.business.msg.TsateTaskMsg;

/**
 * Personnel information submission task for gathered personnel (tiit_gather_personnel ids).
 */
public class TsatePersonalGatherTaskMsg extends TsateTaskMsg {

    private Long orgId;

    /**
     * Passed on by reference. getBw treats a null or empty list as nothing to send.
     */
    private List<Long> gatherId;

    public TsatePersonalGatherTaskMsg() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getGatherId() {
        return gatherId;
    }

    public void setGatherId(List<Long> gatherId) {
        this.gatherId = gatherId;
    }
}
