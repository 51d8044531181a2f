/*
 * Handles event jobs kept in the local workflow database as evt_job entities. With cache=true,
 * reads and writes run inside the engine's command executor; with cache=false, they go directly
 * through the business data and save helpers. Unlike the distributed strategy it ignores the
 * source, keeps jobs when they finish, and takes expired jobs from the entity manager.
 * setProcessEngineConfiguration must be called first, since the lookups and writes go through pf.
 */
package kd.bos.bec.engine.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class LocalEvtJobHandleStrategy implements ILocalJobHandleStrategy {
    protected Log logger = LogFactory.getLog(this.getClass());
    private ProcessEngineConfigurationImpl pf;

    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject != null) {
            String configuration = (String) jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            Long id = (Long) jsonObject.get("id");
            // Unlike the distributed strategy, the job is reloaded with cache=true, so the read
            // goes through a command.
            return this.findJob(id, true);
        }
        return null;
    }

    @Override
    public void setProcessEngineConfiguration(
            ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        // Only logs: local jobs always use the workflow route, so there is no key to derive.
        logger.debug("enter setSource");
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        // Only logs: a finished local job is not deleted here, and removal needs an explicit
        // deleteJob.
        logger.debug("enter notifyJobFinished");
    }

    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        // An open command context is reused so the read joins its transaction; without one, the
        // command executor opens one.
        if (cache) {
            CommandContext ctx = Context.getCommandContext();
            if (ctx == null) { //无事务，强制开启
                return (EvtJobEntity) pf.getCommandExecutor().execute(new GetSingleEntityCmd(id, "evt_job"));
            } else {
                return (EvtJobEntity) new GetSingleEntityCmd(id, "evt_job").execute(ctx);
            }
        } else {
            try {
                // A direct entity load. Any failure, including one for an id with no row, is
                // logged and returns null instead of throwing.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "evt_job");
                return pf.getEvtJobEntityManager().create(obj);
            } catch (Exception e) {
                logger.warn(String.format("find no job, %1$s--%2$s", id, WfUtils.getExceptionStacktrace(e)));
                return null;
            }
        }
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        return pf.getCommandExecutor().execute(new Command<List<EvtJobEntity>>() {
            @Override
            public List<EvtJobEntity> execute(CommandContext commandContext) {
                // The dbKey argument is not used; the entity manager is asked with null.
                return pf.getEvtJobEntityManager().findEvtJobsToExecute(null);
            }
        });
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        if (cache) {
            pf.getCommandExecutor().execute(new SaveEntityCmd(wfJob));
        } else {
            // The cache=false path saves in a new transaction. A failure marks it for rollback and
            // is only logged, so the caller gets no exception.
            TXHandle h = TX.beginNew();
            try {
                SaveServiceHelper.save(new DynamicObject[]{wfJob.getDynamicObject()});
            } catch (Exception e) {
                h.markRollback();
                logger.warn(WfUtils.getExceptionStacktrace(e));
            } finally {
                h.end();
            }
        }
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        try {
            // The job is reloaded uncached, given the message, and saved through the
            // new-transaction path. A job that cannot be found is skipped without notice.
            EvtJobEntity jobEntity = this.findJob(jobId, false);
            if (jobEntity != null) {
                jobEntity.setExceptionMessage(error);
                this.updateJobState(jobEntity, false);
            }
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    @Override
    public void deleteJob(ExecuteJob wfJob) {
        pf.getCommandExecutor().execute(new DeleteEntityCmd(wfJob.getId(), "evt_job"));
    }

    @Override
    public void insertJobToLocal(ExecuteJob job) {
        pf.getExecuteJobManager().saveOrUpdate(job);
    }

    @Override
    public boolean isLocalJob(final String dBRouteKey) {
        // A job counts as local only when its route key equals the workflow route key.
        return DBRoute.workflow.getRouteKey().equals(dBRouteKey);
    }

    @Override
    public boolean exsitDeadLetterJob(final Long id) {
        return pf.getEvtDeadLetterJobEntityManager().exist(id);
    }
}
