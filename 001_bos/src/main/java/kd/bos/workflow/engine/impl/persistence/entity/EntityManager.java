/*
 * Defines the operations that AbstractEntityManager implements for each kind of entity: lookup by
 * id, insert and update, delete by entity, id or filters, existence checks, and queries through
 * QFilter arrays or an EntityQueryBuilder.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * Reads and writes one kind of entity.
 */
public interface EntityManager<T extends Entity> {

    T findById(Long id);

    T findById(Long id, String selectFields);

    void insert(T entity);

    void insert(T entity, boolean fireCreateEvent);

    void update(T entity);

    void delete(T entity);

    void delete(Long id);

    void deleteByFilters(QFilter[] filters);

    boolean exist(QFilter[] filters);

    List<T> findByQueryFilters(QFilter[] filters);

    EntityQueryBuilder<T> createQueryBuilder();

    List<T> findByQueryBuilder(EntityQueryBuilder<T> builder);
}
