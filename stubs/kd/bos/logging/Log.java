// Stand-in of the platform's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable t);

    /** The last argument may be the Throwable. */
    void error(String message, Object... args);

    void error(Throwable t);

    void error(String format, Object arg, Throwable t);
}
