/*
 * Wraps one "wf_hitaskinst" row, the history of a task, and answers the TaskInfo questions from
 * its fields. Each getter reads one field of the wrapped dynamic object. The four setters record
 * how the task ended and who holds it. Two answers are not stored: isFromHistory is a constant
 * true, and isActive is derived from endtime, so setEndTime is what makes a history row inactive.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricTaskInstanceEntityImpl extends AbstractEntity implements HistoricTaskInstanceEntity {

    public HistoricTaskInstanceEntityImpl() {
        super("wf_hitaskinst");
    }

    public HistoricTaskInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    @Override
    public Long getExecutionId() {
        return getLong("executionid");
    }

    @Override
    public String getTaskDefinitionKey() {
        return getString("taskdefinitionkey");
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }

    @Override
    public String getBillNo() {
        return getString("billno");
    }

    @Override
    public ILocaleString getSubject() {
        // Localized values such as the subject, name and captions are read with getLocaleString
        // and come back as ILocaleString, not String.
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setEndTime(Date endTime) {
        // Setting an end time also changes isActive: any non-null value makes it return false, and
        // null makes it return true again.
        dynamicObject.set("endtime", endTime);
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        dynamicObject.set("deletereason", deleteReason);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        // Kept apart from assigneeid: this field holds display names, while assigneeid holds a
        // single user id.
        dynamicObject.set("presentassignee", presentAssignee);
    }

    @Override
    public String getCategory() {
        return getString("category");
    }

    @Override
    public Long getParentTaskId() {
        return getLong("parenttaskid");
    }

    @Override
    public boolean isFromHistory() {
        // Returns true for this class whatever the row holds, so callers can tell a history row
        // from a live task through the TaskInfo interface.
        return true;
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getControl() {
        // Returned as the raw string; no JSON parsing happens here.
        return getString("control");
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityname");
    }

    @Override
    public String getProcessingPage() {
        return getString("processingpage");
    }

    @Override
    public String getProcessingMobilePage() {
        return getString("processingmobilepage");
    }

    @Override
    public Long getStarterId() {
        return getLong("starterid");
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startname");
    }

    @Override
    public ILocaleString getStartNameFormat() {
        // Read from startnameformat, a separate field from the startname that getStartName reads.
        return dynamicObject.getLocaleString("startnameformat");
    }

    @Override
    public String getValidateOperation() {
        return getString("validateoperation");
    }

    @Override
    public ILocaleString getCaptionPC() {
        return dynamicObject.getLocaleString("captionpc");
    }

    @Override
    public ILocaleString getCaptionMob() {
        return dynamicObject.getLocaleString("captionmob");
    }

    @Override
    public String getSuspensionState() {
        return getString("suspensionstate");
    }

    /**
     * An ended task is no longer active.
     */
    @Override
    public boolean isActive() {
        // Tests the raw field with get rather than getDate, so only a missing value counts. For
        // example, a null endtime gives true and any stored date gives false.
        return dynamicObject.get("endtime") == null;
    }

    @Override
    public Long getAssigneeId() {
        return getLong("assigneeid");
    }
}
