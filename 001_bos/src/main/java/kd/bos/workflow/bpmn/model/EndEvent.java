package kd.bos.workflow.bpmn.model;

/**
 * The node where a process ends.
 */
public class EndEvent extends FlowNode {
}
