// Stand-in of the platform's kd.bos.logging.LogFactory: errors go to standard error, one line
// each; info is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void error(String message) {
                System.err.println("log " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                error(message + " " + t);
            }

            @Override
            public void error(String format, Object... args) {
                error(format + " " + java.util.Arrays.toString(args));
            }
        };
    }
}
