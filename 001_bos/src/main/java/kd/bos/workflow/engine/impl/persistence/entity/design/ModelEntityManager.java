package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The process models ("wf_model").
 */
public interface ModelEntityManager extends EntityManager<ModelEntity> {

    /**
     * A new, unsaved model.
     */
    ModelEntity create();

    /**
     * How many models meet the filters and have the field set; with distinct, how many different
     * values of the field they have.
     */
    long countByFilter(String field, QFilter[] filters, boolean distinct);
}
