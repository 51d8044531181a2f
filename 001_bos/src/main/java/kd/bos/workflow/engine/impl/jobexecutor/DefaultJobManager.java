/*
 * Runs, moves, builds and schedules workflow jobs against the command context current on the
 * thread, so every method that reads Context must be called inside a command. A job runs through
 * the handler registered in the configuration under its handler type. A failed job is copied into
 * a dead letter and removed from its table. The two build methods only return unsaved entities,
 * and a scheduled job is inserted at once but sent to the message queue only after its command has
 * closed successfully.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

public class DefaultJobManager implements JobManager {

    /**
     * Handler type of the terminate job built below; execute finds its handler under this key in
     * the configuration's handler map.
     */
    public static final String TERMINATE_PROCESS = "async-terminate-process";

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public DefaultJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void execute(ExecuteJob job) {
        AbstractJobHandler handler = processEngineConfiguration.getJobHandlers().get(job.getJobHandlerType());
        // An unknown handler type fails the job at once, with its type and id in the message,
        // before any execution is loaded.
        if (handler == null) {
            throw new WFEngineException(String.format("no job handler of type [%s] for job [%s]",
                    job.getJobHandlerType(), job.getId()));
        }
        CommandContext commandContext = Context.getCommandContext();
        // A job with no execution id runs with a null execution, so its handler must allow that.
        ExecutionEntity execution = job.getExecutionId() == null ? null
                : commandContext.getExecutionEntityManager().findById(job.getExecutionId());
        // Event jobs go to the handler's event overload and every other job is cast to JobEntity;
        // a handler that does not override the matching overload throws
        // UnsupportedOperationException.
        if (job instanceof EvtJobEntity) {
            handler.execute((EvtJobEntity) job, job.getJobHandlerConfiguration(), execution, commandContext);
        } else {
            handler.execute((JobEntity) job, job.getJobHandlerConfiguration(), execution, commandContext);
        }
    }

    @Override
    public DeadLetterJobEntity moveJobToDeadLetterJob(ExecuteJob job, Throwable exception) {
        DeadLetterJobEntity deadLetterJob = new DeadLetterJobEntityImpl();
        // The job must be an AbstractJobEntity; every property but id is copied, so the dead
        // letter has its own id and keeps the source's id only in srcJobId.
        copyJobProperties((AbstractJobEntity) job, deadLetterJob);
        // Retries and state are set after the copy, so the source job's values for them are
        // overwritten.
        deadLetterJob.setRetries(0);
        deadLetterJob.setState(JobStateEnum.ERRORED.getNumber());
        deadLetterJob.setSrcJobId(job.getId());
        // With a null exception, both messages stay as they were copied from the job.
        if (exception != null) {
            deadLetterJob.setExceptionMessage(exception.getMessage());
            deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
        }
        CommandContext commandContext = Context.getCommandContext();
        commandContext.getDeadLetterJobEntityManager().insert(deadLetterJob);
        // Only workflow jobs are deleted from their table; an event job is left where it is.
        if (job instanceof JobEntity) {
            commandContext.getJobEntityManager().delete((JobEntity) job);
        }
        return deadLetterJob;
    }

    @Override
    public JobEntity createAsyncTerminateProcessJob(JobEntity job, String errorCode, String errorMessage) {
        JobEntity terminateJob = new JobEntityImpl();
        // The job is built but not inserted; it runs only once it is inserted, for example through
        // scheduleAsyncJob.
        terminateJob.setJobType("message");
        terminateJob.setJobHandlerType(TERMINATE_PROCESS);
        terminateJob.setProcessInstanceId(job.getProcessInstanceId());
        terminateJob.setProcessDefinitionId(job.getProcessDefinitionId());
        terminateJob.setExecutionId(job.getExecutionId());
        terminateJob.setBusinessKey(job.getBusinessKey());
        terminateJob.setEntityNumber(job.getEntityNumber());
        terminateJob.setSource(job.getSource());
        terminateJob.setSrcJobId(job.getId());
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("errorCode", errorCode);
        configuration.put("errorMessage", errorMessage);
        // The caller's request context travels in the payload, which
        // AbstractJobHandler.restoreContext hands to WfUtils.restoreRequestContext before reading
        // the rest as a map.
        configuration.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        terminateJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(configuration));
        return terminateJob;
    }

    @Override
    public void scheduleAsyncJob(JobEntity job) {
        CommandContext commandContext = Context.getCommandContext();
        commandContext.getJobEntityManager().insert(job);
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("schedule-async-job") {
            @Override
            public void closed(CommandContext context) {
                JobUtil.sendJobToMQ(job);
            }
        });
    }

    @Override
    public DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity execution,
            ILocaleString reason) {
        // Built but not inserted, with retries 0 and no state set; a null reason gives a null
        // exception message.
        DeadLetterJobEntity deadLetterJob = new DeadLetterJobEntityImpl();
        deadLetterJob.setJobType("message");
        deadLetterJob.setJobHandlerType("bizflow-donothing");
        deadLetterJob.setProcessInstanceId(execution.getProcessInstanceId());
        deadLetterJob.setProcessDefinitionId(execution.getProcessDefinitionId());
        deadLetterJob.setExecutionId(execution.getId());
        deadLetterJob.setBusinessKey(execution.getBusinessKey());
        deadLetterJob.setEntityNumber(execution.getEntityNumber());
        deadLetterJob.setRetries(0);
        deadLetterJob.setExceptionMessage(reason == null ? null : reason.getLocaleValue());
        return deadLetterJob;
    }

    /**
     * Copies the stored properties of a job to a job of another table, all but its id.
     */
    protected void copyJobProperties(AbstractJobEntity source, AbstractJobEntity target) {
        DynamicObject from = source.getDynamicObject();
        DynamicObject to = target.getDynamicObject();
        for (String name : from.getPropertyNames()) {
            if (!"id".equals(name)) {
                to.set(name, from.get(name));
            }
        }
    }
}
