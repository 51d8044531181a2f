/*
 * Backs an activity's history record with a DynamicObject of "wf_hiactinst", each accessor reading
 * or writing one named field. Most methods only read; the end time, how the activity was left and
 * the skip reason are the only fields this class can change. Ids come from getLong, step and level
 * come from getInt as primitives, and the end time comes from getDate.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricActivityInstanceEntityImpl extends AbstractEntity implements HistoricActivityInstanceEntity {

    public HistoricActivityInstanceEntityImpl() {
        super("wf_hiactinst");
    }

    public HistoricActivityInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getActivityId() {
        return getString("activityid");
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public String getActivityType() {
        return getString("activitytype");
    }

    @Override
    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public Long getExecutionId() {
        return getLong("executionid");
    }

    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }

    @Override
    public Long getCalledProcessInstanceId() {
        return getLong("calledprocessinstanceid");
    }

    @Override
    public Long getAssigneeId() {
        return getLong("assigneeid");
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    /**
     * Only this field changes; the duration fields are not recomputed from the new end time.
     */
    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    /**
     * The millisecond duration is read straight from the "duration" field, with no conversion
     * here.
     */
    @Override
    public Long getDurationInMillis() {
        return getLong("duration");
    }

    /**
     * Reads "realduration", a field apart from "duration"; neither is derived from the other here.
     */
    @Override
    public Long getRealDurationInMillis() {
        return getLong("realduration");
    }

    @Override
    public String getDeleteReason() {
        return getString("deletereason");
    }

    @Override
    public Long getSourceElementId() {
        return getLong("sourceelementid");
    }

    @Override
    public Long getTargetElementId() {
        return getLong("targetelementid");
    }

    @Override
    public Long getParentTaskId() {
        return getLong("parenttaskid");
    }

    /**
     * The assignee's name per language, a field apart from the id that getAssigneeId reads.
     */
    @Override
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public String getExecutionType() {
        return getString("executiontype");
    }

    /**
     * Stored as given; the value is not checked against any fixed list.
     */
    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executiontype", executionType);
    }

    @Override
    public ILocaleString getSkipReason() {
        return dynamicObject.getLocaleString("skipreason");
    }

    @Override
    public void setSkipReason(ILocaleString skipReason) {
        dynamicObject.set("skipreason", skipReason);
    }

    @Override
    public int getStep() {
        return dynamicObject.getInt("step");
    }

    @Override
    public String getCycle() {
        return getString("cycle");
    }

    @Override
    public int getLevel() {
        return dynamicObject.getInt("level");
    }

    @Override
    public String getJoinFlag() {
        return getString("joinflag");
    }

    @Override
    public String getForkPath() {
        return getString("forkpath");
    }

    /**
     * Declared by HistoricActivityInstanceEntity, like getBusinessKey, so the bill's number and
     * key are read through the entity type.
     */
    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }
}
