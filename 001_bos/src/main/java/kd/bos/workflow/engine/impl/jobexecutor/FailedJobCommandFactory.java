package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.JobRetryCmd;
import kd.bos.workflow.engine.impl.cmd.job.SendTerminateProcessJobCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The command that handles a failed job: a retry, or terminating the process when the job's error
 * strategy says so.
 */
public class FailedJobCommandFactory {

    /**
     * With no error strategy for the job, the failure is always handed to a retry, which then gets
     * a null strategy.
     */
    public Command<Object> getCommand(ExecuteJob job, Throwable exception) {
        ErrorHandlerStrategy strategy = ErrorHandlerStrategy.of(job);
        // Only a strategy that says terminate ends the process; any other strategy keeps the job
        // retrying.
        if (strategy != null && strategy.isTerminate()) {
            return new SendTerminateProcessJobCmd(job, exception, strategy);
        }
        return new JobRetryCmd(job, exception, strategy);
    }
}
