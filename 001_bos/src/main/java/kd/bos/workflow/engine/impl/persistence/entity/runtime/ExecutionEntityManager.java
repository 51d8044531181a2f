package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The executions ("wf_execution").
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    /**
     * The executions of the process instance other than its root.
     */
    List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    /**
     * How many executions run the process definition.
     */
    long countExecutionsByProcDefId(Long procDefId);
}
