package kd.bos.workflow.engine.delegate.event;

/**
 * Told about the engine's events.
 */
public interface ActivitiEventListener {

    /**
     * Gets every event; an exception thrown here stops the listeners after it.
     */
    void onEvent(ActivitiEvent event);
}
