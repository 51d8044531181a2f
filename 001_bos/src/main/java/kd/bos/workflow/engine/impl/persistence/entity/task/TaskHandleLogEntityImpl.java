/*
 * Gives typed access to one task hand-off log row by reading and writing named properties of the
 * wrapped DynamicObject. Every change lands in that row. Reads go through the inherited getLong
 * and getString helpers or through the row's own typed getters. The process definition, business
 * key, bill number, assignee text and modify date can only be written here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity {

    public TaskHandleLogEntityImpl() {
        super();
    }

    /**
     * Wraps an existing row, so the getters return what it already holds.
     */
    public TaskHandleLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * isTransfered looks up rows of type "transfer" by this owner id, so on a transfer it is the
     * user who handed the task on.
     */
    @Override
    public Long getOwnerId() {
        return getLong("ownerid");
    }

    /**
     * Kept apart from the assignee text that setAssignee writes; setting one leaves the other as
     * it was.
     */
    @Override
    public Long getAssigneeid() {
        return getLong("assigneeid");
    }

    @Override
    public ILocaleString getOwnerFormat() {
        return dynamicObject.getLocaleString("ownerformat");
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    public void setAssigneeid(Long assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    /**
     * The value that getTaskHandleLogs matches with "in" against the types asked for, and that
     * isTransfered compares with "transfer".
     */
    @Override
    public String getType() {
        return getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    /**
     * The key getTaskHandleLogs filters on, so a row whose task id is not set is never returned by
     * it.
     */
    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    public String getActivityId() {
        return getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    /**
     * Not touched by the other setters; a caller that changes the row must set it itself.
     */
    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    public ILocaleString getOpinion() {
        return dynamicObject.getLocaleString("opinion");
    }

    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    public ILocaleString getNote() {
        return dynamicObject.getLocaleString("note");
    }

    @Override
    public void setNote(ILocaleString note) {
        dynamicObject.set("note", note);
    }

    @Override
    public void setOwnerFormat(ILocaleString ownerFormat) {
        dynamicObject.set("ownerformat", ownerFormat);
    }
}
