package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A condition set on a process (entity "wf_conditionalrule"): an expression that holds or not in
 * an execution.
 */
public interface ConditionalRuleEntity extends Entity {

    /**
     * The condition as an expression "${...}".
     */
    String getExpression();
}
