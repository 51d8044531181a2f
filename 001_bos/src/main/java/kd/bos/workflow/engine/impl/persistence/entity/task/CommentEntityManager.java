package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The approval comments ("wf_hicomment").
 */
public interface CommentEntityManager extends EntityManager<CommentEntity> {

    /**
     * The comments that meet the filters, reading the fields, in the order.
     */
    List<CommentEntity> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);
}
