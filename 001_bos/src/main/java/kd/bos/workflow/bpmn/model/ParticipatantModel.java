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
}
