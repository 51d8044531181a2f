package kd.bos.workflow.bpmn.model;

/**
 * A node of a business flow that produces a bill; it closes as its close settings tell.
 */
public class BillTask extends UserTask {

    /**
     * Null until set; the close condition and wait actions are read from it.
     */
    protected BillCloseConfig billCloseConfig;

    public BillCloseConfig getBillCloseConfig() {
        return billCloseConfig;
    }

    public void setBillCloseConfig(BillCloseConfig billCloseConfig) {
        this.billCloseConfig = billCloseConfig;
    }
}
