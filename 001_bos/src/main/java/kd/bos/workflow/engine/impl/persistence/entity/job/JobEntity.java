package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * An asynchronous job of the engine that is due (entity "wf_job").
 */
public interface JobEntity extends ExecuteJob {

    /**
     * How a repeated job of the same business is run, from the job's payload; null when not set.
     */
    RepeatJobModel getRepeatJobModel();
}
