package kd.bos.workflow.engine.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * A job the engine executes asynchronously: a workflow job or a business event job.
 */
public interface ExecuteJob extends AbstractJobEntity {
}
