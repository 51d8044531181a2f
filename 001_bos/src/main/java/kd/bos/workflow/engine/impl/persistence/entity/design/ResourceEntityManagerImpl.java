/*
 * Manages stored texts. It reports "wf_resource" as the entity, names ResourceEntityImpl as the
 * class and makes new unsaved resources.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ResourceEntityManagerImpl extends AbstractEntityManager<ResourceEntity> implements ResourceEntityManager {

    public ResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ResourceEntity> getManagedEntityClass() {
        return ResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_resource";
    }

    @Override
    public ResourceEntity create() {
        // The no-argument constructor gives the resource the same entity name that getEntityName
        // returns, and nothing is written to storage.
        return new ResourceEntityImpl();
    }
}
