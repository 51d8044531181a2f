package kd.bos.workflow.bpmn.model;

/**
 * An approval node: its handlers choose one of its decision options.
 */
public class AuditTask extends UserTask {

    /**
     * Null until set; holds the node's bill settings such as data signatures and field changes.
     */
    protected BillSetting billSetting;

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

    /**
     * This and the boolean options below all start false. Each is a plain field with no check
     * between its setter and getter.
     */
    protected boolean countersigned;

    /**
     * Whether the node's handlers may add signers (countersign).
     */
    public boolean isCountersigned() {
        return countersigned;
    }

    public void setCountersigned(boolean countersigned) {
        this.countersigned = countersigned;
    }

    protected boolean allowRejectAndGoBack;

    /**
     * Whether a rejection may return to the rejecting node once the target node is done.
     */
    public boolean isAllowRejectAndGoBack() {
        return allowRejectAndGoBack;
    }

    public void setAllowRejectAndGoBack(boolean allowRejectAndGoBack) {
        this.allowRejectAndGoBack = allowRejectAndGoBack;
    }

    protected boolean allowUploadProcAttach;

    /**
     * Whether the handlers may attach files to the process.
     */
    public boolean isAllowUploadProcAttach() {
        return allowUploadProcAttach;
    }

    public void setAllowUploadProcAttach(boolean allowUploadProcAttach) {
        this.allowUploadProcAttach = allowUploadProcAttach;
    }

    protected boolean dynamicReject;

    /**
     * Whether the handler chooses the node a rejection goes back to.
     */
    public boolean isDynamicReject() {
        return dynamicReject;
    }

    public void setDynamicReject(boolean dynamicReject) {
        this.dynamicReject = dynamicReject;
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

    /**
     * Null until set, as are the comment and button models below.
     */
    protected AdvAppSchemeModel advAppSchemeModel;

    public AdvAppSchemeModel getAdvAppSchemeModel() {
        return advAppSchemeModel;
    }

    public void setAdvAppSchemeModel(AdvAppSchemeModel advAppSchemeModel) {
        this.advAppSchemeModel = advAppSchemeModel;
    }

    protected AuditCommentModel auditCommentModel;

    public AuditCommentModel getAuditCommentModel() {
        return auditCommentModel;
    }

    public void setAuditCommentModel(AuditCommentModel auditCommentModel) {
        this.auditCommentModel = auditCommentModel;
    }

    protected BtnModel btnModel;

    public BtnModel getBtnModel() {
        return btnModel;
    }

    public void setBtnModel(BtnModel btnModel) {
        this.btnModel = btnModel;
    }
}
