package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One hand-off of a task (entity "wf_taskhandlelog"): a transfer, a circulation, ...; the owner
 * hands the task to the assignee.
 */
public interface TaskHandleLogEntity extends Entity {

    Long getOwnerId();

    Long getAssigneeid();

    /**
     * The owner's name in the approver display format.
     */
    ILocaleString getOwnerFormat();
}
