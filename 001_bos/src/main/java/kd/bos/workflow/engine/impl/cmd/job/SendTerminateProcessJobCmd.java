/*
 * Handles a failed job by terminating its process instance asynchronously instead of retrying it.
 * It first loads the historic process instance and does nothing further when it is missing or
 * already has an end time. For a JobEntity it builds an async terminate-process job carrying the
 * exception stack trace and any engine error code, then schedules it. The job status update sits
 * in a finally block, so it runs on every path, including the early return and exceptions, and the
 * command always returns null.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

public class SendTerminateProcessJobCmd extends JobErrorHandleCmd {

    public SendTerminateProcessJobCmd(ExecuteJob job, Throwable exception,
        ErrorHandlerStrategy errorStrategy) {
        super(job, exception, errorStrategy);
    }

    @Override
    protected AbstractJobEntity innerExecute(CommandContext commandContext,
        ILocalJobHandleStrategy jobHandleStrategy) {
        try {
            Long procInstId = job.getProcessInstanceId();
            String exceptionMsg = WfUtils.getExceptionStacktrace(exception);
            log.debug(String.format(
                "Terminate the process when an exception occurs. EntityNumber: %s, BusinessKey: %s. %s",
                job.getEntityNumber(), job.getBusinessKey(), exceptionMsg));
            HistoricProcessInstanceEntity procInst =
                commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId,
                    "endTime");
            // Only the end time column is loaded; a non-null end time means the instance is
            // finished and needs no termination.
            if (procInst == null || procInst.getEndTime() != null) {
                log.debug(String
                    .format("The process instance %s does not exist or has already ended.", procInstId));
                return null;
            }
            if (job instanceof JobEntity) {
                // Stays empty unless the exception is a WFEngineException with a non-null error
                // code, so the terminate job always gets a non-null string.
                String errorCode = "";
                if (exception instanceof WFEngineException
                    && ((WFEngineException)exception).getErrorCode() != null) {
                    errorCode = ((WFEngineException)exception).getErrorCode().toString();
                }
                JobEntity terminateProcessJob = commandContext.getJobManager()
                    .createAsyncTerminateProcessJob((JobEntity)job, errorCode, exceptionMsg);
                commandContext.getJobManager().scheduleAsyncJob(terminateProcessJob);
            } else {
                log.debug(String.format("Unexpected type %s.", job.getClass()));
            }
        } finally {
            this.updateJobStatus(commandContext, jobHandleStrategy);
        }
        return null;
    }

}
