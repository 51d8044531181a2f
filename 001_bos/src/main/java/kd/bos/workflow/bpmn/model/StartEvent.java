package kd.bos.workflow.bpmn.model;

/**
 * The node a process starts at; an interrupting start event ends what runs in its scope.
 */
public class StartEvent extends FlowNode {

    /**
     * This defaults to true, unlike the boolean flags of the other model classes, which default to
     * false.
     */
    private boolean interrupting = true;

    public boolean isInterrupting() {
        return interrupting;
    }

    public void setInterrupting(boolean interrupting) {
        this.interrupting = interrupting;
    }
}
