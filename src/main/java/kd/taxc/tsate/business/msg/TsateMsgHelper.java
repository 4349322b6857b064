/*
 * Maps a message type to its sender.
 */
package kd.taxc.tsate.business.msg;

/**
 * Gives the sender for a message type. Task messages are handed to {@link TsateTaskMsgConsumer}
 * in the calling thread.
 */
public class TsateMsgHelper {

    /**
     * The result of consume is dropped, and any exception it throws reaches the caller of send.
     */
    private static final IMsgSender TASK_SENDER = TsateTaskMsgConsumer::consume;

    public static IMsgSender getMsgSender(MsgTypeEnum type) {
        if (type == MsgTypeEnum.TsateTask) {
            return TASK_SENDER;
        }
        // Any type other than TsateTask, null included, has no sender.
        return null;
    }
}
