package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;

/**
 * An event job that failed for good ("evt_deadletterjob").
 */
public interface EvtDeadLetterJobEntity extends DeadLetterJobEntity, EvtJobEntity {
}
