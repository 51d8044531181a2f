/*
 * Deletes the rows of the named entity whose id equals the given id, wrapped as a command so it
 * can run through the engine's executor.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Deletes one entity by id and entity number.
 */
public class DeleteEntityCmd implements Command<Void> {

    protected Long id;
    protected String entityNumber;

    public DeleteEntityCmd(Long id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The filter compares the id only; an id with no row matches nothing.
        DeleteServiceHelper.delete(entityNumber, new QFilter[] { new QFilter("id", "=", id) });
        return null;
    }
}
