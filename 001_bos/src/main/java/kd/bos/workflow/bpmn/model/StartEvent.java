package kd.bos.workflow.bpmn.model;

/**
 * The node a process starts at.
 */
public class StartEvent extends FlowNode {
}
