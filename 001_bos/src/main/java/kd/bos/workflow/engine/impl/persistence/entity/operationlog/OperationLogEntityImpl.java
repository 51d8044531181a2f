/*
 * Typed access to the fields of one operation log row in the wrapped dynamicObject. Task, process
 * instance, activity id, type and assignee can be read back. Activity name, creation date, owner,
 * opinion, note and terminal way are only written. Every setter stores its argument directly under
 * a fixed property name and does no checks.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Wraps a new or a given DynamicObject through the AbstractEntity constructors; this class adds no
 * state of its own.
 */
public class OperationLogEntityImpl extends AbstractEntity implements OperationLogEntity {

    public OperationLogEntityImpl() {
        super();
    }

    public OperationLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    public Long getProcInstId() {
        return getLong("procinstid");
    }

    @Override
    public void setProcInstId(Long procInstId) {
        dynamicObject.set("procinstid", procInstId);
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
    public void setActivityName(ILocaleString activityName) {
        // Only written. No getter reads "activityname" back.
        dynamicObject.set("activityname", activityName);
    }

    @Override
    public String getType() {
        return getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setCreateDate(Date createDate) {
        // The date comes from the caller; nothing here fills it in automatically.
        dynamicObject.set("createdate", createDate);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // The owner is kept twice: as a Long id here and as a locale-string name through setOwner.
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    public void setOwner(ILocaleString owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    public String getAssigneeId() {
        // The assignee is a String, while task, process instance and owner ids are Long values.
        return getString("assigneeid");
    }

    @Override
    public void setNOpinion(ILocaleString opinion) {
        // The argument is stored under "nopinion".
        dynamicObject.set("nopinion", opinion);
    }

    @Override
    public void setNote(ILocaleString note) {
        dynamicObject.set("note", note);
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        // The value is stored as passed; nothing checks it against the allowed clients.
        dynamicObject.set("terminalway", terminalWay);
    }

    @Override
    public void setAssigneeId(String assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
    }
}
