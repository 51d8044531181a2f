package kd.bos.workflow.bpmn.model;

/**
 * A node of the process graph.
 */
public abstract class FlowNode extends FlowElement {
}
