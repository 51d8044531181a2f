package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One hand-off of a task (entity "wf_taskhandlelog"): a transfer, a circulation, ...; the owner
 * hands the task to the assignee.
 */
public interface TaskHandleLogEntity extends Entity {

    /**
     * The user who handed the task on; getAssigneeid is the user who received it.
     */
    Long getOwnerId();

    Long getAssigneeid();

    /**
     * The owner's name in the approver display format.
     */
    ILocaleString getOwnerFormat();

    void setOwnerId(Long ownerId);

    void setAssigneeid(Long assigneeId);

    /**
     * The receiver's display name. setAssigneeid sets the id, and the two are stored apart.
     */
    void setAssignee(ILocaleString assignee);

    /**
     * The kind of hand-off: "transfer", "circulation", ...
     */
    String getType();

    void setType(String type);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    void setProcessDefinitionId(Long processDefinitionId);

    void setBusinessKey(String businessKey);

    void setBillNo(String billNo);

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    /**
     * When the hand-off was made; setModifyDate records the last change.
     */
    Date getCreateDate();

    void setCreateDate(Date createDate);

    void setModifyDate(Date modifyDate);

    /**
     * What the owner said with the hand-off.
     */
    ILocaleString getOpinion();

    void setOpinion(ILocaleString opinion);

    /**
     * A remark of the system, e.g. that the hand-off was automatic.
     */
    ILocaleString getNote();

    void setNote(ILocaleString note);

    void setOwnerFormat(ILocaleString ownerFormat);
}
