package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The check points of an approval node: the title they are listed under.
 */
public class AuditPointModel {

    /**
     * Holds only the title of the check points; null until set.
     */
    private LocaleString auditPointTitle;

    public LocaleString getAuditPointTitle() {
        return auditPointTitle;
    }

    public void setAuditPointTitle(LocaleString auditPointTitle) {
        this.auditPointTitle = auditPointTitle;
    }

    /**
     * Defaults to false until the setter is called.
     */
    private boolean auditPointWhenMatch;

    /**
     * Whether the node's check points apply.
     */
    public boolean isAuditPointWhenMatch() {
        return auditPointWhenMatch;
    }

    public void setAuditPointWhenMatch(boolean auditPointWhenMatch) {
        this.auditPointWhenMatch = auditPointWhenMatch;
    }
}
