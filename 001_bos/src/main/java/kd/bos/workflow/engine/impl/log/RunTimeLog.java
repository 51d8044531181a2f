package kd.bos.workflow.engine.impl.log;

import java.util.Collection;
import java.util.StringJoiner;

/**
 * The run-time log of the current thread's process run: lines describing how it was calculated.
 */
public class RunTimeLog {

    private static final ThreadLocal<RunTimeLog> CURRENT = ThreadLocal.withInitial(RunTimeLog::new);

    private final StringBuilder log = new StringBuilder();

    public static RunTimeLog get() {
        return CURRENT.get();
    }

    /** Ends the current thread's log, once its outermost command has ended. */
    public static void remove() {
        CURRENT.remove();
    }

    public void addlnLog(String line) {
        log.append(line).append('\n');
    }

    /**
     * The items as text for the log, e.g. "user:1,user:2".
     */
    public String collectAndSubstitution(Collection<?> items, String type) {
        StringJoiner sj = new StringJoiner(",");
        for (Object item : items) {
            sj.add(type + ":" + item);
        }
        return sj.toString();
    }

    @Override
    public String toString() {
        return log.toString();
    }
}
