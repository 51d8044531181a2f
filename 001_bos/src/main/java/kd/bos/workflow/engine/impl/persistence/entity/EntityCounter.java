package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Counts the entities of an entity number that meet filters.
 */
public class EntityCounter {

    private EntityCounter() {
    }

    /**
     * How many entities meet the filters and have the field set; with distinct, how many different
     * values of the field they have.
     */
    public static long count(String entityName, String field, QFilter[] filters, boolean distinct) {
        long count = 0;
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, field, filters)) {
            Object value = row.get(field);
            if (value != null && (!distinct || values.add(value))) {
                count++;
            }
        }
        return count;
    }
}
