package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An asynchronous job of the engine (entity "wf_job").
 */
public interface JobEntity extends Entity {

    /**
     * The job's payload, as JSON.
     */
    String getJobHandlerConfiguration();
}
