/*
 * Binds the variable history manager to "wf_hivariable" and HistoricVariableInstanceEntityImpl;
 * its lookups are the ones AbstractEntityManager provides.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricVariableInstanceEntityManagerImpl extends AbstractEntityManager<HistoricVariableInstanceEntity>
        implements HistoricVariableInstanceEntityManager {

    public HistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
        return HistoricVariableInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // The same name that HistoricVariableInstanceEntityImpl's no-argument constructor uses for
        // new rows.
        return "wf_hivariable";
    }
}
