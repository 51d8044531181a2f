package kd.bos.workflow.bpmn.model;

/**
 * A node that starts a sub-process.
 */
public class CallActivity extends FlowNode {
}
