package kd.bos.workflow.bpmn.model;

/**
 * A node of a business flow that stands for one bill.
 */
public class BillTask extends Task {
}
