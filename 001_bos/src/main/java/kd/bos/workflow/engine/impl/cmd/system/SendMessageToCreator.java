/*
 * Sends a notice of a failed job to the user it ran for, taking the exception's text as the
 * message. That user is read from the userId in the request context saved in the job's handler
 * configuration.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Tells the user who submitted the bill that its job failed before a process started.
 */
public class SendMessageToCreator implements Command<Void> {

    protected AbstractJobEntity job;
    protected DeadLetterJobEntity deadLetterJob;
    protected WFEngineException exception;

    public SendMessageToCreator(AbstractJobEntity job, DeadLetterJobEntity deadLetterJob,
            WFEngineException exception) {
        this.job = job;
        this.deadLetterJob = deadLetterJob;
        this.exception = exception;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The initiator comes back null when the configuration is empty or not a JSON object, or
        // when it lacks a request context map or a userId.
        Long creator = HandlerConfig.build(job).acquireInitiator();
        if (WfUtils.isNotEmpty(creator)) {
            // A null exception sends a null message text instead of failing on getMessage.
            WfSuspendUtil.sendMessage(creator, job, exception == null ? null : exception.getMessage());
        }
        return null;
    }
}
