/*
 * Entity manager for workflow roles. It names RoleEntityImpl as the entity class and "wf_role" as
 * the entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class RoleEntityManagerImpl extends AbstractEntityManager<RoleEntity>
        implements RoleEntityManager {

    public RoleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends RoleEntity> getManagedEntityClass() {
        return RoleEntityImpl.class;
    }

    /**
     * Entity name the base manager works against for roles.
     */
    @Override
    public String getEntityName() {
        return "wf_role";
    }
}
