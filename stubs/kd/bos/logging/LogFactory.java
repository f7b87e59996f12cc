// Stand-in of the platform's kd.bos.logging.LogFactory: logs go to standard error, not to the view.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + e);
            }
        };
    }
}
