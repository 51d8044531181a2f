package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the process graph; a node of a kind without its own class is a plain FlowNode.
 */
public class FlowNode extends FlowElement {

    /**
     * Both lists start empty and have no setters; callers add flows to the lists returned.
     */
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

    /**
     * Boxed, so null means not set, which is distinct from false.
     */
    protected Boolean join;

    /**
     * Whether the node joins the branches that enter it.
     */
    public Boolean getJoin() {
        return join;
    }

    public void setJoin(Boolean join) {
        this.join = join;
    }

    protected String inSet;

    /**
     * When a joining node goes on: "enterwhenallarrive" waits for every branch.
     */
    public String getInSet() {
        return inSet;
    }

    public void setInSet(String inSet) {
        this.inSet = inSet;
    }
}
