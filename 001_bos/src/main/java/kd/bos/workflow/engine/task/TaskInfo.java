package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What a task tells about itself.
 */
public interface TaskInfo {

    Long getId();

    String getEntityNumber();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    Long getExecutionId();

    /**
     * The id of the task's node in the process model.
     */
    String getTaskDefinitionKey();

    String getBusinessKey();

    String getBillNo();

    ILocaleString getSubject();

    /**
     * The kind of node the task is at, e.g. "YunzhijiaTask".
     */
    String getCategory();

    /**
     * The task this task is a child of (a countersign member's task), or null.
     */
    Long getParentTaskId();

    /**
     * Whether the task was read from the history (it has ended).
     */
    boolean isFromHistory();
}
