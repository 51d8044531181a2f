package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntities;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * A running task (entity "wf_task"). Its variables see those of its execution.
 */
public interface TaskEntity extends Entity, Task, VariableScope, AgentTask {

    /**
     * Loaded on first call from the execution id and then kept. Null when the task has no
     * execution id.
     */
    ExecutionEntity getExecution();

    /**
     * A code of ManagementConstants: active, suspended, or suspended by hand.
     */
    String getSuspensionState();

    void setSuspensionState(String suspensionState);

    /**
     * Whether the task is shown to its participants (a hidden task waits for work of the engine).
     */
    boolean isDisplay();

    /**
     * The task's identity links, loaded once and kept with the task.
     */
    IdentityLinkEntities getIdentityLinks();

    /**
     * Sets the value on the task itself, not on its execution, although reads through the scope
     * also see the execution's variables.
     */
    void setVariableLocal(String variableName, Object value);

    void setVariablesLocal(Map<String, ? extends Object> variables);

    Object getVariableLocal(String variableName);

    /**
     * Only the id is stored; getParentTaskInstance reads the parent anew on each call.
     */
    void setParentTaskId(Long parentTaskId);

    /**
     * The running parent task, or null.
     */
    TaskEntity getParentTaskInstance();

    /**
     * The users who handle the task (its "participant" links).
     */
    List<Long> getParticipants();

    Long getStarterId();

    /**
     * Marks the task as one of a back-to-back vote's members' tasks.
     */
    void setYzjGroupId(String yzjGroupId);

    /**
     * The task's own stored variable, or null.
     */
    VariableInstance getVariableInstanceLocal(String variableName);

    /**
     * The starter's name as the participants' name format shows it.
     */
    ILocaleString getStartNameFormat();
}
