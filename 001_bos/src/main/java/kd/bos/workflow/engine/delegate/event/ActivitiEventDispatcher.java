/*
 * Keeps a list of listeners and passes each dispatched event to every one of them, in the order
 * they were added.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the engine's events to the registered listeners; it is always on.
 */
public class ActivitiEventDispatcher {

    /**
     * Copy-on-write, so a listener added during a dispatch is not seen by the loop already
     * running.
     */
    private final List<ActivitiEventListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isEnabled() {
        return true;
    }

    public void addEventListener(ActivitiEventListener listener) {
        listeners.add(listener);
    }

    public void dispatchEvent(ActivitiEvent event) {
        for (ActivitiEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
