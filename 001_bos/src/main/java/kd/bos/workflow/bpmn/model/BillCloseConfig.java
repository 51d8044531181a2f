package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * When a node of a business flow may close once its bills exist.
 */
public class BillCloseConfig {

    protected ConditionalRuleEntity billCloseCondition;

    /**
     * The condition under which the node closes; none leaves it to the bill relation.
     */
    public ConditionalRuleEntity getBillCloseCondition() {
        return billCloseCondition;
    }

    public void setBillCloseCondition(ConditionalRuleEntity billCloseCondition) {
        this.billCloseCondition = billCloseCondition;
    }
}
