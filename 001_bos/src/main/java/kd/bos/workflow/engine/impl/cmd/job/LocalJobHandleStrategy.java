/*
 * Implements the job strategy for workflow jobs kept in the local "wf_job" entity, running each
 * read or write through the engine's command executor. setProcessEngineConfiguration must be
 * called before any other method, because every operation uses pf; the factory does this.
 * setSource and notifyJobFinished do nothing. A route key counts as local only when it equals the
 * workflow route key.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The strategy of the workflow jobs in the local database ("wf_job"); a local job is finished
 * where it is, so nothing is told when it ends.
 */
public class LocalJobHandleStrategy implements ILocalJobHandleStrategy {

    private static final String WF_JOB = "wf_job";

    private ProcessEngineConfigurationImpl pf;

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        // every local job is in the one local database
    }

    @Override
    public JobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // When the message carries a handler configuration, the request context is restored from
        // it before the job is loaded, so the load runs under that context.
        String configuration = (String) jsonObject.get("jobHandlerConfiguration");
        if (WfUtils.isNotEmpty(configuration)) {
            WfUtils.restoreRequestContext(configuration);
        }
        // The id must be a Long in the map; loading with cache true goes through the entity
        // manager.
        return findJob((Long) jsonObject.get("id"), true);
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        // the local job stays as the record of its run
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        // The delete runs as its own command through the executor.
        pf.getCommandExecutor().execute(new DeleteEntityCmd(jobEntity.getId(), WF_JOB));
    }

    @Override
    public JobEntity findJob(Long id, boolean cache) {
        if (cache) {
            CommandContext ctx = Context.getCommandContext();
            // Inside a running command, the lookup joins the current context; outside one, it runs
            // as a separate command.
            return ctx == null ? pf.getCommandExecutor().execute(new GetSingleEntityCmd(id, WF_JOB))
                    : (JobEntity) new GetSingleEntityCmd(id, WF_JOB).execute(ctx);
        }
        // Without cache, the row is read straight from the business data service; a null id or a
        // missing row gives null, and the second loadSingle call supplies the row wrapped in
        // JobEntityImpl.
        return id == null || BusinessDataServiceHelper.loadSingle(id, WF_JOB) == null ? null
                : new JobEntityImpl(BusinessDataServiceHelper.loadSingle(id, WF_JOB));
    }

    @Override
    public List<JobEntity> findExpiredJobs(String dbKey) {
        // Returns the jobs the job entity manager picks as ready to execute, called with a null
        // argument; dbKey is not used.
        return pf.getCommandExecutor().execute(
                (kd.bos.workflow.engine.impl.interceptor.Command<List<JobEntity>>) ctx -> ctx.getJobEntityManager()
                        .findJobsToExecute(null));
    }

    @Override
    public void updateJobState(ExecuteJob job, boolean cache) {
        // The cache flag is ignored; the whole job is saved through SaveEntityCmd, so job must be
        // an Entity.
        pf.getCommandExecutor().execute(new SaveEntityCmd<>(job));
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        // Reads without cache; an unknown id changes nothing.
        JobEntity job = findJob(jobId, false);
        if (job != null) {
            job.setExceptionMessage(error);
            updateJobState(job, false);
        }
    }

    @Override
    public void insertJobToLocal(ExecuteJob job) {
        pf.getExecuteJobManager().saveOrUpdate(job);
    }

    @Override
    public boolean isLocalJob(String dbRouteKey) {
        return DBRoute.workflow.getRouteKey().equals(dbRouteKey);
    }

    @Override
    public boolean exsitDeadLetterJob(Long id) {
        // True when a dead letter job row with this id exists.
        return pf.getDeadLetterJobEntityManager().exist(new QFilter[] { new QFilter("id", "=", id) });
    }
}
