package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What an earlier approval tells a new task of the same node: whether the task is approved at
 * once, with the earlier decision's number and message.
 */
public class AuditInfo {

    private boolean autoAudit;
    /**
     * Fixed at construction; only the auto flag and the message can change later.
     */
    private String auditNumber;
    /**
     * Left null by the constructor until setAuditMsg is called.
     */
    private ILocaleString auditMsg;

    public AuditInfo(boolean autoAudit, String auditNumber) {
        this.autoAudit = autoAudit;
        this.auditNumber = auditNumber;
    }

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public ILocaleString getAuditMsg() {
        return auditMsg;
    }

    public void setAuditMsg(ILocaleString auditMsg) {
        this.auditMsg = auditMsg;
    }
}
