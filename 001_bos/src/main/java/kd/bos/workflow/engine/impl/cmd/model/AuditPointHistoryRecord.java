package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

/**
 * One check point of a node's approval as the flowchart shows it: its name, how it was checked,
 * its result and why it failed.
 */
public class AuditPointHistoryRecord implements Serializable {

    /**
     * The version is fixed, so serialized records stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    /**
     * Text as given; no set of values is enforced here.
     */
    private String checkResult;
    private String failedReason;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }
}
