package kd.bos.workflow.engine.impl.persistence;

/**
 * An execution that counts its related entities.
 */
public interface CountingExecutionEntity {

    /**
     * Whether this execution keeps counts of its related entities.
     */
    boolean isCountEnabled();

    int getJobCount();

    void setJobCount(int jobCount);
}
