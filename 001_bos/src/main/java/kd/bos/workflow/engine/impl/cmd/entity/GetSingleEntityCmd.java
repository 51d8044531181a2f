/*
 * Loads one entity by id through the entity manager that the engine configuration holds for the
 * entity number.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Loads one entity by id and entity number, through the manager of that entity.
 */
public class GetSingleEntityCmd<T extends Entity> implements Command<T> {

    protected Long id;
    protected String entityNumber;

    public GetSingleEntityCmd(Long id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T execute(CommandContext commandContext) {
        // The cast is unchecked: a caller that asks for the wrong T gets a ClassCastException only
        // where the result is used as that type.
        return (T) commandContext.getProcessEngineConfiguration().getEntityManager(entityNumber).findById(id);
    }
}
