package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The delegations ("wf_delegatesetting").
 */
public interface DelegateSettingEntityManager extends EntityManager<DelegateSettingEntity> {

    /**
     * The delegations that meet the filters, reading the fields, in the order.
     */
    List<DelegateSettingEntity> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);
}
