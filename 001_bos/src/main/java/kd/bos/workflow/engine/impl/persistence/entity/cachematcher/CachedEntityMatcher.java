package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Tells whether an entity is one a query with the parameter finds.
 */
public interface CachedEntityMatcher<T extends Entity, P> {

    /**
     * True keeps the entity in the result for the parameter; false drops it.
     */
    boolean isRetained(T entity, P param);
}
