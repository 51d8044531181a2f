package kd.bos.workflow.bpmn.model;

/**
 * An approval node: its handlers choose one of its decision options.
 */
public class AuditTask extends UserTask {

    protected DecisionOption[] decisionOptions;

    public DecisionOption[] getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(DecisionOption[] decisionOptions) {
        this.decisionOptions = decisionOptions;
    }

    protected BillSetting billSetting;

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

    protected ParticipantStrategy participantStrategy;

    /**
     * The rules of the participants chosen for the node; null when it has none.
     */
    public ParticipantStrategy getParticipantStrategy() {
        return participantStrategy;
    }

    public void setParticipantStrategy(ParticipantStrategy participantStrategy) {
        this.participantStrategy = participantStrategy;
    }

    /**
     * The check points of the approval, with their title.
     */
    private AuditPointModel auditPointModel;

    public AuditPointModel getAuditPointModel() {
        return auditPointModel;
    }

    public void setAuditPointModel(AuditPointModel auditPointModel) {
        this.auditPointModel = auditPointModel;
    }
}
