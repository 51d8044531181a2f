package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The task marks ("wf_taskmark").
 */
public interface TaskMarkEntityManager extends EntityManager<TaskMarkEntity> {

    /**
     * The mark of the number, or null.
     */
    TaskMarkEntity getTaskMarkEntityByNumber(String number);
}
