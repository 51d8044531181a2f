package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The strategy of the jobs in this node's own database.
 */
public interface ILocalJobHandleStrategy extends JobHandleStrategy {

    /**
     * Copies a job of another database to the local one.
     */
    void insertJobToLocal(ExecuteJob job);

    /**
     * True when the route key is that of this node's workflow database.
     */
    boolean isLocalJob(String dbRouteKey);

    /**
     * Whether a local dead letter job has the id.
     */
    boolean exsitDeadLetterJob(Long id);
}
