package kd.bos.workflow.bpmn.model;

/**
 * When a bill node closes: the actions it waits for.
 */
public class BillCloseConfig {

    protected WaitActionsModel waitActions;

    public WaitActionsModel getWaitActions() {
        return waitActions;
    }

    public void setWaitActions(WaitActionsModel waitActions) {
        this.waitActions = waitActions;
    }
}
