package kd.bos.workflow.bpmn.model;

/**
 * Whether the handler of a node may name the handlers of the next node, and how.
 */
public class AllowNextPersonSettingModel {

    /**
     * The switch for naming the next node's handlers; allowNextPersonSetting says how, and is null
     * until set.
     */
    protected boolean allowNextPersonWhenMatch;
    protected AllowNextPersonSetting allowNextPersonSetting;

    public boolean isAllowNextPersonWhenMatch() {
        return allowNextPersonWhenMatch;
    }

    public void setAllowNextPersonWhenMatch(boolean allowNextPersonWhenMatch) {
        this.allowNextPersonWhenMatch = allowNextPersonWhenMatch;
    }

    public AllowNextPersonSetting getAllowNextPersonSetting() {
        return allowNextPersonSetting;
    }

    public void setAllowNextPersonSetting(AllowNextPersonSetting allowNextPersonSetting) {
        this.allowNextPersonSetting = allowNextPersonSetting;
    }
}
