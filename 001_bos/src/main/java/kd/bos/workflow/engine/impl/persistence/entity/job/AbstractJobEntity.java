/*
 * Declares the accessors that every job table shares. They cover what the job runs (type, handler
 * and its configuration) and what it belongs to (business key, entity, process instance,
 * definition, execution). They also cover how it is run (retries, state, due date, lock) and how
 * it went (end time, duration, success, exception message). Most fields come as a getter and
 * setter pair, but createdate has only a getter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored job of any table: runnable, timer (waiting for its due date) or dead letter.
 */
public interface AbstractJobEntity extends Entity {



    String getJobType();

    String getJobHandlerType();

    String getJobHandlerConfiguration();

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    String getBusinessKey();

    String getEntityNumber();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getExecutionId();

    /**
     * AbstractJobEntityImpl starts new jobs at 3 retries, while loaded jobs keep their stored
     * count.
     */
    int getRetries();

    void setRetries(int retries);

    /**
     * The state is a plain string; new jobs hold the number of JobStateEnum.CREATED.
     */
    String getState();

    void setState(String state);

    String getExceptionMessage();

    void setExceptionMessage(String exceptionMessage);

    String getSource();

    String getRootTraceNo();

    void setRootTraceNo(String rootTraceNo);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    /**
     * There is no setter, because AbstractJobEntityImpl stamps this date when a new job is built.
     */
    Date getCreateDate();

    Date getDuedate();

    void setDuedate(Date duedate);

    Date getEndTime();

    void setEndTime(Date endTime);

    Long getDuration();

    void setDuration(Long duration);

    boolean isSuccess();

    void setSuccess(boolean success);

    Date getLockExpirationTime();

    void setLockExpirationTime(Date lockExpirationTime);

    String getLockOwnerId();

    void setLockOwnerId(String lockOwnerId);

    void setJobType(String jobType);

    void setJobHandlerType(String jobHandlerType);

    void setBusinessKey(String businessKey);

    void setEntityNumber(String entityNumber);

    void setProcessInstanceId(Long processInstanceId);

    void setExecutionId(Long executionId);

    void setSource(String source);

    String getOperation();

    void setOperation(String operation);

    String getElementId();

    void setElementId(String elementId);

    String getRepeat();

    void setRepeat(String repeat);

    Long getSrcJobId();

    void setSrcJobId(Long srcJobId);

    String getExecutor();

    void setExecutor(String executor);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);
}
