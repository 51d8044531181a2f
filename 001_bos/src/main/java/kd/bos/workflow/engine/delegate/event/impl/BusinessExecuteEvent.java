/*
 * The event of one business execution the workflow ran. It carries the ids that place the run
 * (execution, process instance, definition, task), the business key, the name run, its parameters
 * and its result as text. All fields are final and set once by the constructor.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * A business operation or interface the workflow ran, in an execution: its name (value), the
 * parameters it ran with and its result as text.
 */
public class BusinessExecuteEvent extends ActivitiEventImpl {

    private final Long executionId;
    private final Long processInstanceId;
    private final Long processDefinitionId;
    private final Long taskId;
    private final String businessKey;
    private final String value;
    /**
     * Kept as any object; no type is enforced.
     */
    private final Object params;
    private final String result;

    public BusinessExecuteEvent(ActivitiEventType type, Long executionId, Long processInstanceId,
            Long processDefinitionId, Long taskId, String businessKey, String value, Object params, String result) {
        // No entity, handler or cause is passed up, but the result is, as the message, so
        // getMessage and getResult return the same text.
        super(type, null, null, result, null);
        this.executionId = executionId;
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.taskId = taskId;
        this.businessKey = businessKey;
        this.value = value;
        this.params = params;
        this.result = result;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getValue() {
        return value;
    }

    public Object getParams() {
        return params;
    }

    public String getResult() {
        return result;
    }
}
