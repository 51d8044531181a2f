/*
 * Wraps one stored execution row and resolves the objects it points to on demand: the current flow
 * element from the process model, and the parent and process instance through the command
 * context's execution manager, each kept in a field after its first successful lookup. The current
 * flow element and the current task each pair an in-memory object with a stored id column, and
 * their setters write both so the two agree. As a variable scope it defers upward to its parent
 * execution and sees only the variable rows bound to it without a task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * A path of execution through a process instance (entity "wf_execution"). Its parent, process
 * instance and super execution are loaded once, when first asked for.
 */
public class ExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity {

    /**
     * Cache of the element the execution is at; filled by setCurrentFlowElement or by the first
     * getCurrentFlowElement lookup.
     */
    protected FlowElement currentFlowElement;
    protected ExecutionEntity parent;
    protected ExecutionEntity processInstance;
    /**
     * Held only in memory; no column backs it.
     */
    protected String eventName;

    public ExecutionEntityImpl() {
        super();
    }

    public ExecutionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public String getProcessType() {
        return getString("processtype");
    }

    @Override
    public String getSuspensionState() {
        return getString("suspensionstate");
    }

    @Override
    public String getBillNo() {
        return getString("billno");
    }

    @Override
    public ExecutionEntity getSuperExecution() {
        // Looked up through the execution manager on every call; no field keeps the result.
        Long superExecutionId = getLong("superexecutionid");
        return superExecutionId == null ? null
                : Context.getCommandContext().getExecutionEntityManager().findById(superExecutionId);
    }

    /**
     * The element is looked up in the process model by the activity id when it was not set.
     */
    @Override
    public FlowElement getCurrentFlowElement() {
        String activityId = getActivityId();
        // Once set or found, the field wins over the activity id: setActivityId does not clear it,
        // while setCurrentFlowElement updates both.
        if (currentFlowElement == null && activityId != null) {
            Process process = ProcessDefinitionUtil.getProcess(getProcessDefinitionId(), getProcessInstanceId());
            // If the process model is not found the field stays null, so the lookup is tried again
            // on the next call.
            currentFlowElement = process == null ? null : process.getFlowElement(activityId);
        }
        return currentFlowElement;
    }

    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
        // Keeps the stored activity id in step with the element; passing null clears both.
        dynamicObject.set("activityid", currentFlowElement == null ? null : currentFlowElement.getId());
    }

    @Override
    public List<JobEntity> getJobs() {
        // Queried anew on each call, so jobs added meanwhile are seen.
        return Context.getCommandContext().getJobEntityManager().findJobsByExecutionId(getId());
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        if (processInstance == null) {
            Long processInstanceId = getProcessInstanceId();
            // Example: an execution with id 5 and process instance id 5 returns itself; with
            // process instance id 3 it loads execution 3. A null process instance id also yields
            // this execution.
            processInstance = processInstanceId == null || processInstanceId.equals(getId()) ? this
                    : Context.getCommandContext().getExecutionEntityManager().findById(processInstanceId);
        }
        return processInstance;
    }

    @Override
    public ExecutionEntity getParent() {
        Long parentId = getParentId();
        // A null parent id means a root execution, so null is returned and nothing is loaded.
        if (parent == null && parentId != null) {
            parent = Context.getCommandContext().getExecutionEntityManager().findById(parentId);
        }
        return parent;
    }

    @Override
    public Long getParentId() {
        return getLong("parentid");
    }

    @Override
    public boolean isActive() {
        return dynamicObject.getBoolean("isactive");
    }

    @Override
    public void setActive(boolean isActive) {
        dynamicObject.set("isactive", isActive);
    }

    @Override
    public boolean isScope() {
        return dynamicObject.getBoolean("isscope");
    }

    @Override
    public boolean isMultiInstanceRoot() {
        return dynamicObject.getBoolean("ismultiinstanceroot");
    }

    @Override
    public boolean isBillExecution() {
        return dynamicObject.getBoolean("isbillexecution");
    }

    @Override
    public Long getCurrentTaskId() {
        return getLong("currenttaskid");
    }

    /**
     * The task set on this execution, else the stored task of its current task id.
     */
    @Override
    public TaskEntity getCurrentTask() {
        Long taskId = getCurrentTaskId();
        // The field is used only while its id matches the stored currenttaskid; e.g. field task 10
        // and column 10 return the field, but column 11 loads task 11 from wf_task.
        if (currentTask != null && currentTask.getId() != null && currentTask.getId().equals(taskId)) {
            return currentTask;
        }
        if (taskId == null) {
            return null;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
        // The loaded task is wrapped anew on every call and not kept in currentTask.
        return task == null ? null : new TaskEntityImpl(task);
    }

    @Override
    public Long getCurrentActInstId() {
        return getLong("currentactinstid");
    }

    @Override
    public String getActivityId() {
        return getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * A child execution sees its parent's variables; the process instance is the top scope.
     */
    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // At the root getParent returns null, so there is no parent scope to defer to.
        return (VariableScopeImpl) getParent();
    }

    @Override
    protected QFilter getScopeFilter() {
        // Rows with a task id are left out, so task-local variables never appear in the
        // execution's scope.
        return new QFilter("executionid", "=", getId()).and(new QFilter("taskid", "is null", null));
    }

    @Override
    protected void initializeVariableRow(DynamicObject variable) {
        // Tags each new variable row with this execution and its process instance so
        // getScopeFilter finds it again.
        variable.set("executionid", getId());
        variable.set("processinstanceid", getProcessInstanceId());
    }

    @Override
    public Object getTransientVariable(String variableName) {
        return transientVariables.get(variableName);
    }

    @Override
    public Long getSchemeId() {
        return getLong("schemeid");
    }

    @Override
    public String getBizTraceNo() {
        return getString("biztraceno");
    }

    /**
     * Paired with the currenttaskid column; getCurrentTask trusts it only while the ids match.
     */
    protected TaskEntity currentTask;

    @Override
    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
        // Setting null clears the stored task id as well.
        dynamicObject.set("currenttaskid", currentTask == null ? null : currentTask.getId());
    }

    @Override
    public String getCurrentActivityId() {
        // The current activity id is the same stored activityid column.
        return getActivityId();
    }
}
