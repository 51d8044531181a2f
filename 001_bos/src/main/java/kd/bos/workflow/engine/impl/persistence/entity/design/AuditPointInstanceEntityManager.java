/*
 * Looks up the check points of one task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The check points of tasks ("wf_auditpointinstance").
 */
public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {

    /**
     * Returns the check points whose "taskid" field equals the given id.
     */
    List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId);
}
