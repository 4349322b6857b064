/*
 * Checked exception for failures while building a message; getErrorMsg returns the same text as
 * getMessage.
 */
package kd.taxc.tsate.msmessage.exception;

/**
 * 报文生成异常
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageException(String msg) {
        super(msg);
    }

    public MessageException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public String getErrorMsg() {
        return getMessage();
    }
}
