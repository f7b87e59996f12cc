// Stand-in of the platform's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(Throwable e);
}
