package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job of a suspended process (entity "wf_suspendedjob"): it waits until the process is
 * activated.
 */
public interface SuspendedJobEntity extends AbstractJobEntity {
}
