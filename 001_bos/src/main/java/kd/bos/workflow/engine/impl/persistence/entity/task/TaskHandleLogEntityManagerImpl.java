/*
 * Stores and queries hand-off log rows. The base manager does the loading and deleting, using the
 * entity class named here. Each query below is built from the same property names that
 * TaskHandleLogEntityImpl writes.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity>
        implements TaskHandleLogEntityManager {

    public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
        return TaskHandleLogEntityImpl.class;
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String orderBy, String[] types) {
        EntityQueryBuilder<TaskHandleLogEntity> builder = createQueryBuilder();
        // Both filters must hold: the task id is equal and the type is in the given array. The
        // rows come back sorted by orderBy as passed, for example "createdate".
        builder.addFilter("taskid", taskId).addFilter("type", "in", types).orderBy(orderBy);
        return findByQueryBuilder(builder);
    }

    @Override
    public void deleteEntitiesByTaskHandleLogIds(List<Long> taskHandleLogIds) {
        // Deletes every row whose id is in the list, with a single filter.
        deleteByFilters(new QFilter[] { new QFilter("id", "in", taskHandleLogIds) });
    }
}
