/*
 * A plain holder, filled by setters and read through getters, that carries one line of an approval
 * record to the component. It stores values exactly as given: ids and the time are kept as text,
 * and lists are kept without copying. Each flag is a nullable Boolean, and its getter turns it
 * into a boolean.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * One record of an approval record. A record of a node that calls another process (a call
 * activity) stands for the records of that process, by its instance id. Flags that were never set
 * count as no.
 */
public class ApprovalRecordItem implements IApprovalRecordItem {

    private String activityName;
    private String subactivityname;
    private String assignee;
    /**
     * The only id held as a Long; the task and process instance ids are strings.
     */
    private Long userId;
    private String openId;
    private String avatar;
    private String result;
    private String decisionType;
    private String message;
    private String addSignMsg;
    /**
     * Kept as the text to show, so the item does no date formatting of its own.
     */
    private String time;
    private String nodeType;
    private String taskId;
    private String procInstId;
    private String handleState;
    /**
     * Null until its setter is called. Each flag getter treats null and false alike.
     */
    private Boolean delegate;
    private Boolean showTransferRecord;
    private Boolean coordinate;
    private Boolean callActivity;
    /**
     * May stay null when no attachments are set. Callers cannot count on an empty list.
     */
    private List<ApprovalAttachmentInfo> attachments;

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getSubactivityname() {
        return subactivityname;
    }

    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * The path of the user's picture.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The kind of decision taken (approve, reject, ...).
     */
    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    @Override
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * The instance of the process a call activity called.
     */
    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    /**
     * "willApproval" for a task still to be handled.
     */
    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    @Override
    public boolean isDelegate() {
        // Boolean.TRUE.equals gives true only for a set true. For example, setDelegate(null) and
        // setDelegate(false) both make isDelegate() return false.
        return Boolean.TRUE.equals(delegate);
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isShowTransferRecord() {
        return Boolean.TRUE.equals(showTransferRecord);
    }

    public void setShowTransferRecord(Boolean showTransferRecord) {
        this.showTransferRecord = showTransferRecord;
    }

    @Override
    public boolean isCoordinate() {
        return Boolean.TRUE.equals(coordinate);
    }

    public void setCoordinate(Boolean coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Not part of IApprovalRecordItem, so code that holds only the interface cannot read this
     * flag.
     */
    public boolean isCallActivity() {
        return Boolean.TRUE.equals(callActivity);
    }

    public void setCallActivity(Boolean callActivity) {
        this.callActivity = callActivity;
    }

    @Override
    public List<ApprovalAttachmentInfo> getAttachments() {
        // Returns the same list that was set, so changes a caller makes to it show in this item.
        return attachments;
    }

    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }
}
