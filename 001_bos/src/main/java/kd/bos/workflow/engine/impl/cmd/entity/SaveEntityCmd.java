/*
 * Saves an engine entity by passing its underlying DynamicObject to the save service, then returns
 * the same instance.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Saves an entity, new or changed.
 */
public class SaveEntityCmd<T> implements Command<T> {

    protected T entity;

    public SaveEntityCmd(T entity) {
        this.entity = entity;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // T has no bound, but the value is cast to Entity, so any other type fails here with a
        // ClassCastException.
        SaveServiceHelper.save(new DynamicObject[] { ((Entity) entity).getDynamicObject() });
        return entity;
    }
}
