// Stand-in for the platform's business exception (kd.bos.exception.KDBizException); unchecked.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
