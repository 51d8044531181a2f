package kd.bos.workflow.engine.task;

/**
 * A running task, as the engine's task service hands it out.
 */
public interface Task extends TaskInfo {
}
