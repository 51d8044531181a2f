package kd.bos.workflow.api;

/**
 * A task as the listeners and plugins of a process see it.
 */
public interface AgentTask {
}
