// Stand-in of the platform's kd.bos.logging.LogFactory: logs to standard error, one line each.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + ": " + t);
            }

            @Override
            public void error(String format, Object arg, Throwable t) {
                error(format.replace("{}", String.valueOf(arg)), t);
            }
        };
    }
}
