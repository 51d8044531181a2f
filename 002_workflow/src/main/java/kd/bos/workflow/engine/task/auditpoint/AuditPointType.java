package kd.bos.workflow.engine.task.auditpoint;

/**
 * How a check point of a task's approval is checked, by the number stored with it.
 */
public enum AuditPointType {
    /**
     * The number is what is stored with a check point, so it must not change for existing data.
     */
    MANUALCHECKS("manualchecks");

    private final String number;

    AuditPointType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
