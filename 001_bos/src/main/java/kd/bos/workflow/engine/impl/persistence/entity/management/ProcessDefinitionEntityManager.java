package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The process definitions ("wf_processdefinition").
 */
public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {

    /**
     * How many definitions meet the filters and have the field set; with distinct, how many
     * different values of the field they have.
     */
    long countByFilter(String field, QFilter[] filters, boolean distinct);
}
