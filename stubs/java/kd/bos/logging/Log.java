// Stand-in for the platform's logger: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void warn(String message, Throwable error) {
        System.err.println("WARN " + name + ": " + message + " " + error);
    }

    /**
     * Drops the message, unlike the platform logger, which writes it at debug level.
     */
    public void debug(String message) {
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(Throwable error) {
        System.err.println("ERROR " + name + ": " + error);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + ": " + message + " " + error);
    }
}
