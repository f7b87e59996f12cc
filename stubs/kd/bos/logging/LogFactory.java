// Stand-in of the platform's kd.bos.logging.LogFactory: a log that writes to standard error.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message + " " + t);
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message + " " + Arrays.toString(args));
            }

            @Override
            public void error(String format, Object arg, Throwable t) {
                // Every {} here becomes the one argument, so "a {} b {}" with x logs "a x b x";
                // the platform's SLF4J-style log fills only the first {}.
                error(format.replace("{}", String.valueOf(arg)), t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + type.getSimpleName() + " " + t);
            }
        };
    }
}
