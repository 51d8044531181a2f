package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DeadLetterJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Retires a job that has no retries left: it becomes a dead letter, which suspends its process.
 * A job of another database is copied to the local dead letters; the caller deletes it there.
 */
public class DeadLetterJobLastHandleCmd implements Command<DeadLetterJobEntity> {

    protected JobEntity job;
    protected WFEngineException exception;
    protected boolean otherDatabase;

    public DeadLetterJobLastHandleCmd(JobEntity job, WFEngineException exception, boolean otherDatabase) {
        this.job = job;
        this.exception = exception;
        this.otherDatabase = otherDatabase;
    }

    @Override
    public DeadLetterJobEntity execute(CommandContext commandContext) {
        // The job is moved first, so the handler works on the dead letter job this returns.
        DeadLetterJobEntity deadLetterJob = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
        // Handling runs in the same command context as the move.
        DeadLetterJobHandler.handleDeadLetterJob(deadLetterJob, commandContext);
        return deadLetterJob;
    }
}
