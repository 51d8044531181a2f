package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The history of a task (entity "wf_hitaskinst"); it has the task's id and outlives it.
 */
public interface HistoricTaskInstanceEntity extends Entity, TaskInfo {

    /**
     * A non-null end time makes isActive false; setting null makes the task active again.
     */
    void setEndTime(Date endTime);

    void setDeleteReason(String deleteReason);

    /**
     * The user who ended the task.
     */
    void setAssigneeId(Long assigneeId);

    /**
     * The names of the users the task is with now.
     */
    void setPresentAssignee(ILocaleString presentAssignee);

    /**
     * The name of the task's node.
     */
    ILocaleString getName();

    /**
     * The node's control settings as JSON, e.g. {"circulate":"true"}; blank when the node has none.
     */
    String getControl();

    ILocaleString getEntityName();

    /**
     * The form that handles the task on the PC and on mobiles.
     */
    String getProcessingPage();

    String getProcessingMobilePage();

    Long getStarterId();

    /**
     * The user who handled the task.
     */
    Long getAssigneeId();

    /**
     * The starter's name as the participants' name format shows it.
     */
    ILocaleString getStartNameFormat();
}
