/*
 * Declares the queries over task participant links: all links of one task, or those of one task,
 * user and type together.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The users' parts in running tasks ("wf_participant").
 */
public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId);

    List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);
}
