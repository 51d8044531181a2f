package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.UUID;

/**
 * Runs the engine's asynchronous jobs; jobs it takes are locked in its name.
 */
public class AsyncExecutor {

    /**
     * A random id for each executor object, so a new object, such as one made after a restart, has
     * a different owner.
     */
    private final String lockOwner = UUID.randomUUID().toString();

    public String getLockOwner() {
        return lockOwner;
    }
}
