package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The jobs of suspended processes ("wf_suspendedjob").
 */
public interface SuspendedJobEntityManager extends EntityManager<SuspendedJobEntity> {
}
