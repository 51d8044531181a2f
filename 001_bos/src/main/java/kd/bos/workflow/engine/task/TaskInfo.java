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
}
