package kd.bos.workflow.component;

/**
 * The approval record control of a bill: the records of the bill's process, sent to the client.
 */
public interface IApprovalRecord {
}
