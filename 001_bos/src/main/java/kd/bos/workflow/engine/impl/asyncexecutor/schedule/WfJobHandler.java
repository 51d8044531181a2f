/*
 * Handles one scheduler message carrying a workflow job. It reads the "job" map from the message
 * and runs two devops job types directly. For any other type, it picks a JobHandleStrategy by the
 * payload's source and rebuilds a JobEntity through that strategy. The entity then runs via
 * ExecuteAsyncRunnable under a distributed lock keyed by the root job id, plus an optional
 * business lock whose repeat strategy is DISCARD, SERIAL or blocking. Progress text builds up in a
 * StringBuilder and is logged at info on a normal finish. Thread-bound state set for the job
 * (trace info, ThreadTruck keys, caches) is cleared in finally blocks, so it does not leak into
 * later work on the same thread.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The scheduler calls execute once for each delivered message; the handler keeps no per-job
 * fields, so all state lives in locals, thread-bound objects or caches.
 */
public class WfJobHandler extends AbstractJobHandler {

	private static final Log log = LogFactory.getLog(WfJobHandler.class);

    /**
     * Engine configuration is not held here; execute fetches it from the default process engine on
     * every call.
     */
    public WfJobHandler() {
    }

    /**
     * The argument is ignored; the configuration is resolved per call in execute, exactly as with
     * the no-arg constructor.
     */
    @Deprecated
    public WfJobHandler(ProcessEngineConfigurationImpl processEngineConfiguration) {
        // NO-OP
    }
    
    /**
     * 子类重写 此方法实现业务逻辑
     * @param rc RequestContext
     * @param messageInfo Trigger Message
     * @param jobInfo 调度器仓储的持久化Job对象
     */
    @Override
    public void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo) {

        // Stays null when no default process engine is registered, which makes the next check
        // return before any job work starts.
        ProcessEngineConfigurationImpl processEngineConfiguration = null;
        if (ProcessEngines.getDefaultProcessEngine() != null) {
            processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                    .getProcessEngineConfiguration();
        }  
        
        if (processEngineConfiguration == null) {
            log.debug("流程启动失败，请联系管理员。");
            return;
        }

        // The jobInfo argument is only null-checked; it is reassigned a few lines below from the
        // job info carried by the message.
        if (messageInfo == null || jobInfo == null) {
            log.debug("接收到的信息为空,这怎么可能？-------------");
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        // Counts the message in the per-minute consumption indicator before any validation, so
        // rejected or empty messages are counted too.
        collectConsumingJobs();

        String taskId = messageInfo.getTaskId();
        // Remains null until a JobEntity is extracted; the catch block relies on that to skip
        // writing an error message back to the job.
        Long jobId = null;
        jobInfo = messageInfo.fetchJobInfo();
        sb.append(String.format("prepare to execute schedule task [%s]", taskId));

        // One start timestamp serves both the normal cost message and the failure log.
        long start = System.currentTimeMillis();
        
        JobHandleStrategy strategy = null;
        // These stay empty unless a JobEntity is extracted, so early returns never reach the
        // start-process cache removal in the outer finally.
        String businesskey = "";
        String jobhandleType = "";
        String entityNumber = "";
        
        try {
            // The cast needs a Map under "job"; any other value throws, which the Throwable
            // handler logs and rethrows.
            Map jsonObject = (Map) jobInfo.getParams().get("job");
            if (jsonObject == null) {
                sb.append(String.format("从MQ获取到的job为非法job，未包含消息配置，消息task“%s”，调度错了。", taskId));
                log.info(sb.toString());
                return;
            } 
            
            // The id is cast with Long.class.cast, so it must be a Long or null; an Integer here
            // throws ClassCastException.
            if("async-devops-testmqschedule-job".equals(jsonObject.get("jobHandlerType"))) {
            	WorkflowDevopsService.create().finishTestingMsgJobToMq(Long.class.cast(jsonObject.get("id")));
            	return;
            }
            if("async-devops-recoversyserror-job".equals(jsonObject.get("jobHandlerType"))) {
            	WorkflowDevopsService.create().repairSysErrorProcessInstance();
            	return;
            }else {

            	// 查找处理器
            	String source = (String)jsonObject.get("source");
            	// The strategy is chosen only by the payload's source, with an empty second
            	// argument; an unknown source yields null and the message is dropped with an info
            	// log.
            	strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
                if (strategy == null) {
                    sb.append(String.format("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%s],source[%s]！", taskId, source));
                    log.info(sb.toString());
                    return;
                }
            	
            	// Source and engine configuration are set on the strategy before extraMessageToJob
            	// and before the later calls to deleteJob, updateJobState and findJob.
            	strategy.setSource(source);
                strategy.setProcessEngineConfiguration(processEngineConfiguration);
                JobEntity wfJob = (JobEntity)strategy.extraMessageToJob(jsonObject);
                
                // A null entity means the strategy found no job for this message; nothing is run
                // and no error is recorded.
                if (wfJob == null) {
                    sb.append(
                    		String.format("从MQ获取到的job为空，可能job已经被处理了,消息task[%s]！", taskId));
                    log.info(sb.toString());
                    return;
                }
                jobhandleType = wfJob.getJobHandlerType();
                businesskey = wfJob.getBusinessKey();
                entityNumber = wfJob.getEntityNumber();
                RepeatJobModel repeatJob = wfJob.getRepeatJobModel();
                
                // 将当前job信息设置到线程跟踪对象中
                WfTraceType.getOrCreate().setJobInfo(wfJob, repeatJob);

                // Puts thread-local keys taken from the job's configuration; the outer finally
                // removes them whatever the outcome.
                addSeparateStorageKey(wfJob);
                jobId = wfJob.getId();
                
                // Cheap cache check before touching the distributed lock; it reads the state that
                // putCurrentExecuteJobState writes further down.
                if(WfCacheHelper.isCurrentExecuting(wfJob.getId(), wfJob.getBusinessKey())) {
                    sb.append(
                        String.format("job[%s]正在执行，因为分布式锁会失效，所以用缓存正在运行的jobId来过滤，同时减轻锁的压力，这种情况很少见！", jobId));
                    return;
                }
                // The same wait value is passed to the root-lock tryLock and to the DISCARD
                // business-lock tryLock.
                int fastLockSec = 3000;
                // 按根jobId加分布式锁，防止同一个job并发执行
                try (DLock lock = DLock.create(String.format("wf/jobexecute/%s", wfJob.getRootJobId()),
                		String.format(ResManager.loadKDString("执行JOB[%s]", "WfJobHandler_1", "bos-wf-engine", new Object[0]), wfJob.getId())).fastMode()) {
                    // Keyed by root job id, so all jobs sharing a root are serialised; the lock
                    // description embeds this job id, which the failure branch reads back.
                    boolean lockNotNeededOrSuccess = lock.tryLock(fastLockSec);
                    if (!lockNotNeededOrSuccess) {
                        String msg = String.format(
                            "Job[%s] is locked and executing by another thread,currentThread:[%s-%s]", jobId,
                            Thread.currentThread().getId(), Thread.currentThread().getName());
                        sb.append(msg);
                        DLockInfo lockInfo =
                            DLock.getLockInfo(String.format("wf/jobexecute/%s", wfJob.getRootJobId()));
                        // If the holder's description contains this job's id, the same job already
                        // holds the lock, so it is left alone rather than deleted.
                        boolean current = lockInfo != null && lockInfo.getDesc() != null
                            && lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));
                        // 锁不是当前job持有的，删除当前job
                        if (!current) {
                            sb.append(String.format("job[%s] is removed because of has locked", jobId));
                            // A different job under the same root holds the lock, so this job is
                            // deleted through the strategy instead of being retried.
                            strategy.deleteJob(wfJob);
                        }
                    } else {
                        try {
                            // Trace id and executing host are stamped on the entity before it
                            // runs, so they are recorded with the job.
                            wfJob.setRootTraceNo(RequestContext.get().getTraceId());
                            wfJob.setExecutor(WfUtils.getServerHost());
                            
                            // Marks the job as running for the check above; the matching finally
                            // clears it even when the run throws.
                            WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(), wfJob.getEntityNumber());
                            WfCacheHelper.removeAddressPks(wfJob.getEntityNumber(), wfJob.getBusinessKey());
                            // 记录正在执行的业务单据
                            if (RuntimeUtil.isRunningJob(wfJob.getJobHandlerType())) {
                                // Only job types accepted by RuntimeUtil.isRunningJob are recorded
                                // per entity number.
                                WfCacheHelper.putExecutingBusinesskeysByEntityNumber(wfJob.getBusinessKey(), wfJob.getEntityNumber());
                                sb.append(
                                		String.format("putExecutingBusinesskeysByEntityNumber[%s],businesskey[%s]", wfJob.getId(), wfJob.getBusinessKey()));
                            }
                            sb.append(String.format("Job[%s][%s] is locked to execute", wfJob.getId(), wfJob.getRootJobId()));
                            
                            // A business lock is used only when the repeat model names a lock key
                            // and the run is not synchronous; otherwise the job runs directly in
                            // the else branch.
                            if (repeatJob != null && WfUtils.isNotEmpty(repeatJob.getLockKey()) && !WfUtils.isSyncRun()) {
                                try (
                                    DLock tlock = DLock.create(String.format("wf/bizlock/%s", repeatJob.getLockKey()),
                                    		String.format(ResManager.loadKDString("业务锁定[%1$s-%2$s]", "WfJobHandler_5", "bos-wf-engine", new Object[0]), wfJob.getId(), wfJob.getJobHandlerType())
                                    ).fastMode()) {
                                    // Three behaviours on a busy business key: DISCARD waits
                                    // briefly and may drop the job, SERIAL queues it, and any
                                    // other strategy blocks until the lock is free.
                                    if (RepeatJobModel.JobLockedStrategy.DISCARD == repeatJob.getRepeatJobStrategy()) {
                                        // 抛弃策略，拿不到锁就不执行了
                                        boolean lockSuccess = tlock.tryLock(fastLockSec); 
                                        // Under DISCARD the job runs only if the lock is obtained
                                        // within the wait; the lock is released when the
                                        // try-with-resources closes.
                                        if (lockSuccess) {
                                            ExecuteAsyncRunnable asyncRunnable =
                                                new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                            asyncRunnable.run();
                                        } else {
                                            String msg = String.format(
                                                "Job[%s] type[%s] lockkey[%s] is locked and executing by another thread.", jobId,
                                                wfJob.getJobHandlerType(), repeatJob.getLockKey());
                                            sb.append(msg);
                                            DLockInfo lockInfo =
                                                DLock.getLockInfo(String.format("wf/bizlock/%s", repeatJob.getLockKey()));
                                            // Both flags are substring checks on the holder's lock
                                            // description, which embeds the holder's job id and
                                            // handler type.
                                            boolean sameTypeJob = lockInfo != null
                                                && lockInfo.getDesc() != null && lockInfo.getDesc().contains(wfJob.getJobHandlerType());
                                            boolean current = lockInfo != null && lockInfo.getDesc() != null
                                                && lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));

                                            // 同类型的其他job正在执行，丢弃当前job
                                            if (sameTypeJob && !current) {
                                                // When another job of the same type holds the key,
                                                // this job is closed as COMPLETED with a discard
                                                // note added to any existing exception message; if
                                                // the holder is of a different type, the job is left
                                                // untouched and not run.
                                                wfJob.setState(JobStateEnum.COMPLETED.getNumber());
                                                String eMsg = wfJob.getExceptionMessage();
                                                if (WfUtils.isNotEmpty(eMsg))
                                                    wfJob.setExceptionMessage(eMsg + " [discard because of another job thread locked]");
                                                else
                                                    wfJob.setExceptionMessage("[discard because of another job thread locked]");
                                                
                                                // Persists the COMPLETED state and message through
                                                // the strategy, passing true.
                                                strategy.updateJobState(wfJob, true);

                                                // After the update, checks whether the row is still
                                                // in wf_job by id; only when it is gone is the
                                                // strategy asked to announce completion.
                                                boolean sameDB = QueryServiceHelper.exists("wf_job", jobId);
                                                        
                                                // wf_job中已不存在，通知job已完成
                                                if (!sameDB) {
                                                    strategy.notifyJobFinished(wfJob);
                                                }
                                            }
                                        }
                                    } else if (RepeatJobModel.JobLockedStrategy.SERIAL == repeatJob.getRepeatJobStrategy()) {
                                        // 顺序策略，该类型任务一旦某个任务获取到了锁，都要入队列
                                        boolean lockSuccess = tlock.tryLock();
                                        // SERIAL uses tryLock without a wait, so a busy key sends
                                        // the job straight to the queue branch.
                                        if (lockSuccess) {
                                            ExecuteAsyncRunnable asyncRunnable =
                                                new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                            asyncRunnable.run();

                                            // Failures while handing the key to the next queued
                                            // job are recorded in the log text only, so a job that
                                            // ran normally is not reported as failed.
                                            try {
                                                try {
                                                    // The lock is released before the queue is read, so a job queued
                                                    // after this read finds the lock free on its retry; an unlock
                                                    // failure is only logged and the resend still goes ahead.
                                                    tlock.unlock();
                                                } catch (Exception e) {
                                                    // The stack trace goes into the progress text and is
                                                    // logged with it at the end.
                                                    sb.append(String.format("unlock error %s.", WfUtils.getExceptionStacktrace(e)));
                                                }
                                                // 获取队列中的第一个ID
                                                Long nextJobId = WfCacheHelper.getNextSerialJob(repeatJob.getLockKey());
                                                // An empty result means nothing is queued for this
                                                // key, and nothing is resent.
                                                if (WfUtils.isNotEmpty(nextJobId)) {
                                                	// A queued id whose row no longer exists is logged
                                                	// and not resent.
                                                	JobEntity job =
                                                		(JobEntity)strategy.findJob(nextJobId, false);
                                                    if (job != null) {
                                                        //重新发送消息到队列
                                                        JobUtil.sendJobToMQ(job);
                                                        sb.append(String.format("Serial strategy lock key[%s], resend next job[%s] to mq",
                                                            repeatJob.getLockKey(), nextJobId));
                                                    } else {
                                                        sb.append(String.format("resend next job[%s] is not exist in db.",
                                                            nextJobId));
                                                    }
                                                } else {
                                                    // if the repeatjob is the only one job
                                                    sb.append("resend next job is empty.");
                                                }
                                            } catch (Exception e) {
                                                // Logged with the current job id, not the queued
                                                // one, because the failure may come from the unlock,
                                                // the queue read or the resend.
                                                sb.append(String.format("resend next job[%s] is errord,exception is [%s]", jobId,
                                                    WfUtils.getExceptionStacktrace(e)));
                                            }
                                        } else {
                                            // 锁被占用时，将当前jobId放入缓存等待顺序执行
                                        	String key = repeatJob.getLockKey();
                                            // The job is not run now; it waits in the cache queue
                                            // under the lock key until it is resent to MQ.
                                            WfCacheHelper.putSerialJobIds(key, wfJob.getId());
                                            sb.append(String.format("job[%s] lock key is locked,put it to cache.", wfJob.getId()));
                                            // 入队后再次尝试加锁，持锁者可能已释放锁并检查过队列
                                            if (tlock.tryLock()) {
                                                tlock.unlock();
                                                Long nextJobId = WfCacheHelper.getNextSerialJob(key);
                                                if (WfUtils.isNotEmpty(nextJobId)) {
                                                    JobEntity job = (JobEntity)strategy.findJob(nextJobId, false);
                                                    if (job != null) {
                                                        JobUtil.sendJobToMQ(job);
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        // 阻塞等待加锁后执行
                                        tlock.lock();

                                        // The blocking strategy waits on lock() with no timeout
                                        // argument, then runs the job while holding the key.
                                        ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                        asyncRunnable.run();
                                    }
                                }

                            } else {
                                // No business key applies, so the job runs under the root lock
                                // alone.
                                ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                asyncRunnable.run();
                            }
                        } finally {
                            // 清除当前正在执行的job状态缓存
                            WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey());
                        }
                    }
                }
                // 测试环境下派发job执行完成事件
                if (processEngineConfiguration.getEventDispatcher().isEnabled() && WfUtils.isTesting()) {
                    processEngineConfiguration.getEventDispatcher().dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));

                    WorkflowService service = ServiceFactory.getService(WorkflowService.class);   
                    // The testing-plan event needs a process instance id and a historic instance
                    // whose testingPlanId field is set.
                    if (WfUtils.isNotEmpty(wfJob.getProcessInstanceId())) {
                        HistoricProcessInstanceEntity hiproinst =
                            service.getRepositoryService().findEntityById(wfJob.getProcessInstanceId(),
                                "wf_hiprocinst", "testingPlanId");
                        if (null != hiproinst && WfUtils.isNotEmpty(hiproinst.getTestingPlanId())) {
                            processEngineConfiguration.getEventDispatcher().dispatchEvent(
                                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_FINISH_DOTESTINGPLAN, wfJob));
                        }
                    }
                }

                // Cost covers everything from receipt to here, lock waits included.
                long end = System.currentTimeMillis();
                sb.append(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId, end - start));
        
            }
            // Reached only when the job branch finishes without returning early; the early exits
            // above either log on their own or not at all.
            log.info(sb.toString());
        } catch (Throwable exp) {
            // Logs the failure, records the stack trace on the job when a strategy and job id
            // exist (a failure there is only logged), then rethrows so the scheduler sees the
            // error.
            long end = System.currentTimeMillis();
            String error = WfUtils.getExceptionStacktrace(exp);
            log.warn(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms",
                taskId, error, end - start));
            if (strategy != null && WfUtils.isNotEmpty(jobId)) {
                try {
                    strategy.updateJobErrorMsg(jobId, error);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
            throw exp;
        } finally {
            // Jobs collected in the trace during execution are sent to MQ even if execution threw;
            // the trace is cleared afterwards, so nothing is sent twice.
            if(WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
            	List<JobEntity> jobs = WfTraceType.get().getJobInfo().getJobsAfterJobExecute();
            	if(jobs != null && !jobs.isEmpty()) {
            		JobUtil.sendJobToMQ(jobs);
            	}
            }
            WfTraceType.getOrCreate().clear();

            // Removes the keys addSeparateStorageKey may have set, so a reused thread does not
            // carry them into the next job.
            ThreadTruck.remove("separateStorageKey");
            ThreadTruck.remove("noLoginRequired");
            //删除当前流程发起next缓存key
            if("start-process-event".equals(jobhandleType) && WfUtils.isNotEmpty(businesskey) && WfUtils.isNotEmpty(entityNumber)) {
            	// Only start-process-event jobs with both a business key and an entity number
            	// clear the in-progress start marker.
            	WfCacheHelper.removeCurrentStartProcessBusinessKey(entityNumber, businesskey);
            }
        }
    }
    
    /**
     * Parses the job handler configuration as JSON into a Map and copies two values into
     * ThreadTruck for the rest of the run. For example,
     * {"separateStorageKey":"k1","variables":{"noLoginRequired":true}} sets both, while a string
     * "true" does not set noLoginRequired.
     */
    private void addSeparateStorageKey(JobEntity wfJob) {
        String configuration = wfJob.getJobHandlerConfiguration();
        if (WfUtils.isNotEmpty(configuration)) {

            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);

            if (WfUtils.isNotEmptyForMap(payload)) {
                // The value is cast to String, so a non-string separateStorageKey throws; the
                // exception reaches execute's catch block.
                if (WfUtils.isNotEmpty((String) payload.get("separateStorageKey"))) {
                    ThreadTruck.put("separateStorageKey", payload.get("separateStorageKey"));
                    log.debug(String.format("add separate storage key[%s]", payload.get("separateStorageKey")));

                }

                Object variables = payload.get("variables");
                // The instanceof check skips a missing or non-map variables entry without error.
                if (variables instanceof Map<?, ?>) {
                    if (Boolean.TRUE.equals(((Map)variables).get("noLoginRequired"))) {
                        ThreadTruck.put("noLoginRequired", true);
                        log.debug("add no login required key.");
                    }
                }
            }
        }
    }

    /**
     * Reports one consumed message to the "asyncMessageMinutelyConsumer" indicator, using the
     * current minute as the dimension; a new SimpleDateFormat is built each call because that
     * class is not thread-safe.
     */
    private static void collectConsumingJobs() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        // The pattern yyyyMMddHHmm puts every message received in the same minute into one
        // dimension bucket.
        String dimValue = format.format(WfUtils.now());
        IndicatorInfo indicatorInfo = new IndicatorInfo("asyncMessageMinutelyConsumer", dimValue, 1, true);
        WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);

    }

}
