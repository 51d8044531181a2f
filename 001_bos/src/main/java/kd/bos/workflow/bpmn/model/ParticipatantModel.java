package kd.bos.workflow.bpmn.model;

/**
 * The participant settings of a node.
 */
public class ParticipatantModel {

    protected boolean displaySetting;

    /**
     * Whether the participants are shown in the approver display format.
     */
    public boolean isDisplaySetting() {
        return displaySetting;
    }

    public void setDisplaySetting(boolean displaySetting) {
        this.displaySetting = displaySetting;
    }

    protected String displayInfo;

    /**
     * The format the participants are shown in, such as "{name}|{position}".
     */
    public String getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(String displayInfo) {
        this.displayInfo = displayInfo;
    }

    protected boolean allowNoneParticipant;

    /**
     * Whether the node may go on with no participant.
     */
    public boolean isAllowNoneParticipant() {
        return allowNoneParticipant;
    }

    public void setAllowNoneParticipant(boolean allowNoneParticipant) {
        this.allowNoneParticipant = allowNoneParticipant;
    }
}
