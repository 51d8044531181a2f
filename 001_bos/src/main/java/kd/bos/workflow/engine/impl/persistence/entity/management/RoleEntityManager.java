package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The workflow roles ("wf_role").
 */
public interface RoleEntityManager extends EntityManager<RoleEntity> {
}
