/*
 * Counts the rows of an entity that match the filters, by querying their ids and taking the size
 * of the result.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Counts the entities of the entity number that meet the filters.
 */
public class CountEntityCmd implements Command<Long> {

    protected String entityNumber;
    protected QFilter[] filters;

    public CountEntityCmd(String entityNumber, QFilter[] filters) {
        this.entityNumber = entityNumber;
        this.filters = filters;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Every matching id is fetched just to be counted, so the cost grows with the number of
        // matches; the int size is widened to long.
        return (long) QueryServiceHelper.query(entityNumber, "id", filters).size();
    }
}
