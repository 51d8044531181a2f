// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    /** Logs the message with each "{}" replaced by the next argument. */
    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    boolean isDebugEnabled();
}
