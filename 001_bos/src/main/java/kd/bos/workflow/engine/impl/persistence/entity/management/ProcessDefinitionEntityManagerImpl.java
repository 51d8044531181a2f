/*
 * Entity manager for process definitions. Besides naming the entity class and
 * "wf_processdefinition", it answers counting queries by passing that entity name, together with
 * the caller's field, filters and distinct flag, to EntityCounter.count.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityCounter;

public class ProcessDefinitionEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionEntity>
        implements ProcessDefinitionEntityManager {

    public ProcessDefinitionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessDefinitionEntity> getManagedEntityClass() {
        return ProcessDefinitionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processdefinition";
    }

    /**
     * Calls getEntityName() rather than the literal, so the count always targets the same entity
     * this manager reports. The count comes straight from EntityCounter.count, unchanged.
     */
    @Override
    public long countByFilter(String field, QFilter[] filters, boolean distinct) {
        return EntityCounter.count(getEntityName(), field, filters, distinct);
    }
}
