package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The executions ("wf_execution").
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    /**
     * Every execution of the process instance, the process instance itself included, in the
     * order they were created.
     */
    List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    /**
     * Only the direct children of the execution.
     */
    List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId);

    /**
     * The executions of the sub-processes started from the execution.
     */
    List<ExecutionEntity> findChildExecutionsBySuperExecId(Long superExecutionId);

    /**
     * The sub-process instance started from the execution, or null.
     */
    ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId);

    /**
     * How many executions run the process definition.
     */
    long countExecutionsByProcDefId(Long procDefId);
}
