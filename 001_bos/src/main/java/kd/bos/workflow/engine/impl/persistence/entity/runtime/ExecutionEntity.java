package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * A path of execution through a process instance (entity "wf_execution"); the process instance is
 * its root execution.
 */
public interface ExecutionEntity extends Entity, DelegateExecution {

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
}
