package kd.bos.workflow.engine.delegate.event;

/**
 * Something that happened in the engine.
 */
public interface ActivitiEvent {

    /**
     * Every listener gets every event, so listeners filter by this type.
     */
    ActivitiEventType getType();
}
