// Stand-in of the platform's kd.bos.exception.KDBizException: a business error with its message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
