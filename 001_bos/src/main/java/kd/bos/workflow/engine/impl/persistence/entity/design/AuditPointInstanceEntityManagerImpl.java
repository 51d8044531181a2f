package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Manages check point entities. It names AuditPointInstanceEntityImpl as their class and filters
 * on "taskid" to find the check points of one task.
 */
public class AuditPointInstanceEntityManagerImpl extends AbstractEntityManager<AuditPointInstanceEntity>
        implements AuditPointInstanceEntityManager {

    public AuditPointInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends AuditPointInstanceEntity> getManagedEntityClass() {
        return AuditPointInstanceEntityImpl.class;
    }

    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId) {
        // A single equality filter on "taskid". The result is whatever list the inherited
        // findByQueryFilters yields for it.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId) });
    }
}
