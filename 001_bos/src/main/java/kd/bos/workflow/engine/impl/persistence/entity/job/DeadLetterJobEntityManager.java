package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The jobs that failed for good ("wf_deadletterjob").
 */
public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {

    /**
     * Every dead letter job of the instance, whatever its handler type.
     */
    List<DeadLetterJobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    /**
     * Whether a job that moves the process instance on failed for good.
     */
    boolean existRunningDeadLetterJob(Long processInstanceId);
}
