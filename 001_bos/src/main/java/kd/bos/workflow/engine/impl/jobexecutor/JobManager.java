package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Runs, schedules and retires the workflow's jobs.
 */
public interface JobManager {

    /**
     * Runs the job with the handler registered for its handler type.
     */
    void execute(ExecuteJob job);

    /**
     * Stores the job as a dead letter with the exception, and removes it from the due jobs.
     */
    DeadLetterJobEntity moveJobToDeadLetterJob(ExecuteJob job, Throwable exception);

    /**
     * A job that terminates the failed job's process instance.
     */
    JobEntity createAsyncTerminateProcessJob(JobEntity job, String errorCode, String errorMessage);

    /**
     * Stores the job and sends it to the scheduler when the current command closes.
     */
    void scheduleAsyncJob(JobEntity job);

    /**
     * A dead letter that holds a suspended business-flow parent process until it is activated.
     */
    DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity execution, ILocaleString reason);
}
