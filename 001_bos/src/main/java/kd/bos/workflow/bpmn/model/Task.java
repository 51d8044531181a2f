package kd.bos.workflow.bpmn.model;

/**
 * A node where work is done.
 */
public abstract class Task extends FlowNode {
}
