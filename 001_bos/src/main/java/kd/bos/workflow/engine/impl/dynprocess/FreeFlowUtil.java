package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

/**
 * Free flows: processes whose nodes the starter lays out when starting them, instead of a model.
 */
public class FreeFlowUtil {

    private FreeFlowUtil() {
    }

    /**
     * Whether the variables of an operation ask for a free flow ("freeflow" is "true").
     */
    public static boolean isFreeFlow(Map<String, String> variables) {
        // A null map or a missing key gives false. "TRUE" counts, but " true" with spaces does
        // not.
        return variables != null && "true".equalsIgnoreCase(variables.get("freeflow"));
    }
}
