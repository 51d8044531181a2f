package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The jobs waiting for their due date ("wf_timerjob").
 */
public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {
}
