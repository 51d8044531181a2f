/*
 * Records a failed event job inside an engine command. If the exception is
 * EVTIgnoreRetryException, retries are first set to one. The exception is then wrapped with job
 * context, and the failed-job command from the context's factory runs under a
 * transactionRequiresNew config, so it gets its own transaction. Last, when the event dispatcher
 * is enabled, a JOB_EXECUTION_FAILURE event is dispatched.
 */
package kd.bos.bec.engine.impl.jobexecutor;

import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;

public class EvtJobUtil {
    private static Log log = LogFactory.getLog(EvtJobUtil.class);

    public static void handleFailedJob(final ProcessEngineConfigurationImpl processEngineConfiguration,
        final ExecuteJob job, final Throwable exception) {
        processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {
                // This must happen before the failed-job command is built, so that command sees a
                // retry count of one.
                if (exception instanceof EVTIgnoreRetryException) {
                    job.setRetries(1);
                }
                WFEngineException engineException = ExceptionUtil.createContextException(exception, job);
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig()
                    .transactionRequiresNew();
                // The factory chooses the command that handles the failure, given the job and the
                // wrapped exception.
                Command<Object> cmd = commandContext.getFailedJobCommandFactory().getCommand(job, engineException);
                processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);
                if (commandContext.getEventDispatcher().isEnabled()) {
                    // A dispatch error is only logged, so it cannot undo or hide the failure
                    // handling that has already run.
                    try {
                        commandContext.getEventDispatcher().dispatchEvent(
                            ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE,
                                job.getJobHandlerType(), job.getJobHandlerConfiguration(), job, engineException));
                    } catch (Exception ignore) {
                        log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                    }
                }
                // The command has no result; null satisfies Command<Void>.
                return null;
            }
        });
    }
}
