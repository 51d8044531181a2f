package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Tells the job's source database that its run is over, once the command that ran it is done.
 */
public class JobFinishNotification extends DefaultCommandContextCloseListener {

    private final ExecuteJob job;

    public JobFinishNotification(ExecuteJob job) {
        super("job-finish-notification");
        this.job = job;
    }

    /**
     * Runs when the command context closes, so the notice follows the command that ran the job.
     */
    @Override
    public void closed(CommandContext commandContext) {
        // The handling strategy is chosen by the job's source and its job type.
        JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType()).notifyJobFinished(job);
    }
}
