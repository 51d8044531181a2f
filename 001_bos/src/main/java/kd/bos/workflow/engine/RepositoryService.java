package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The engine's repository service: models, definitions and the entities behind them.
 */
public interface RepositoryService {

    /**
     * The entity of the entity number with the id, or null.
     */
    <T extends Entity> T findEntityById(Long id, String entityNumber, String selectFields);
}
