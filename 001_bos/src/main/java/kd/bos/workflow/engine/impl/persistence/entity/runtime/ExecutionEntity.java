package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * A path of execution through a process instance (entity "wf_execution"); the process instance is
 * its root execution.
 */
public interface ExecutionEntity extends Entity, DelegateExecution, AgentExecution {

    String getProcessType();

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
     * The id of the element the execution is at.
     */
    String getActivityId();

    ExecutionEntity getParent();

    /**
     * Whether the execution carries one bill of a business flow.
     */
    boolean isBillExecution();

    /**
     * The root execution of the process instance.
     */
    ExecutionEntity getProcessInstance();

    Object getTransientVariable(String variableName);
}
