/*
 * A single-method sender interface; TsateMsgHelper supplies the one implementation, for task
 * messages.
 */
package kd.taxc.tsate.business.msg;

/**
 * Hands a task message over for execution.
 */
public interface IMsgSender {

    void send(TsateTaskMsg msg);
}
