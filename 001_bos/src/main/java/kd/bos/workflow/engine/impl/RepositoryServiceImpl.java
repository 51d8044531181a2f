package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    @Override
    public <T extends Entity> T findEntityById(Long id, String entityNumber, String selectFields) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters) {
        return (List<T>) processEngineConfiguration.getEntityManager(entityNumber).findByQueryFilters(filters);
    }
}
