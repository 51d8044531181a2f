package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The jobs that failed for good ("wf_deadletterjob").
 */
public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {
}
