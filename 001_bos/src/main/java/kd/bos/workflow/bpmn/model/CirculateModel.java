package kd.bos.workflow.bpmn.model;

/**
 * How a node lets its tasks be circulated (sent to other users to read).
 */
public class CirculateModel {

    /**
     * Defaults to false until set.
     */
    protected boolean circulateWhenMatch;

    /**
     * Whether the node's handlers may circulate its tasks.
     */
    public boolean isCirculateWhenMatch() {
        return circulateWhenMatch;
    }

    public void setCirculateWhenMatch(boolean circulateWhenMatch) {
        this.circulateWhenMatch = circulateWhenMatch;
    }
}
