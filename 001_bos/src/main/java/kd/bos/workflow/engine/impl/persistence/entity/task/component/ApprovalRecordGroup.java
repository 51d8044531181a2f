package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * The records of one node of a process in an approval record.
 */
public class ApprovalRecordGroup implements IApprovalRecordGroup {

    /**
     * A plain holder: setters store what they are given, null included. The children list is the
     * caller's own list, not a copy.
     */
    private String activityName;
    private String throughRule;
    /**
     * Boxed so that a flag never set stays null; getShowAutoCoordinate reads null as false.
     */
    private Boolean showAutoCoordinate;
    /**
     * group and groupDecisionType are only set here; this class gives no getter for them.
     */
    private String group;
    private String groupDecisionType;
    private List<IApprovalRecordItem> children;

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getThroughRule() {
        return throughRule;
    }

    public void setThroughRule(String throughRule) {
        this.throughRule = throughRule;
    }

    /**
     * Whether the node coordinated its tasks with other users by itself, so those records can be
     * seen; unset counts as no.
     */
    public boolean getShowAutoCoordinate() {
        return Boolean.TRUE.equals(showAutoCoordinate);
    }

    public void setShowAutoCoordinate(Boolean showAutoCoordinate) {
        this.showAutoCoordinate = showAutoCoordinate;
    }

    /**
     * The group's name, as a cloud-messenger approval names it.
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * How the group decides, as a cloud-messenger approval names it.
     */
    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    public void setChildren(List<IApprovalRecordItem> children) {
        this.children = children;
    }
}
