package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    @Override
    public <T extends Entity> T findEntityById(Long id, String entityNumber, String selectFields) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }
}
