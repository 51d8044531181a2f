/*
 * Collects the settings of one query through chained setters that each return the builder, as in
 * addFilter(...).orderBy(...).setLimit(...); the getters read them back for the code that runs the
 * query.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A query of a manager's entities: filters, order, limit and the fields to read.
 */
public class EntityQueryBuilder<T extends Entity> {

    private final List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    /**
     * Starts at -1, the value left when setLimit is never called.
     */
    private int limit = -1;
    private String selectFields;

    /**
     * Shorthand for an equality filter: addFilter("status", x) is the same as addFilter("status",
     * "=", x).
     */
    public EntityQueryBuilder<T> addFilter(String property, Object value) {
        return addFilter(property, "=", value);
    }

    /**
     * Filters accumulate in call order; adding the same property twice keeps both filters.
     */
    public EntityQueryBuilder<T> addFilter(String property, String compareType, Object value) {
        filters.add(new QFilter(property, compareType, value));
        return this;
    }

    public EntityQueryBuilder<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public EntityQueryBuilder<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public EntityQueryBuilder<T> setSelectFields(String selectFields) {
        this.selectFields = selectFields;
        return this;
    }

    /**
     * Returns a new array on each call, so changing it does not touch the builder's own list.
     */
    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public String getSelectFields() {
        return selectFields;
    }
}
