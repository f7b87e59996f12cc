// Stand-in of the platform's kd.bos.logging.Log: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** The last argument may be the Throwable. */
    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + ": " + message + " " + java.util.Arrays.toString(args));
    }

    public void error(Throwable t) {
        System.err.println("ERROR " + name + ": " + t);
    }
}
