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
        return new ActivitiEventImpl(type, entity, null, null, null);
    }

    public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String jobHandlerType,
            String message, Object job) {
        return new ActivitiEventImpl(type, job, jobHandlerType, message, null);
    }

    public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String jobHandlerType,
            String message, Object job, Throwable cause) {
        return new ActivitiEventImpl(type, job, jobHandlerType, message, cause);
    }
}
