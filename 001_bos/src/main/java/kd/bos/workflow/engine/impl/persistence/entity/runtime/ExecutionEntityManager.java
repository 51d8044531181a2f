package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The executions ("wf_execution").
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    /**
     * How many executions run the process definition.
     */
    long countExecutionsByProcDefId(Long procDefId);
}
