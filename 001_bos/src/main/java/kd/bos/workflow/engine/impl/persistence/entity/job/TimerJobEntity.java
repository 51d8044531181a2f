package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job waiting for its due date (entity "wf_timerjob"), such as the retry of a failed job.
 */
public interface TimerJobEntity extends AbstractJobEntity {
}
