package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The operation logs ("wf_operationlog").
 */
public interface OperationLogEntityManager extends EntityManager<OperationLogEntity> {
}
