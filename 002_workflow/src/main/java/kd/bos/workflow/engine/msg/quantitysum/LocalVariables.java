package kd.bos.workflow.engine.msg.quantitysum;

import java.util.HashMap;
import java.util.Map;

/**
 * Which counts of the task centre ("tohandle", "handled", ...) the current request changes, so
 * that they are refreshed; kept for the request's thread.
 */
public class LocalVariables {

    /**
     * Each thread has its own map, so marks made on one request thread are not seen on another.
     */
    private static final ThreadLocal<Map<String, Boolean>> VARIABLES = ThreadLocal.withInitial(HashMap::new);

    private LocalVariables() {
    }

    /**
     * Marks the counts of the data types as changed (or not).
     */
    public static void putLocalVariables(boolean changed, String[] dataTypes) {
        // Marking a type again overwrites its earlier mark. An empty array marks nothing.
        for (String dataType : dataTypes) {
            VARIABLES.get().put(dataType, changed);
        }
    }
}
