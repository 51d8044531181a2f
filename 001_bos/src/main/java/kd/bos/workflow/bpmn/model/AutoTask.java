package kd.bos.workflow.bpmn.model;

/**
 * A node the engine handles by itself, without people.
 */
public class AutoTask extends Task {
}
