/*
 * Handles event jobs that live in a routed database, reading and writing them through the
 * singleton EvtJobDAO, and through JobDAO for error messages. setSource must run before findJob,
 * updateJobState and updateJobErrorMsg, because it sets the route key they use. findExpiredJobs is
 * the retry path. An expired job whose root is not claimed and whose retries are used up is moved
 * to the dead-letter table. Any other such job gets its lock renewed and its retries decremented,
 * may be reset to PREEXECUTING, and is sent in one batch update. A finished job is deleted, not
 * kept.
 */
package kd.bos.bec.engine.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class DistributeEvtJobHandleStrategy implements JobHandleStrategy {
    protected Log logger = LogFactory.getLog(this.getClass());
    private ProcessEngineConfigurationImpl pf;
    /**
     * This key comes from the factory mapping of the job source and stays null until setSource is
     * called.
     */
    private String dbRouteKey;

    @Override
    public void setProcessEngineConfiguration(
            ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {
        // The request context is restored from the map's handler configuration before the job is
        // reloaded by its id; a null map gives null.
        if (jsonObject != null) {
            String configuration = (String) jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            // The id entry must already be a Long, or the cast fails.
            Long id = (Long) jsonObject.get("id");
            return this.findJob(id, false);
        }
        return null;
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        // Finishing a job deletes its row, so a completed distributed job cannot be found again
        // through findJob.
        if (jobEntity != null) {
            this.deleteJob(jobEntity);
        }
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.deleteJob((EvtJobEntity) jobEntity);
    }

    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        // The cache flag is ignored; every lookup goes through the DAO on the route key set by
        // setSource.
        return jobDao.findById(id, dbRouteKey);
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        List<EvtJobEntity> result = new ArrayList<>();
        EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());

        // The scan reads from the dbKey argument, not from the key set by setSource.
        List<EvtJobEntity> ret = jobDao.findExpiredJobs(dbKey);

        if (ret != null && !ret.isEmpty()) {
            // One calendar is shared by all jobs; setTime resets it before each addition, so the
            // lock times do not add up from job to job.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            List<Object[]> params = new ArrayList<>();
            for (EvtJobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }
                boolean executing = false;
                // 获取根job,然后查看是否正在执行，如果正在执行，则说明已经被其他服务器拉起来了
                if (WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())) {
                    logger.debug(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
                    continue;
                }
                //重试小于1
                try {
                    // Retries are used up. The stored exception message, if there is one, becomes
                    // the cause; otherwise e stays null and the move command gets no exception.
                    if (entity.getRetries() < 1) {
                        //入死信
                        WFEngineException e = null;
                        if (WfUtils.isNotEmpty(entity.getExceptionMessage())) {
                            e = new WFEngineException(new RuntimeException(entity.getExceptionMessage()), WFErrorCode.jobUnKnowError(), ResManager.loadKDString("未知异常", "DistributeJobHandleStrategy_1", "bos-wf-engine", new Object[0]));
                        }
                        // The cache mark keyed by the job id lets only one server move a given
                        // job. The finally block removes the mark only if this call set it.
                        String markId = String.format("wf/movetodeadjob/%s", entity.getId());
                        boolean flag = false;
                        try {

                            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                                flag = true;
                                DynamicObject queryDLJob = null;
                                try {
                                    // The existence check loads evt_deadletterjob by the root job
                                    // id. If the load fails, the failure is logged and the row is
                                    // treated as absent, so the move still runs.
                                    queryDLJob = BusinessDataServiceHelper.loadSingle(entity.getRootJobId(), "evt_deadletterjob");
                                } catch (Exception e2) {
                                    logger.warn(ExceptionUtils.getExceptionStackTraceMessage(e2));
                                }
                                if (queryDLJob == null) {
                                    // The move runs in a new transaction of its own, and the job
                                    // is deleted afterwards whether or not a dead-letter row
                                    // already existed.
                                    CommandConfig commandConfig = pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                                    pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd(entity, e));
                                }
                                deleteJob(entity);
                            }
                        } finally {
                            if (flag) {
                                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
                            }
                        }
                        // Dead-lettered jobs are neither returned nor part of the batch update.
                        continue;
                    }
                    // The new lock expiry is the engine clock's time plus
                    // asyncJobLockTimeInMinutes, for example 10:00 plus 5 minutes gives 10:05. The
                    // lock owner comes from the async executor.
                    gregorianCalendar.setTime(pf.getClock().getCurrentTime());
                    gregorianCalendar.add(Calendar.MINUTE, pf.getAsyncJobLockTimeInMinutes());

                    entity.setLockExpirationTime(gregorianCalendar.getTime());
                    entity.setLockOwnerId(pf.getAsyncExecutor().getLockOwner());

                    // 需要连续两次扫描到才回滚状态，为了尽量减少重复执行的可能,执行中和预执行都可能扫描该任务
                    executing = entity.getRetries() < 2
                            && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState());

                    // The check runs before the decrement. A job with retries 2 that is found
                    // EXECUTING keeps its state and drops to 1. If it is found EXECUTING again, it
                    // is reset to PREEXECUTING and drops to 0, and the next expired scan sends it
                    // to the dead-letter table.
                    if (executing) {
                        entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                    }

                    entity.setRetries(entity.getRetries() - 1);
                    // Each renewed job adds one parameter row: lock expiry, lock owner, retries,
                    // state, then the id.
                    params.add(new Object[]{entity.getLockExpirationTime(), entity.getLockOwnerId(),
                            entity.getRetries(), entity.getState(),
                            entity.getId()});

                    // appNumForSubApp is copied from the handler configuration onto the entity;
                    // when the configuration parses to null, the field is left unset.
                    JSONObject jsonObject = JSON.parseObject(entity.getJobHandlerConfiguration());
                    if (jsonObject != null) {
                        String appNumForSubApp = jsonObject.getString("appNumForSubApp");
                        logger.debug(String.format("findExpiredJobsAppId--[%s]", appNumForSubApp));
                        entity.setAppNumForSubApp(appNumForSubApp);
                    }
                    result.add(entity);
                } catch (Exception e) {
                    // An error on one job is logged, the job is left out of both the result and
                    // the batch, and the loop moves on to the next job.
                    logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]", entity.getId(), WfUtils.getExceptionStacktrace(e)));
                }
            }
            if (!params.isEmpty()) {
                // A single batch update on dbKey, sent only when at least one job was renewed.
                jobDao.update(dbKey, params);
            }
        }
        return result;
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.updateState(dbRouteKey, wfJob);
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        // Error messages go through JobDAO rather than EvtJobDAO, but on the same route key.
        JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        dao.updateErrorMsg(dbRouteKey, jobId, error);
    }
}
