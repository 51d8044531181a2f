/*
 * Implements the shared job accessors over a wrapped dynamic object, one field per property, for
 * JobEntityImpl and DeadLetterJobEntityImpl. The two constructors that build a new job fill in the
 * starting values: 3 retries, state CREATED and the creation date set to now. The constructor that
 * takes a dynamic object sets nothing, so a loaded job keeps what was stored. Getters use the
 * superclass helpers for strings and ids and the dynamic object for dates, ints and booleans;
 * every setter writes its field directly, with no checks.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * The stored properties every job table shares.
 */
public abstract class AbstractJobEntityImpl extends AbstractEntity implements AbstractJobEntity {

    /**
     * Sets the defaults for a new job when no entity name is given; the no-argument constructors
     * of DeadLetterJobEntityImpl and JobEntityImpl come here. For example, after new
     * JobEntityImpl(), getRetries() gives 3, getState() gives JobStateEnum.CREATED.getNumber() and
     * getCreateDate() gives the time of construction.
     */
    protected AbstractJobEntityImpl() {
        super();
        setRetries(3);
        setState(JobStateEnum.CREATED.getNumber());
        dynamicObject.set("createdate", new Date());
    }

    /**
     * Sets the same defaults for a job whose entity name is passed in, as JobEntityImpl(String)
     * does.
     */
    protected AbstractJobEntityImpl(String dynObjTypeName) {
        super(dynObjTypeName);
        setRetries(3);
        setState(JobStateEnum.CREATED.getNumber());
        dynamicObject.set("createdate", new Date());
    }

    /**
     * Sets no defaults. A loaded row with retries 1 and some other state still reads 1 and that
     * state, rather than being reset to 3 and CREATED.
     */
    protected AbstractJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getJobType() {
        return getString("jobtype");
    }

    @Override
    public void setJobType(String jobType) {
        dynamicObject.set("jobtype", jobType);
    }

    @Override
    public String getJobHandlerType() {
        return getString("jobhandlertype");
    }

    @Override
    public void setJobHandlerType(String jobHandlerType) {
        dynamicObject.set("jobhandlertype", jobHandlerType);
    }

    @Override
    public String getJobHandlerConfiguration() {
        return getString("jobhandlerconfiguration");
    }

    @Override
    public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
        // JobEntityImpl.getRepeatJobModel parses this string as JSON and reads its "repeatJob"
        // entry, so a repeat setting is found only when this holds a JSON object with that entry.
        dynamicObject.set("jobhandlerconfiguration", jobHandlerConfiguration);
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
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
    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    public Long getExecutionId() {
        return getLong("executionid");
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    @Override
    public int getRetries() {
        // Returned as a primitive int, unlike the Long ids. Nothing in this class decrements it;
        // the count changes only through setRetries.
        return dynamicObject.getInt("retries");
    }

    @Override
    public void setRetries(int retries) {
        // Any int is stored as given, including zero or a negative value; the constructors use
        // this setter for the default of 3.
        dynamicObject.set("retries", retries);
    }

    @Override
    public String getState() {
        return getString("state");
    }

    @Override
    public void setState(String state) {
        // Takes the enum's number form, as the constructors pass JobStateEnum.CREATED.getNumber();
        // nothing here checks that the string matches a JobStateEnum value.
        dynamicObject.set("state", state);
    }

    @Override
    public String getExceptionMessage() {
        return getString("exceptionmessage");
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        dynamicObject.set("exceptionmessage", exceptionMessage);
    }

    @Override
    public String getSource() {
        return getString("source");
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    public String getRootTraceNo() {
        return getString("roottraceno");
    }

    @Override
    public void setRootTraceNo(String rootTraceNo) {
        dynamicObject.set("roottraceno", rootTraceNo);
    }

    @Override
    public Long getRootJobId() {
        return getLong("rootjobid");
    }

    @Override
    public void setRootJobId(Long rootJobId) {
        dynamicObject.set("rootjobid", rootJobId);
    }

    @Override
    public Date getCreateDate() {
        // Set only by the new-job constructors; with no setter, this class offers no way to change
        // the date later.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public Date getDuedate() {
        return dynamicObject.getDate("duedate");
    }

    @Override
    public void setDuedate(Date duedate) {
        dynamicObject.set("duedate", duedate);
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    public Long getDuration() {
        // Stored apart from the dates: nothing here computes it from createdate and endtime, so
        // whoever ends the job sets both.
        return getLong("duration");
    }

    @Override
    public void setDuration(Long duration) {
        dynamicObject.set("duration", duration);
    }

    @Override
    public boolean isSuccess() {
        // Read with getBoolean, so the result is a primitive; the constructors set no default for
        // it.
        return dynamicObject.getBoolean("success");
    }

    @Override
    public void setSuccess(boolean success) {
        dynamicObject.set("success", success);
    }

    @Override
    public Date getLockExpirationTime() {
        // Together with lockownerid, holds the lock data, and JobEntityManager.findJobsToExecute
        // picks jobs whose lock has expired.
        return dynamicObject.getDate("lockexpirationtime");
    }

    @Override
    public void setLockExpirationTime(Date lockExpirationTime) {
        dynamicObject.set("lockexpirationtime", lockExpirationTime);
    }

    @Override
    public String getLockOwnerId() {
        return getString("lockownerid");
    }

    @Override
    public void setLockOwnerId(String lockOwnerId) {
        dynamicObject.set("lockownerid", lockOwnerId);
    }

    @Override
    public String getOperation() {
        return getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public String getElementId() {
        return getString("elementid");
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementid", elementId);
    }

    @Override
    public String getRepeat() {
        return getString("repeat");
    }

    @Override
    public void setRepeat(String repeat) {
        dynamicObject.set("repeat", repeat);
    }

    @Override
    public Long getSrcJobId() {
        // Holds another job's id and, like rootjobid, is set only through its setter; this class
        // never fills either one.
        return getLong("srcjobid");
    }

    @Override
    public void setSrcJobId(Long srcJobId) {
        dynamicObject.set("srcjobid", srcJobId);
    }

    @Override
    public String getExecutor() {
        return getString("executor");
    }

    @Override
    public void setExecutor(String executor) {
        dynamicObject.set("executor", executor);
    }

    @Override
    public String getBizTraceNo() {
        return getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }
}
