package kd.bos.workflow.bpmn.model;

/**
 * The actions a bill node waits for before it closes: the business event that closes it.
 */
public class WaitActionsModel {

    /**
     * This is null until set, unlike WaitEventModel's params, which start as an empty list.
     */
    protected WaitEventModel closeEvent;

    public WaitEventModel getCloseEvent() {
        return closeEvent;
    }

    public void setCloseEvent(WaitEventModel closeEvent) {
        this.closeEvent = closeEvent;
    }
}
