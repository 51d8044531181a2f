package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What an instance of a multi-instance node tells its root: its execution, its task and how the
 * task was handled ("byHand", "byAuto").
 */
public class ChildInstanceReport {

    /**
     * Fixed for the report's life: the instance's execution and its task.
     */
    private final DelegateExecution execution;
    private final TaskEntity task;
    /**
     * Not final, so setExecutionType can change how the task counts as handled after the report is
     * built.
     */
    private String executionType;

    public ChildInstanceReport(DelegateExecution execution, TaskEntity task, String executionType) {
        this.execution = execution;
        this.task = task;
        this.executionType = executionType;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }
}
