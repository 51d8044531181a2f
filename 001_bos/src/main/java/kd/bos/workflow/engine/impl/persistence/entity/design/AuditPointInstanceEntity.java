package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A check point of a task's approval (entity "wf_auditpointinstance"): checked by hand or
 * automatically ("automaticchecks"), with its result and the reason it failed.
 */
public interface AuditPointInstanceEntity extends Entity {

    /**
     * The check point's kind, read as text from the field "type".
     */
    String getType();

    /**
     * A number of AuditPointCheckResult.
     */
    void setCheckResult(String checkResult);

    void setFailedReason(ILocaleString failedReason);

    void setAssigneeId(Long assigneeId);

    void setAssigneeName(ILocaleString assigneeName);

    /**
     * The rule an automatic check point evaluates: a condition on the bill.
     */
    String getBusinessRule();

    /**
     * The same field "checkresult" that setCheckResult writes.
     */
    String getCheckResult();

    /**
     * Whether an automatic check point is evaluated again each time the task is opened.
     */
    boolean isImmediately();

    /**
     * The description as shown, apart from getDescriptionExpression, which keeps the expressions.
     */
    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    /**
     * The description with expressions on the bill, per language.
     */
    ILocaleString getDescriptionExpression();

    /**
     * The same field "failedreason" that setFailedReason writes; the expression form is a separate
     * field.
     */
    ILocaleString getFailedReason();

    /**
     * The reason a failed check point gives, with expressions on the bill, per language.
     */
    ILocaleString getFailedReasonExpression();
}
