package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * A job that failed for good (entity "wf_deadletterjob"): it waits for an administrator.
 */
public interface DeadLetterJobEntity extends AbstractJobEntity {

    /**
     * Kept in its own field, apart from getExceptionMessage.
     */
    String getExceptionStackMessage();

    void setExceptionStackMessage(String exceptionStackMessage);
}
