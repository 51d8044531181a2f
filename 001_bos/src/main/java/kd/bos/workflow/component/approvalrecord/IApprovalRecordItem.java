package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * One record of an approval record: who handled (or is to handle) a task of a node, with what
 * result and message, when.
 */
public interface IApprovalRecordItem {

    String getActivityName();

    /**
     * The name of the part of the node the record was made in, if the node has parts.
     */
    String getSubactivityname();

    /**
     * This is the handler's display name. getUserId gives the handler's id.
     */
    String getAssignee();

    Long getUserId();

    /**
     * The user's open id of the cloud messenger.
     */
    String getOpenId();

    String getResult();

    String getMessage();

    /**
     * The message of users added to the task (add-sign), shown after the message.
     */
    String getAddSignMsg();

    /**
     * The time is a string of display text, not a Date.
     */
    String getTime();

    String getNodeType();

    String getTaskId();

    /**
     * Whether the user handled the task for its owner.
     */
    boolean isDelegate();

    /**
     * Whether the task was handed on, so its transfer records can be seen.
     */
    boolean isShowTransferRecord();

    /**
     * Whether the record is of a coordinating task.
     */
    boolean isCoordinate();

    List<ApprovalAttachmentInfo> getAttachments();

    /**
     * This is the only setter in the interface, so the user id can be filled in after the item is
     * built.
     */
    void setUserId(Long userId);
}
