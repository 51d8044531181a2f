package kd.bos.workflow.engine.impl.interceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of one running command: what it loads and changes is kept here until the command
 * closes.
 */
public class CommandContext {

    protected Map<String, Object> cachedDynamicObj = new HashMap<>();

    /**
     * Business objects loaded during this command, by cache key.
     */
    public Map<String, Object> getCachedDynamicObj() {
        return cachedDynamicObj;
    }
}
