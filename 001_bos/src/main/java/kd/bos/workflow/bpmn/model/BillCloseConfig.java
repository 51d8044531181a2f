package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * When a bill node closes: the condition it closes under and the actions it waits for.
 */
public class BillCloseConfig {

    protected ConditionalRuleEntity billCloseCondition;
    /**
     * Null until set; holds the actions the node waits for before it closes.
     */
    protected WaitActionsModel waitActions;

    /**
     * The condition under which the node closes; none leaves it to the bill relation.
     */
    public ConditionalRuleEntity getBillCloseCondition() {
        return billCloseCondition;
    }

    public void setBillCloseCondition(ConditionalRuleEntity billCloseCondition) {
        this.billCloseCondition = billCloseCondition;
    }

    public WaitActionsModel getWaitActions() {
        return waitActions;
    }

    public void setWaitActions(WaitActionsModel waitActions) {
        this.waitActions = waitActions;
    }
}
