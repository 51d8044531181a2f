package kd.bos.workflow.bizflow.graph.model;

import kd.bos.workflow.bpmn.model.FlowNode;

/**
 * A card of the bill relation graph, as a node of the graph's model: a bill's card ("billCard")
 * or a stacked card ("stackedBillCard").
 */
public class BillCardNode extends FlowNode {

    private final String type;

    public BillCardNode(String type, String id) {
        this.type = type;
        // id is the field inherited from FlowNode; the type is fixed once set.
        this.id = id;
    }

    public String getType() {
        return type;
    }
}
