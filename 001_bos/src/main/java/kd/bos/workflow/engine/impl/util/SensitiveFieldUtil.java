package kd.bos.workflow.engine.impl.util;

/**
 * Hands the sensitive fields a page found changed on to the engine with the variables of a
 * submit.
 */
public class SensitiveFieldUtil {

    private SensitiveFieldUtil() {
    }

    /**
     * The variable that holds the changed sensitive fields of the bill at the node, e.g.
     * "sensitivefield_1001_audit1".
     */
    public static String buildSensitiveFieldKey(String businessKey, String nodeId) {
        return String.format("sensitivefield_%s_%s", businessKey, nodeId);
    }
}
