// Stand-in of the platform's kd.bos.exception.KDException: unchecked, with the error code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
