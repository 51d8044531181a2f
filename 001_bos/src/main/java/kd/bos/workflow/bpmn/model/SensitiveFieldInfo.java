package kd.bos.workflow.bpmn.model;

/**
 * What became of the sensitive fields of a bill while its task was handled.
 */
public class SensitiveFieldInfo {

    protected boolean isSensitiveChange;

    /**
     * Whether a sensitive field of the bill changed.
     */
    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }
}
