package kd.bos.workflow.engine.impl.cmd.task;

/**
 * What the page of a task needs to know to handle it for its user: the task, and how the user may
 * handle it.
 */
public class AgentTaskHandleContext {

    protected Long taskId;

    public Long getTaskId() {
        return taskId;
    }
}
