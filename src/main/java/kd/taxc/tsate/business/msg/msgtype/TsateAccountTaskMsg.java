/*
 * Task message naming the declare config an account task works on; TsateTaskMsgConsumer sends QXY
 * messages of this type to the QXY account processes.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.business.msg.TsateTaskMsg;

/**
 * Tax-bureau login account task for one declare config (tsate_declare_config).
 */
public class TsateAccountTaskMsg extends TsateTaskMsg {

    private Long tsateDeclareConfigId;

    public TsateAccountTaskMsg() {
    }

    public Long getTsateDeclareConfigId() {
        return tsateDeclareConfigId;
    }

    public void setTsateDeclareConfigId(Long tsateDeclareConfigId) {
        this.tsateDeclareConfigId = tsateDeclareConfigId;
    }
}
