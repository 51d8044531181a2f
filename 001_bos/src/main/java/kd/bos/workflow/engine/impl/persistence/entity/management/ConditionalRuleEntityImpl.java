/*
 * Read-only view of a condition rule. Its single getter returns the stored "expression" text
 * without checking or evaluating it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A condition set on a process (entity "wf_conditionalrule").
 */
public class ConditionalRuleEntityImpl extends AbstractEntity implements ConditionalRuleEntity {

    public ConditionalRuleEntityImpl() {
        super();
    }

    public ConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The expression comes back as stored; evaluating it is left to the caller.
     */
    @Override
    public String getExpression() {
        return getString("expression");
    }
}
