/*
 * An immutable value for one engine event: its type and, depending on the factory that built it,
 * an entity or job, a job handler type, a message and a cause. Fields not given stay null, and
 * each getter returns its field as it was set.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * An event with what it is about: an entity, or a job with its handler and message.
 */
public class ActivitiEventImpl implements ActivitiEvent {

    private final ActivitiEventType type;
    /**
     * Holds the entity for entity events and the job for async message events.
     */
    private final Object entity;
    private final String jobHandlerType;
    private final String message;
    private final Throwable cause;

    public ActivitiEventImpl(ActivitiEventType type, Object entity, String jobHandlerType, String message,
            Throwable cause) {
        this.type = type;
        this.entity = entity;
        this.jobHandlerType = jobHandlerType;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public ActivitiEventType getType() {
        return type;
    }

    public Object getEntity() {
        return entity;
    }

    public String getJobHandlerType() {
        return jobHandlerType;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
