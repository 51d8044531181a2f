package kd.bos.workflow.bpmn.model;

/**
 * A node that only tells people of the bill and moves on.
 */
public class NotifyTask extends Task {
}
