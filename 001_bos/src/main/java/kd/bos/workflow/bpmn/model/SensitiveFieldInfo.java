package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

/**
 * What became of the sensitive fields of a bill while its task was handled.
 */
public class SensitiveFieldInfo {

    protected boolean isSensitiveChange;
    protected List<Map<String, Object>> changedFields;
    protected Map<String, Object> params;

    /**
     * The list and the map are kept as given, not copied, and may be null. The getters return them
     * unchanged.
     */
    public SensitiveFieldInfo(boolean isSensitiveChange, List<Map<String, Object>> changedFields,
            Map<String, Object> params) {
        this.isSensitiveChange = isSensitiveChange;
        this.changedFields = changedFields;
        this.params = params;
    }

    /**
     * Whether a sensitive field of the bill changed.
     */
    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }

    /**
     * The sensitive fields that changed: each one's "key", its stored "oldValue" and its
     * "newValue" (a base data value by its id).
     */
    public List<Map<String, Object>> getChangedFields() {
        return changedFields;
    }

    /**
     * "changkey": the variable the page hands the engine this info in, when the task is known.
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
