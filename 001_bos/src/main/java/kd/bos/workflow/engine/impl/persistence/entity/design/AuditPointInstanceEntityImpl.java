/*
 * Reads and writes a task check point's fields on the DynamicObject it wraps, each accessor naming
 * one field such as "checkresult" or "failedreason". The class declares no fields of its own, so a
 * value set here is what the next get on the same object returns.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class AuditPointInstanceEntityImpl extends AbstractEntity implements AuditPointInstanceEntity {

    public AuditPointInstanceEntityImpl() {
        super();
    }

    /**
     * Wraps a row that is already loaded, so the getters return what was stored.
     */
    public AuditPointInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getType() {
        return getString("type");
    }

    /**
     * The result is kept as text, and getCheckResult returns the same string.
     */
    @Override
    public void setCheckResult(String checkResult) {
        dynamicObject.set("checkresult", checkResult);
    }

    @Override
    public void setFailedReason(ILocaleString failedReason) {
        dynamicObject.set("failedreason", failedReason);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
    }

    /**
     * Assignee id and name are write-only here, since no getter reads them back.
     */
    @Override
    public void setAssigneeName(ILocaleString assigneeName) {
        dynamicObject.set("assigneename", assigneeName);
    }

    @Override
    public String getBusinessRule() {
        return getString("businessrule");
    }

    @Override
    public String getCheckResult() {
        return getString("checkresult");
    }

    /**
     * Read as a primitive boolean through getBoolean.
     */
    @Override
    public boolean isImmediately() {
        return dynamicObject.getBoolean("immediately");
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    /**
     * Reads the template field, which is kept apart from "description", the field setDescription
     * writes.
     */
    @Override
    public ILocaleString getDescriptionExpression() {
        return dynamicObject.getLocaleString("descriptionexpression");
    }

    @Override
    public ILocaleString getFailedReason() {
        return dynamicObject.getLocaleString("failedreason");
    }

    @Override
    public ILocaleString getFailedReasonExpression() {
        return dynamicObject.getLocaleString("failedreasonexpression");
    }
}
