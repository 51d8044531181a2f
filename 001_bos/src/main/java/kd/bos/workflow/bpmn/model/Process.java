package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.domain.model.NodeForkJoinModel;

/**
 * A process model: its elements by id, and where each node stands among the forks and joins.
 */
public class Process extends BaseElement {

    protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<>();
    protected Map<String, NodeForkJoinModel> forkJoinModels = new HashMap<>();

    /**
     * Adds the element; a sequence flow is linked to its source and target nodes, which must have
     * been added before it.
     */
    public void addFlowElement(FlowElement element) {
        flowElementMap.put(element.getId(), element);
        if (element instanceof SequenceFlow) {
            SequenceFlow flow = (SequenceFlow) element;
            FlowElement source = flowElementMap.get(flow.getSourceRef());
            if (source instanceof FlowNode) {
                ((FlowNode) source).getOutgoingFlows().add(flow);
            }
            flow.targetFlowElement = flowElementMap.get(flow.getTargetRef());
        }
    }

    public FlowElement getFlowElement(String id) {
        return flowElementMap.get(id);
    }

    /**
     * The fork and join position of every node inside a fork, by node id.
     */
    public Map<String, NodeForkJoinModel> getForkJoinModels() {
        return forkJoinModels;
    }

    /**
     * The id of the boundary event attached to the node, or null.
     */
    public String getBoundaryEventId(String nodeId) {
        for (FlowElement element : flowElementMap.values()) {
            if (element instanceof BoundaryEvent && nodeId != null
                    && nodeId.equals(((BoundaryEvent) element).getAttachedToRefId())) {
                return element.getId();
            }
        }
        return null;
    }
}
