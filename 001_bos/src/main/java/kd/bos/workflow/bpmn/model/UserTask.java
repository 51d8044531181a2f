package kd.bos.workflow.bpmn.model;

/**
 * A node handled by people: its participants decide who.
 */
public class UserTask extends Task implements IMessageSupport {

    /**
     * A new task always has a participant model. The setter accepts null, though, so readers must
     * check after a setParticipant call.
     */
    protected ParticipatantModel participant = new ParticipatantModel();

    public ParticipatantModel getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipatantModel participant) {
        this.participant = participant;
    }

    /**
     * This class does not implement IEntitySupport, so code that looks for that interface will not
     * find this entity number.
     */
    protected String entityNumber;

    /**
     * The entity of the bill the node handles.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * allowTransfer and allowCoordinate both default to false, so a new node allows neither
     * transfer nor coordination.
     */
    protected boolean allowTransfer;

    /**
     * Whether the node's handlers may hand their tasks to other users.
     */
    public boolean isAllowTransfer() {
        return allowTransfer;
    }

    public void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }

    /**
     * This field, like the other model fields below, starts null, unlike participant. Readers must
     * check for null.
     */
    protected CirculateModel circulateModel;

    public CirculateModel getCirculateModel() {
        return circulateModel;
    }

    public void setCirculateModel(CirculateModel circulateModel) {
        this.circulateModel = circulateModel;
    }

    /**
     * The bill summary the flowchart's float layer shows for the node.
     */
    private String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }

    protected boolean allowCoordinate;

    /**
     * Whether the node's handlers may ask other users to coordinate their tasks.
     */
    public boolean isAllowCoordinate() {
        return allowCoordinate;
    }

    public void setAllowCoordinate(boolean allowCoordinate) {
        this.allowCoordinate = allowCoordinate;
    }

    protected AllowNextPersonSettingModel allowNextPersonSettingModel;

    public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
        return allowNextPersonSettingModel;
    }

    public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
        this.allowNextPersonSettingModel = allowNextPersonSettingModel;
    }

    protected AutoCoordinateModel autoCoordinateModel;

    public AutoCoordinateModel getAutoCoordinateModel() {
        return autoCoordinateModel;
    }

    public void setAutoCoordinateModel(AutoCoordinateModel autoCoordinateModel) {
        this.autoCoordinateModel = autoCoordinateModel;
    }

    protected BillSetting billSetting;

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

    /**
     * This is kept as a raw JSON string, and nothing here parses or checks it.
     */
    protected String pageParameter;

    /**
     * Extra parameters the node gives its bill page, as JSON.
     */
    public String getPageParameter() {
        return pageParameter;
    }

    public void setPageParameter(String pageParameter) {
        this.pageParameter = pageParameter;
    }
}
