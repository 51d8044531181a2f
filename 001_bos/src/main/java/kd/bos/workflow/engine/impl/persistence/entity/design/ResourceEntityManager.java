package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The stored texts of models and schemes ("wf_resource").
 */
public interface ResourceEntityManager extends EntityManager<ResourceEntity> {

    /**
     * A new, unsaved resource.
     */
    ResourceEntity create();
}
