package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

/**
 * A path of execution through a process instance (entity "wf_execution").
 */
public class ExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity {

    protected FlowElement currentFlowElement;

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
        Long superExecutionId = getLong("superexecutionid");
        return superExecutionId == null ? null
                : Context.getCommandContext().getExecutionEntityManager().findById(superExecutionId);
    }

    @Override
    public FlowElement getCurrentFlowElement() {
        return currentFlowElement;
    }

    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
        dynamicObject.set("activityid", currentFlowElement == null ? null : currentFlowElement.getId());
    }

    @Override
    public List<JobEntity> getJobs() {
        return Context.getCommandContext().getJobEntityManager().findJobsByExecutionId(getId());
    }

    @Override
    public Long getCurrentTaskId() {
        return getLong("currenttaskid");
    }

    @Override
    public AgentTask getCurrentTask() {
        Long taskId = getCurrentTaskId();
        if (taskId == null) {
            return null;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
        return task == null ? null : new TaskEntityImpl(task);
    }

    @Override
    public String getEventName() {
        return getString("eventname");
    }

    @Override
    public String getActivityId() {
        return getString("activityid");
    }

    @Override
    public ExecutionEntity getParent() {
        Long parentId = getLong("parentid");
        return parentId == null ? null : Context.getCommandContext().getExecutionEntityManager().findById(parentId);
    }

    @Override
    public boolean isBillExecution() {
        return dynamicObject.getBoolean("isbillexecution");
    }

    /**
     * The process instance is its own root; any other execution loads its root.
     */
    @Override
    public ExecutionEntity getProcessInstance() {
        Long processInstanceId = getProcessInstanceId();
        if (processInstanceId == null || processInstanceId.equals(getId())) {
            return this;
        }
        return Context.getCommandContext().getExecutionEntityManager().findById(processInstanceId);
    }

    @Override
    public Object getTransientVariable(String variableName) {
        return transientVariables.get(variableName);
    }

    /**
     * A transient variable first, else the variable stored with the execution.
     */
    @Override
    public Object getVariable(String variableName) {
        if (transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        DynamicObject variable = findVariable(variableName);
        return variable == null ? null : variable.get("value");
    }

    /**
     * Stores the variable as a "wf_variableinstance" row of the execution.
     */
    @Override
    public void setVariable(String variableName, Object value) {
        DynamicObject variable = findVariable(variableName);
        if (variable == null) {
            variable = BusinessDataServiceHelper.newDynamicObject("wf_variableinstance");
            variable.set("name", variableName);
            variable.set("executionid", getId());
            variable.set("processinstanceid", getProcessInstanceId());
        }
        variable.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] { variable });
    }

    @Override
    public void removeVariable(String variableName) {
        DeleteServiceHelper.delete("wf_variableinstance", new QFilter[] { new QFilter("executionid", "=", getId()),
            new QFilter("name", "=", variableName) });
    }

    private DynamicObject findVariable(String variableName) {
        if (getId() == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("wf_variableinstance", "id,name,value",
                new QFilter[] { new QFilter("executionid", "=", getId()), new QFilter("name", "=", variableName) });
    }
}
