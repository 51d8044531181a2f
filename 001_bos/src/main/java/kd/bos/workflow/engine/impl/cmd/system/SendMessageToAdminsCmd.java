/*
 * Runs the notice to administrators about a failed job as a command inside a command context.
 * execute hands the job and the exception to WfSuspendUtil.sendMessageToAdmin and returns null.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Tells the administrators that a job failed.
 */
public class SendMessageToAdminsCmd implements Command<Void> {

    protected AbstractJobEntity job;
    protected boolean suspended;
    protected WFEngineException exception;

    public SendMessageToAdminsCmd(AbstractJobEntity job, boolean suspended, WFEngineException exception) {
        this.job = job;
        this.suspended = suspended;
        this.exception = exception;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        WfSuspendUtil.sendMessageToAdmin(commandContext, job, exception);
        return null;
    }
}
