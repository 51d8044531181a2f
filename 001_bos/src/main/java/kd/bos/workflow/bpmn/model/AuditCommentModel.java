/*
 * Holds a node's flag for offering ready-made approval comments and the list of AuditComment
 * entries, each pairing a decision number with a base data id.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * Whether a node offers ready-made approval comments, and which.
 */
public class AuditCommentModel {

    protected boolean auditCommentWhenMatch;
    /**
     * Starts null; the setter stores the caller's list itself.
     */
    protected List<AuditComment> auditComments;

    public boolean isAuditCommentWhenMatch() {
        return auditCommentWhenMatch;
    }

    public void setAuditCommentWhenMatch(boolean auditCommentWhenMatch) {
        this.auditCommentWhenMatch = auditCommentWhenMatch;
    }

    public List<AuditComment> getAuditComments() {
        return auditComments;
    }

    public void setAuditComments(List<AuditComment> auditComments) {
        this.auditComments = auditComments;
    }
}
