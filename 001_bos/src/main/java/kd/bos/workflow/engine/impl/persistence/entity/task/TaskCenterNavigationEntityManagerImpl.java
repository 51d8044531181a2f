/*
 * Loads one user's own task-centre folders for the navigation menu, using the base manager's query
 * builder with TaskCenterNavigationEntityImpl as the row class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskCenterNavigationEntityManagerImpl extends AbstractEntityManager<TaskCenterNavigationEntity>
        implements TaskCenterNavigationEntityManager {

    public TaskCenterNavigationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskCenterNavigationEntity> getManagedEntityClass() {
        return TaskCenterNavigationEntityImpl.class;
    }

    @Override
    public List<TaskCenterNavigationEntity> getNavigationByUserid(Long userId) {
        EntityQueryBuilder<TaskCenterNavigationEntity> builder = createQueryBuilder();
        // Filters on the user and orders by id, so folders come back in the order of their ids;
        // e.g. folders with ids 3, 8 and 5 come back as 3, 5, 8.
        builder.addFilter("userid", userId).orderBy("id");
        return findByQueryBuilder(builder);
    }
}
