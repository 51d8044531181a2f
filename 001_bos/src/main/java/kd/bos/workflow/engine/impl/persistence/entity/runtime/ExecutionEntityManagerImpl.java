package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityCounter;

public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity>
        implements ExecutionEntityManager {

    public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExecutionEntity> getManagedEntityClass() {
        return ExecutionEntityImpl.class;
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("id", "!=", processInstanceId) });
    }

    @Override
    public long countExecutionsByProcDefId(Long procDefId) {
        return EntityCounter.count(getEntityName(), "id",
                new QFilter[] { new QFilter("processdefinitionid", "=", procDefId) }, false);
    }
}
