package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A behaviour of a multi-instance node's instance that reports to the node's root.
 */
public interface IReport {

    /**
     * Called with the reporting instance's own execution and what that instance has to report.
     */
    void report(ExecutionEntity execution, ChildInstanceReport reportInfo);
}
