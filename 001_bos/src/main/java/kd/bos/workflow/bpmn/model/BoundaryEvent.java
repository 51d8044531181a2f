package kd.bos.workflow.bpmn.model;

/**
 * An event attached to a node (a timer, an error, ...), by the node's id.
 */
public class BoundaryEvent extends FlowNode {

    /**
     * Only the constructor sets it here; there is no setter.
     */
    protected String attachedToRefId;

    public BoundaryEvent(String attachedToRefId) {
        this.attachedToRefId = attachedToRefId;
    }

    public String getAttachedToRefId() {
        return attachedToRefId;
    }
}
