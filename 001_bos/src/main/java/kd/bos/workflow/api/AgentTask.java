package kd.bos.workflow.api;

/**
 * A task as extensions see it.
 */
public interface AgentTask {

    /**
     * The name of the event the task is being handled in, or null.
     */
    String getEventName();
}
