package kd.bos.bec.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of dispatching one business event to its subscriptions.
 */
public class EventDispatchContext {

    /**
     * The context as a service job's payload.
     */
    public Map<String, Object> toMap() {
        return new HashMap<>();
    }
}
