package kd.bos.workflow.bpmn.model;

/**
 * One decision an approver can take (approve, reject, ...), by its number.
 */
public class DecisionOption {

    protected String number;
    protected boolean defaultDecision;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    protected String auditType;

    /**
     * What the decision does: "approve", "reject", ...
     */
    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }
}
