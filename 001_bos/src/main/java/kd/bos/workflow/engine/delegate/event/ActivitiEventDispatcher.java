package kd.bos.workflow.engine.delegate.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the engine's events to the registered listeners.
 */
public class ActivitiEventDispatcher {

    private final List<ActivitiEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addEventListener(ActivitiEventListener listener) {
        listeners.add(listener);
    }

    public void dispatchEvent(ActivitiEvent event) {
        if (enabled) {
            for (ActivitiEventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }
}
