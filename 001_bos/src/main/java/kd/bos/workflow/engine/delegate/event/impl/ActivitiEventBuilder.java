/*
 * Static factories for the engine's events. Each one fills the event constructor's fields by
 * position and leaves the rest null, so callers need not know that order. The class has no
 * instances.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Builds the engine's events.
 */
public class ActivitiEventBuilder {

    private ActivitiEventBuilder() {
    }

    public static ActivitiEvent createEntityEvent(ActivitiEventType type, Object entity) {
        // The entity is the event's subject; handler type, message and cause stay null.
        return new ActivitiEventImpl(type, entity, null, null, null);
    }

    public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String jobHandlerType,
            String message, Object job) {
        // The job takes the entity slot, so getEntity on such an event returns the job; the cause
        // stays null.
        return new ActivitiEventImpl(type, job, jobHandlerType, message, null);
    }

    public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String jobHandlerType,
            String message, Object job, Throwable cause) {
        // The same layout, plus the throwable, which is read back through getCause.
        return new ActivitiEventImpl(type, job, jobHandlerType, message, cause);
    }

    /**
     * The event of a business operation or interface the workflow ran: which, in what execution,
     * with what parameters and result.
     */
    public static BusinessExecuteEvent createBusinessExecuteEvent(ActivitiEventType type, Long executionId,
            Long processInstanceId, Long processDefinitionId, Long taskId, String businessKey, String value,
            Object params, String result) {
        // The arguments pass through in the same order; the constructor also copies the result
        // into the event's message.
        return new BusinessExecuteEvent(type, executionId, processInstanceId, processDefinitionId, taskId,
                businessKey, value, params, result);
    }
}
