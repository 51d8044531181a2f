package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The users' stays at activities ("wf_hiuseractinst").
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {
}
