/*
 * Manages process models. It names "wf_model" as the entity, makes new unsaved models, and counts
 * models by passing that name to EntityCounter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityCounter;

public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

    public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_model";
    }

    @Override
    public ModelEntity create() {
        // Nothing is stored here; the new object only names the "wf_model" entity.
        return new ModelEntityImpl();
    }

    @Override
    public long countByFilter(String field, QFilter[] filters, boolean distinct) {
        // The field, filters and distinct flag pass through unchanged, and only the entity name is
        // added.
        return EntityCounter.count(getEntityName(), field, filters, distinct);
    }
}
