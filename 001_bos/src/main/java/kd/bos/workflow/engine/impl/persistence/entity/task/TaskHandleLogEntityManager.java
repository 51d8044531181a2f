package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The hand-offs of tasks ("wf_taskhandlelog").
 */
public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    /**
     * The task's hand-offs of the types, in the order of the field.
     */
    List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String orderBy, String[] types);

    /**
     * Deletes the hand-off rows whose ids are in the list; ids that have no row change nothing.
     */
    void deleteEntitiesByTaskHandleLogIds(List<Long> taskHandleLogIds);
}
