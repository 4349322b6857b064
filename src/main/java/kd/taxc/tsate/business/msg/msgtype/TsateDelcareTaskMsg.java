/*
 * Task message for one declaration; TsateTaskMsgConsumer runs it only for the SINGPORE supplier,
 * through SingaporeDelcareProcess.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.business.msg.TsateTaskMsg;

/**
 * Direct declaration task for one declaration (sbbid).
 */
public class TsateDelcareTaskMsg extends TsateTaskMsg {

    private Long sbbid;

    public TsateDelcareTaskMsg() {
    }

    public Long getSbbid() {
        return sbbid;
    }

    public void setSbbid(Long sbbid) {
        this.sbbid = sbbid;
    }
}
