package kd.taxc.tsate.business.msg;

/**
 * Kinds of messages the module sends.
 */
public enum MsgTypeEnum {

    /**
     * Tax e-filing task messages, executed by the task process services.
     */
    TsateTask
}
