/*
 * A command that moves a failed event job to the dead letters. It hands its job and exception to
 * the command context's EvtJobManager, and returns the new dead letter job, or null when the job
 * is null or has no id.
 */
package kd.bos.bec.engine.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Moves an event job to the dead letters with its failure.
 */
public class MoveEvtJobToDeadLetterJobCmd implements Command<EvtDeadLetterJobEntity> {

    protected EvtJobEntity job;
    protected Throwable exception;

    public MoveEvtJobToDeadLetterJobCmd(EvtJobEntity job, Throwable exception) {
        this.job = job;
        this.exception = exception;
    }

    @Override
    public EvtDeadLetterJobEntity execute(CommandContext commandContext) {
        return commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
    }
}
