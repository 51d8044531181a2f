package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the process graph; a node of a kind without its own class is a plain FlowNode.
 */
public class FlowNode extends FlowElement {

    protected List<SequenceFlow> incomingFlows = new ArrayList<>();
    protected List<SequenceFlow> outgoingFlows = new ArrayList<>();

    public List<SequenceFlow> getIncomingFlows() {
        return incomingFlows;
    }

    /**
     * The sequence flows leaving this node.
     */
    public List<SequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }
}
