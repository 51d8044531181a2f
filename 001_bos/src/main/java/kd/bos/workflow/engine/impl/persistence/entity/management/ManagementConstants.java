/*
 * Three fixed suspension states. Each pairs the code stored in "suspensionstate" with a
 * MultiLangEnumBridge, and getName resolves the bridge into text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * Suspension states of executions and tasks, by the code stored in "suspensionstate".
 */
public enum ManagementConstants {
    ACTIVE("1", new MultiLangEnumBridge("激活", "ManagementConstants_1", "bos-wf-engine")),
    SUSPENDED("2", new MultiLangEnumBridge("挂起", "ManagementConstants_2", "bos-wf-engine")),
    CUSTOMSUSPEND("3", new MultiLangEnumBridge("手工挂起", "ManagementConstants_3", "bos-wf-engine"));

    /**
     * "1", "2" or "3", the value that gets compared with the stored field.
     */
    private final String stateCode;
    private final MultiLangEnumBridge name;

    ManagementConstants(String stateCode, MultiLangEnumBridge name) {
        this.stateCode = stateCode;
        this.name = name;
    }

    public String getStateCode() {
        return stateCode;
    }

    /**
     * The text is produced through loadKDString on every call rather than kept as a string in the
     * constant.
     */
    public String getName() {
        return name.loadKDString();
    }
}
