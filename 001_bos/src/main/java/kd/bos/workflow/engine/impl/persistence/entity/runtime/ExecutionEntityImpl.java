package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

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
}
