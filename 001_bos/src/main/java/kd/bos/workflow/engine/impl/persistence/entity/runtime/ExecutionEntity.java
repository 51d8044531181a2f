package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A path of execution through a process instance (entity "wf_execution"); the process instance is
 * its root execution.
 */
public interface ExecutionEntity extends Entity, DelegateExecution, AgentExecution {

    String getProcessType();

    /**
     * The stored suspension state as text.
     */
    String getSuspensionState();

    String getBillNo();

    ExecutionEntity getSuperExecution();

    /**
     * The element the execution is at.
     */
    FlowElement getCurrentFlowElement();

    void setCurrentFlowElement(FlowElement currentFlowElement);

    /**
     * The due jobs of this execution.
     */
    List<JobEntity> getJobs();

    /**
     * The root execution of this execution's process instance.
     */
    ExecutionEntity getProcessInstance();

    ExecutionEntity getParent();

    /**
     * Null on an execution with no parent.
     */
    Long getParentId();

    boolean isActive();

    /**
     * Only the stored flag is changed.
     */
    void setActive(boolean isActive);

    boolean isScope();

    boolean isMultiInstanceRoot();

    /**
     * Whether the execution carries one bill of a business flow.
     */
    boolean isBillExecution();

    /**
     * Null when the execution is not at a task.
     */
    Long getCurrentTaskId();

    /**
     * The historic activity instance of the activity the execution is at.
     */
    Long getCurrentActInstId();

    /**
     * The activity the execution is at; on a process instance, the ids of all its current
     * activities, joined by commas.
     */
    String getActivityId();

    /**
     * Changes only the stored id; an element already looked up by getCurrentFlowElement is kept.
     */
    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    /**
     * The event the listeners are told of; it is not stored.
     */
    String getEventName();

    void setEventName(String eventName);

    Object getVariableLocal(String variableName);

    void setVariable(String variableName, Object value);

    void setVariableLocal(String variableName, Object value);

    void setVariablesLocal(Map<String, ? extends Object> variables);

    void removeVariable(String variableName);

    /**
     * Transient variables are held in memory only and never stored.
     */
    Object getTransientVariable(String variableName);

    /**
     * The dynamic configuration scheme the execution runs on, or null.
     */
    Long getSchemeId();

    /**
     * The number that traces one business through its bills and processes.
     */
    String getBizTraceNo();

    /**
     * The task the execution is at, or null.
     */
    @Override
    TaskEntity getCurrentTask();

    /**
     * Makes the task the one the execution is at.
     */
    void setCurrentTask(TaskEntity currentTask);
}
