package kd.bos.workflow.bpmn.model;

/**
 * An edge of the process graph, from the source node to the target node (by their ids). The
 * process links it to its nodes when it is added there.
 */
public class SequenceFlow extends FlowElement {

    protected String sourceRef;
    protected String targetRef;
    protected FlowElement targetFlowElement;

    public SequenceFlow(String sourceRef, String targetRef) {
        this.sourceRef = sourceRef;
        this.targetRef = targetRef;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }
}
