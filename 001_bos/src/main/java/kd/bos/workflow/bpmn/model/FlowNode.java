package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the process graph, with the sequence flows that leave it.
 */
public abstract class FlowNode extends FlowElement {

    protected List<SequenceFlow> outgoingFlows = new ArrayList<>();

    public List<SequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }
}
