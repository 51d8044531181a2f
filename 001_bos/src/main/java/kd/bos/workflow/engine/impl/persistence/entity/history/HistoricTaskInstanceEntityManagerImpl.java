/*
 * Binds the task history manager to "wf_hitaskinst" and HistoricTaskInstanceEntityImpl, and adds
 * no query beyond those of AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricTaskInstanceEntityManagerImpl extends AbstractEntityManager<HistoricTaskInstanceEntity>
        implements HistoricTaskInstanceEntityManager {

    public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
        return HistoricTaskInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // The same name that HistoricTaskInstanceEntityImpl's no-argument constructor uses.
        return "wf_hitaskinst";
    }
}
