/*
 * Builds the two kinds of event job and moves a failed job to the dead letters. A dispatch job
 * carries a JSON payload made of the caller's parameters, the variables and the current request
 * context, and is not stored here. A service job carries the serialized EventDispatchContext plus
 * the request context, and is inserted at once through the current command context. Jobs handed to
 * eventSendMqdirct are sent when the current command context closes. moveEvtJobToDeadLetterJob
 * copies a job into a new dead letter row and deletes the original, both in the current command
 * context, so it must run inside a command.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Creates the jobs of the business event centre, sends them to the queue, and retires the failed
 * ones.
 */
public class EvtJobManager {

    /**
     * The handler type of a dispatch job. Service jobs get the handler type their caller passes
     * in.
     */
    public static final String DISPATCH = "async-event-dispatch";

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public EvtJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * A job that dispatches an event to its subscriptions; the payload holds the parameters, the
     * variables and the request context.
     */
    public EvtJobEntity createEventDispatchJob(Map<String, Object> params, Map<String, Object> variables) {
        // Unlike createCommonEvtJob, this job is not inserted here; the caller must store or send
        // it.
        EvtJobEntity job = new EvtJobEntityImpl();
        job.setJobHandlerType(DISPATCH);
        job.setJobHandlerConfiguration(payload(params, variables));
        return job;
    }

    /**
     * A stored job that runs one subscription's service of the dispatched event.
     */
    public EvtJobEntity createCommonEvtJob(EventDispatchContext ctx, String jobHandlerType) {
        EvtJobEntity job = new EvtJobEntityImpl();
        job.setJobHandlerType(jobHandlerType);
        Map<String, Object> payload = ctx.toMap();
        Map<String, Object> requestContext = WfUtils.dumpRequestContext(RequestContext.get());
        // Only the dumped copy is changed. When srcLang is null, the current request's own
        // language data is kept as it is.
        if (ctx.getSrcLang() != null) {
            requestContext.put("srcLang", ctx.getSrcLang());
        }
        payload.put("_requestContext_", requestContext);
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
        // Requires an active command context; the job is stored within that command's work.
        Context.getCommandContext().getEvtJobEntityManager().insert(job);
        return job;
    }

    /**
     * Parameters go in at the top level and variables are nested, for example params
     * {"eventNumber":"e1"} and variables {"x":1} give
     * {"eventNumber":"e1","variables":{"x":1},"_requestContext_":{...}}. Because the request
     * context is put last, it replaces any parameter with the same key.
     */
    private static String payload(Map<String, Object> params, Map<String, Object> variables) {
        Map<String, Object> payload = new HashMap<>();
        if (params != null) {
            payload.putAll(params);
        }
        if (variables != null) {
            payload.put("variables", variables);
        }
        payload.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        return SerializationUtils.toJsonString(payload);
    }

    /**
     * Sends the jobs straight to the event queue once the current command's work is final.
     */
    public void eventSendMqdirct(List<EvtJobEntity> jobs) {
        // Sending waits for the close of the command context, so the jobs reach the queue only
        // after the command's other work is done.
        Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("event-send-mq") {
            @Override
            public void closed(CommandContext commandContext) {
                JobUtil.sendMqDirect(jobs);
            }
        });
    }

    /**
     * Moves the job to the dead letters with the failure; null when the job is gone.
     */
    public EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(EvtJobEntity job, Throwable exception) {
        CommandContext commandContext = Context.getCommandContext();
        // A job that was never saved has no id, so it is treated like a missing one.
        if (job == null || job.getId() == null) {
            return null;
        }
        EvtDeadLetterJobEntity deadLetterJob = new EvtDeadLetterJobEntityImpl();
        // Every property except the id is copied, so the dead letter gets its own id and keeps the
        // old one in srcJobId.
        for (String name : job.getDynamicObject().getPropertyNames()) {
            if (!"id".equals(name)) {
                deadLetterJob.getDynamicObject().set(name, job.getDynamicObject().get(name));
            }
        }
        // Retries are reset and the state is set to ERRORED whatever the job held before.
        deadLetterJob.setRetries(0);
        deadLetterJob.setState(JobStateEnum.ERRORED.getNumber());
        deadLetterJob.setSrcJobId(job.getId());
        if (exception != null) {
            deadLetterJob.setExceptionMessage(exception.getMessage());
            deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
        }
        // The dead letter is inserted before the job is deleted, both through the same command
        // context.
        commandContext.getEvtDeadLetterJobEntityManager().insert(deadLetterJob);
        commandContext.getEvtJobEntityManager().delete(job);
        return deadLetterJob;
    }
}
