package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Reads and writes the jobs of one source database, as the scheduler and the queue hand them on.
 */
public interface JobHandleStrategy {

    /**
     * The factory sets it right after creating a strategy; LocalJobHandleStrategy runs its
     * commands through it.
     */
    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

    /**
     * The route key of the database the jobs are read from and written to.
     */
    void setSource(String source);

    /**
     * The stored job a message names, or null when it is gone.
     */
    ExecuteJob extraMessageToJob(Map jsonObject);

    /**
     * Told when the job's run is over.
     */
    void notifyJobFinished(ExecuteJob jobEntity);

    void deleteJob(ExecuteJob jobEntity);

    ExecuteJob findJob(Long id, boolean cache);

    /**
     * The jobs whose lock expired, locked again for another run.
     */
    List<? extends ExecuteJob> findExpiredJobs(String dbKey);

    void updateJobState(ExecuteJob job, boolean cache);

    void updateJobErrorMsg(Long jobId, String error);
}
