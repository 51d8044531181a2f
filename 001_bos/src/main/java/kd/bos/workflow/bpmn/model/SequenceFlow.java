package kd.bos.workflow.bpmn.model;

/**
 * A connection from one node to the next.
 */
public class SequenceFlow extends FlowElement {

    protected String sourceRef;
    protected String targetRef;
    protected FlowElement sourceFlowElement;
    protected FlowElement targetFlowElement;

    /**
     * The id of the node the flow leaves.
     */
    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    /**
     * The id of the node the flow enters.
     */
    public String getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    public FlowElement getSourceFlowElement() {
        return sourceFlowElement;
    }

    public void setSourceFlowElement(FlowElement sourceFlowElement) {
        this.sourceFlowElement = sourceFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }
}
