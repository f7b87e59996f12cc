// Stand-in of the platform's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void error(String message, Throwable t);

    void error(String format, Object arg, Throwable t);
}
