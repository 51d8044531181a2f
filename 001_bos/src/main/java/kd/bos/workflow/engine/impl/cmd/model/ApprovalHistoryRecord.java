package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

/**
 * One approval record of a node as the flowchart shows it: who handled which task of the node, the
 * result and the message; a record of a coordinating user belongs to the group of the coordinated
 * task.
 */
public class ApprovalHistoryRecord implements Serializable {

    /**
     * The version is fixed, so serialized records stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String taskId;
    /**
     * Records with the same group id show together. A coordinating user's record carries the
     * coordinated task's group, not one of its own.
     */
    private String groupId;
    private String activityName;
    private String assignee;
    private String result;
    private String message;
    /**
     * Kept as text; no format is imposed or checked here.
     */
    private String time;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
