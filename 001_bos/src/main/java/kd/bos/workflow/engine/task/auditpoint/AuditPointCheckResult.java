package kd.bos.workflow.engine.task.auditpoint;

/**
 * The result of a check point, by the number stored with it.
 */
public enum AuditPointCheckResult {
    UNCONFIRMED("unconfirmed"),
    APPROVE("approve"),
    FAILED("failed");

    /**
     * The value stored with a check point's result, so these strings must stay as they are.
     */
    private final String number;

    AuditPointCheckResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
