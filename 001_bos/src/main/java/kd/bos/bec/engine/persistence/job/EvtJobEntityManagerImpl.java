/*
 * Picks up event-bus jobs from the "evt_job" store and prepares them to run, and also inserts jobs
 * and looks them up. findEvtJobsToExecute loads jobs whose lock expired within a configurable
 * window. It sends jobs with no retries left to the dead-letter queue under a per-job distributed
 * lock, and for the rest it decrements retries and rolls their state back. It then writes lock
 * owner, retries and state for all of them in one batch update. Finally it caches the first and
 * last acquired ids under the workflow route's sharing id. The lookup methods query the runtime
 * table and fall back to, or append results from, the history-job manager of the current command
 * context.
 */
package kd.bos.bec.engine.persistence.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class EvtJobEntityManagerImpl extends AbstractEntityManager<EvtJobEntity> implements EvtJobEntityManager {

    

	public EvtJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "evt_job";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends EvtJobEntity> getManagedEntityClass() {
		return (Class<? extends EvtJobEntity>) EvtJobEntityImpl.class;
	}

	/**
	 * Comma-separated property list handed to BusinessDataServiceHelper.load in
	 * findEvtJobsToExecute, so only these properties are filled on the entities built from the
	 * loaded rows.
	 */
	@Override
	public String getSelectFields() {
		return "id,jobType,lockExpirationTime,exclusive,lockOwnerId" + ","
        		+ "executionid," + "processinstanceid" + ","
        		+ "processdefinitionid,retries" + "," + "entityNumber" + ","
        		+ "businessKey" + "," + "operation,exceptionmessage" + ","
        		+ "duedate,repeat,jobhandlertype,jobhandlerconfiguration" + ","
        		+ "createdate,modifydate,elementid" + "," + "srcjobid,rootTraceNo" + ","
        		+ "executor,success,endTime" + "," + "duration,state" + ","
        		+ "source,rootJobId,srcTraceId,bizKey,rootEventInstId";
	}



    @Override
    public List<EvtJobEntity> findEvtJobsToExecute(Page page) {
    	// When a sharing id exists and checkIfContinue answers false, the method returns at once,
    	// so neither the database, the batch update nor the cached acquire ids are touched.
    	String sharingId = EvtCacheHelper.getSharingIdOfDbRouteKey(DBRoute.workflow.getRouteKey());
		if (sharingId != null) {
			// 查找上一次执行的事件id，若前后没有区别，不再执行该线程
			if (!EvtEngineUtils.checkIfContinue(sharingId)) {
				return Collections.emptyList();
			}
		}
        List<EvtJobEntity> result = new ArrayList<>();
        Date now = this.getClock().getCurrentTime();
        Object val = WfConfigurationUtil.getConfigCenterVal("acquireStepBec");
        Object countVal = WfConfigurationUtil.getConfigCenterVal("acquireCountBec");
        int step = 3;
        int count = 50;
        // Both settings are parsed in one try block: if the step parses but the count does not,
        // the new step is kept and the count stays at 50.
        try {
            if (val != null) {
                step = Integer.parseInt(String.valueOf(val));
            }
            if (countVal != null){
                count = Integer.parseInt(String.valueOf(countVal));
            }
        } catch (Exception e) {
        	logger.warn(String.format("val在类型转换时出错！原因：%s", e.getMessage()));
        }
        // With the default step of 3 the window opens 3 × 86,400,000 = 259,200,000 ms before now.
        // The long cast matters: as int, 25 days would be 2,160,000,000, past Integer.MAX_VALUE.
        Date startTime = new Date((now.getTime() - (long)step * 24 * 60 * 60 * 1000));
        List<String> param = new ArrayList<>();
        param.add(JobStateEnum.CREATED.getNumber());
        param.add(JobStateEnum.PREEXECUTING.getNumber());
        param.add(JobStateEnum.EXECUTING.getNumber());
        // A job qualifies only if its lock expired inside [startTime, now] and its state is
        // CREATED, PREEXECUTING or EXECUTING. Rows come oldest expiry first, at most count of
        // them.
        QFilter lockTimeLargeFilter = new QFilter("lockExpirationTime", ">=", startTime);
        QFilter lockTimeLessFilter = new QFilter("lockExpirationTime", "<=", now);
        QFilter stateFilter = new QFilter("state", "in", param);

        QFilter[] filters = new QFilter[]{lockTimeLargeFilter, lockTimeLessFilter, stateFilter};

        DynamicObject[] dys = BusinessDataServiceHelper.load("evt_job", getSelectFields()
                , filters, "lockExpirationTime asc", count);

        List<EvtJobEntity> ret = new ArrayList<>(dys.length);
        if (dys != null && dys.length > 0) {
            for (DynamicObject t : dys) {
                ret.add(this.create(t));
            }
        }

        List<Object[]> params = new ArrayList<>();

        if (!ret.isEmpty()) {
            for (EvtJobEntity entity : ret) {
                // Jobs without an id are neither updated nor returned.
                if(WfUtils.isEmpty(entity.getId())){
                    continue;
                }
                // A job whose root job the cache marks as executing is left as is: it gets no
                // retry decrement, no update and is not returned.
                if(WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())){
                    logger.debug(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
                    continue;
                }
                try {
                    //如果重试次数小于1，说明已经不再重试，那么直接进入死信队列
                    if(entity.getRetries() < 1){
                        // The stored exception message, if any, becomes the cause of the
                        // WFEngineException given to the dead-letter move; otherwise null is
                        // passed.
                        WFEngineException engineException = null;
                        if (WfUtils.isNotEmpty(entity.getExceptionMessage())) {
                            engineException = new WFEngineException(new RuntimeException(entity.getExceptionMessage()),
                                    WFErrorCode.jobUnKnowError(), ResManager.loadKDString("未知异常", "EvtJobEntityManagerImpl_1", "bos-wf-engine", new Object[0]));
                        }
                        // The lock key is per job id and tryLock waits up to 60,000 ms. If the
                        // lock is not obtained, the job stays in place for a later poll; either
                        // way continue keeps it out of the result.
                        try (DLock lock = DLock.create(String.format("wf/movetodeadjob/%s", entity.getId()),
                                String.format(ResManager.loadKDString("移动到重试JOB[%s]", "EvtJobEntityManagerImpl_2", "bos-wf-engine", new Object[0]), entity.getId())).fastMode()){
                            boolean lockNotNeededOrSuccess = lock.tryLock(60_000L);
                            if (lockNotNeededOrSuccess) {
                                new MoveEvtJobToDeadLetterJobCmd(entity, engineException).execute(Context.getCommandContext());
                            }
                        }
                        continue;
                    }
                    // job lockOwner
                    JobUtil.setJobLockProperty(entity, this.processEngineConfiguration, this.getAsyncExecutor());
                    // 重试次数少于2且仍处于执行中的job，状态回退到PREEXECUTING
                    boolean executing = entity.getRetries() < 2 ?
                            JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState()) : false;
                    // Only when retries is below 2 is an EXECUTING job set back to PREEXECUTING.
                    // Example: retries 1 in state EXECUTING becomes PREEXECUTING with retries 0,
                    // so the next poll that finds it sends it to the dead-letter queue.
                    if(executing){
                        entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                    }
                    // Every acquisition costs one retry, whether or not the job later runs to
                    // completion.
                    entity.setRetries(entity.getRetries() - 1);
                    // 有一些特此参数外部需要
                    JSONObject jsonObject = JSON.parseObject(entity.getJobHandlerConfiguration());
                    if (jsonObject != null) {
                        entity.setAppNumForSubApp(jsonObject.getString("appNumForSubApp"));
                    }
                    // Positional row for EvtJobDAO.update, built after setJobLockProperty and the
                    // state and retry changes so the new values are the ones written.
                    params.add(new Object[]{entity.getLockExpirationTime(),
                            entity.getLockOwnerId(), entity.getRetries(),
                            entity.getState(), entity.getId()
                    });
                    // An exception here is caught per job, so that job is dropped from both params
                    // and result while the remaining jobs are still processed.
                    result.add(entity);
                }catch (Exception e){
                    // 此处应捕获异常，以免影响其他正常的任务执行
                    logger.warn(String.format("job[%s] occurs error when acquiring query in wfs job, error msg is [%s]",entity.getId(), e.getMessage()));
                }

            }
        }
        // All acquired jobs are written in a single batch on the workflow route; no call is made
        // when nothing was acquired.
        if (!params.isEmpty()) {
            EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
            jobDao.update(DBRoute.workflow.getRouteKey(), params);
        }
        // The cached ids are cleared every run and replaced only when something was acquired: one
        // job stores its id, several store the first and last in lockExpirationTime order, and
        // none leaves the entry empty.
        EvtCacheHelper.removeAcquireEvtJobId(sharingId);
        if (result != null) {
        	if (result.size() == 1) {
            // 本次有消息启动那么缓存一下本次启动的消息id，下一次开始任务前校验一下   id是否变了
	        	EvtCacheHelper.putAcquireEvtJobId(sharingId, new String[] { result.get(0).getId().toString() });
        	} else if (result.size() > 1) {
	        	EvtCacheHelper.putAcquireEvtJobId(sharingId,
	        			new String[] { result.get(0).getId().toString(), result.get(result.size() - 1).getId().toString() });
        	}
        }
        return result;
    }

    @Override
    public boolean insertJobEntity(EvtJobEntity job) {
        return doInsert(job, true);
    }

    @Override
    public void insert(EvtJobEntity jobEntity, boolean fireCreateEvent) {
        doInsert(jobEntity, fireCreateEvent);
    }

    /**
     * getId() is read after super.insert, so a job inserted without rootJobId becomes its own
     * root. The method returns true in every case that completes.
     */
    protected boolean doInsert(EvtJobEntity jobEntity, boolean fireCreateEvent){
        super.insert(jobEntity, fireCreateEvent);
        if(WfUtils.isEmpty(jobEntity.getRootJobId())){
            jobEntity.setRootJobId(jobEntity.getId());
        }
        return true;
    }

    @Override
    public EvtJobEntity findByTraceId(String srcTraceId) {
        // Matches the rootTraceNo column with limit 1; when no runtime job matches, the history
        // lookup's result (possibly null) is returned.
        EntityQueryBuilder<EvtJobEntity> eb = this.createQueryBuilder().addFilter("rootTraceNo", "=", srcTraceId).setLimit(1);
        List<EvtJobEntity> ret = this.findByQueryBuilder(eb, false);
        if (!ret.isEmpty()) {
            return ret.get(0);
        }
        EvtJobEntity retHis = Context.getCommandContext().getEvtHiJobEntityManager().findHiJobByTraceId(srcTraceId);
        if (retHis != null) {
            return retHis;
        }
        return null;
    }

	@Override
	public List<EvtJobEntity> findByRootEvtInstIds(Long firstEvtInstId) {
        // Runtime matches come first with history matches appended. When there are no runtime
        // matches, the history list is returned as is, even if it is null.
        EntityQueryBuilder<EvtJobEntity> eb = this.createQueryBuilder().addFilter("rootEventInstId", "=", firstEvtInstId);
        List<EvtJobEntity> res = this.findByQueryBuilder(eb, false);
        List<EvtJobEntity> resHis = Context.getCommandContext().getEvtHiJobEntityManager().findHiJobByRootEvtInstIds(firstEvtInstId);
        if (res == null || res.size() < 1) {
            return resHis;
        } else if (resHis != null && resHis.size() >= 1) {
            res.addAll(resHis);
            return res;
        }
        return res;
	}

    @Override
    public EvtJobEntity findBothJobById(Long jobId) {
        EvtJobEntity job = this.findById(jobId);
        if(job == null){
            job =  Context.getCommandContext().getEvtHiJobEntityManager().findById(jobId);
        }
        return job;
    }
}
