package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The rule marks of tasks per user ("wf_ruletaskrelation").
 */
public interface RuleTaskRelationEntityManager extends EntityManager<RuleTaskRelationEntity> {

    /**
     * Deletes every mark that matches all three values, which may be more than one row.
     */
    void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String ruleType, String userId);
}
