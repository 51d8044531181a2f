/*
 * Answers execution lookups with single-field queries over the managed execution entity: by
 * process instance, by parent and by super execution, plus a count by process definition.
 * findSubProcessInstanceBySuperExecutionId reuses the super-execution query and keeps only its
 * first hit.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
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
        return findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId) {
        // Only direct children match, since only parentid is compared; grandchildren are not
        // included.
        return findByQueryFilters(new QFilter[] { new QFilter("parentid", "=", parentExecutionId) });
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsBySuperExecId(Long superExecutionId) {
        return findByQueryFilters(new QFilter[] { new QFilter("superexecutionid", "=", superExecutionId) });
    }

    @Override
    public ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId) {
        List<ExecutionEntity> executions = findChildExecutionsBySuperExecId(superExecutionId);
        // With several matches the first in query order is taken; no match gives null.
        return executions.isEmpty() ? null : executions.get(0);
    }

    @Override
    public long countExecutionsByProcDefId(Long procDefId) {
        // Counts the matching ids through EntityCounter instead of loading entities as the finders
        // do.
        return EntityCounter.count(getEntityName(), "id",
                new QFilter[] { new QFilter("processdefinitionid", "=", procDefId) }, false);
    }
}
