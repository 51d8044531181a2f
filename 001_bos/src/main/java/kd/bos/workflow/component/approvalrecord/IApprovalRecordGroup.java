package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * A group of an approval record: the records of one node of a process, in the order they were made.
 */
public interface IApprovalRecordGroup {

    /**
     * This is the node's name for the whole group. Each child record also carries its own activity
     * name.
     */
    String getActivityName();

    /**
     * The rule by which the node lets the process through (of a cloud-messenger node).
     */
    String getThroughRule();

    List<IApprovalRecordItem> getChildren();
}
