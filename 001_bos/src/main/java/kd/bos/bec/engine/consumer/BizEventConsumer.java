/*
 * Consumes event-center job messages from MQ and runs each job on at most one server at a time.
 * onMessage gets the default engine configuration on first use and picks a JobHandleStrategy from
 * the message's source and job type. Through that strategy it reloads the job, restores the
 * request context from the job's handler configuration, and claims the job's root id in a cache
 * counter before running ExecuteEvtAsyncRunnable on the calling thread. A failure writes the stack
 * trace onto the job through the same strategy and is rethrown. The finally block acks the
 * message, releases the root claim only if this call took it, may hand finished jobs to history
 * transfer, and updates the consumption counters.
 */
package kd.bos.bec.engine.consumer;

import java.text.SimpleDateFormat;

import kd.bos.bec.engine.asyncexecutor.ExecuteEvtAsyncRunnable;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WfTraceType;

/**
 * 事件中心模块MQ消费处理
 */
public class BizEventConsumer implements MessageConsumer {
    private static Log log = LogFactory.getLog(BizEventConsumer.class);
    /**
     * Filled on the first message and reused for every later message handled by this consumer
     * instance.
     */
    private ProcessEngineConfigurationImpl processEngineConfiguration = null;

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        if (null == this.processEngineConfiguration) {
            processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngines
                    .getDefaultProcessEngine().getProcessEngineConfiguration();
        }
        // The MQ message id serves only as a task id for the log lines and for the ack.
        String taskId = messageId;
        long start = System.currentTimeMillis(); //单条消息开始执行时间
        JobHandleStrategy strategy = null;
        Long jobId = null;
        // The body is used only for its id, source and job type; the job itself is reloaded from
        // storage further down, and this variable is then replaced by the reloaded entity.
        EvtJobEntity wfJob = (EvtJobEntity) body;
        // Becomes true only after this consumer wins the root-job claim, so the finally block
        // never removes a claim that another server holds.
        boolean ifWillRemoveRedis = false;
        // 是否迁移到历史表
        boolean ifMoveToHiJob = true;
        try {
            // A null body returns without claiming anything, but the finally block still acks it,
            // so the message is dropped.
            if (null == wfJob) {
                //转换错误
                log.warn(String.format("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！", taskId));
                return; //do nothing
            }
            log.debug(String.format(ResManager.loadKDString("eventJob【id=%1$d,type=%2$s】分发过来，开始执行：", "BizEventConsumer_0", "bos-wf-engine", new Object[0]), wfJob.getId(), wfJob.getJobHandlerType()));
            String source = wfJob.getSource(); //job来源，确定解析类
            // 策略计算
            strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, wfJob.getJobType());
            if (strategy == null) {
                //json消息无法还原,会直接丢弃
                log.warn(String.format("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%1$s],source[%2$s]！", taskId, source));
                return; //do nothing
            }

            // The source must be set before findJob because the distributed strategy derives its
            // DB route key from it; the local strategy only logs it.
            strategy.setSource(source);
            strategy.setProcessEngineConfiguration(processEngineConfiguration);
            jobId = wfJob.getId();
            // Reloaded with cache=false, which reads the current row rather than the message copy;
            // a null result means the job was already handled and removed, and the message is
            // acked without running.
            wfJob = (EvtJobEntity) strategy.findJob(jobId, false);
            if (null == wfJob) {
                //job不存在则无需运行
                log.debug(String.format("从MQ获取到的job为空，可能job已经被处理了,消息task[%s]！", taskId));
                return; //job已经被处理了
            }
            String configuration = wfJob.getJobHandlerConfiguration();

            //从消息中恢复必要的环境消息
            if (WfUtils.isNotEmpty(configuration)) {
                // The context is restored before the claim and before execution, so the calls that
                // follow run under the job's own request context.
                WfUtils.restoreRequestContext(configuration);
            }
            //获取根job,然后查看是否正在执行，如果正在执行，则说明已经被其他服务器拉起来了
            Long rootId = wfJob.getRootJobId();
            // A claim counter below 1 is taken to mean another instance already holds this root.
            // An empty root id is handled the same way, so such a job is acked without being run
            // and its claim is left alone.
            if (WfUtils.isEmpty(rootId)
                    || WfCacheHelper.putCurrentExecuteRootJobInc(rootId) < 1) {
                log.warn(String.format("job【rootId=%1$s,id=%2$s】正在被其他实例机执行，此消息废弃！！！", wfJob.getRootJobId(), wfJob.getId()));
                return; //只需要知道是否重复,不需要retries
            }
            ifWillRemoveRedis = true;//需要在接下来的finally的时候删除变量
            // A degraded execution is moved to the dead-letter table with type handleSuspend
            // instead of being run. Clearing ifMoveToHiJob makes the finally block skip the
            // history transfer, while the root claim is still released.
            if (WfConfigurationUtil.ifNeedDegrade(wfJob.getExecutionId())) {
                // 降级处理，不再消费
                String info = String.format(ResManager.loadKDString(
                        "Job[%s]消费时被降级处理，不消费。",
                        "BizEventConsumer_9",
                        "bos-wf-engine", new Object[0]), jobId);
                log.debug(info);
                WFEngineException e = new WFEngineException("", new Exception(info));
                e.setType("handleSuspend");
                processEngineConfiguration.getCommandExecutor().execute(new MoveEvtJobToDeadLetterJobCmd(wfJob, e));
                //跳过Finally中迁移到历史表的流程
                ifMoveToHiJob = false;
                return;
            }
            jobId = wfJob.getId(); //防止下面的语句抛出异常

            // The trace info, the root trace number and the executing host are written onto the
            // job before it runs.
            WfTraceType traceType = WfTraceType.getOrCreate();
            traceType.setJobInfo(wfJob);
            wfJob.setRootTraceNo(RequestContext.get().getTraceId());
            wfJob.setExecutor(WfUtils.getServerHost());//设置执行服务器

            // Only CREATED moves to PREEXECUTING. Jobs in other states keep theirs, for example
            // jobs that the expired-job scan has already reset to PREEXECUTING.
            if (JobStateEnum.CREATED.getNumber().equals(wfJob.getState())) {
                wfJob.setState(JobStateEnum.PREEXECUTING.getNumber());//标记为预执行
            }

            ExecuteEvtAsyncRunnable asyncRunnable = new ExecuteEvtAsyncRunnable(wfJob, processEngineConfiguration);
            // run() is called directly rather than submitted, so the job finishes before the
            // finally block acks the message and releases the root.
            asyncRunnable.run();
            // 仅在测试环境下分发job执行完成事件
            if (wfJob != null
                    && processEngineConfiguration.getEventDispatcher().isEnabled()
                    && WfUtils.isTesting()) {
                processEngineConfiguration.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(
                        ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));
            }
            log.debug(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId, System.currentTimeMillis() - start));
        } catch (Throwable exp) {
            long end = System.currentTimeMillis();
            String error = WfUtils.getExceptionStacktrace(exp);
            log.warn(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms", taskId, error, end - start));
            // The error is written back only when a strategy was found and a job id is known. If
            // saving it fails, that failure is only logged and the original throwable is still
            // rethrown.
            if (strategy != null && WfUtils.isNotEmpty(jobId)) {
                try {
                    strategy.updateJobErrorMsg(jobId, error);
                } catch (Exception e) {
                    log.error(String.format("update job error message error ! %s", WfUtils.getExceptionStacktrace(e)));
                }
            }
            throw exp;
        } finally {
            // The message is acked even when execution threw. Further attempts then depend on the
            // job row's retries and lock expiry, which the expired-job scan reads.
            acker.ack(messageId);
            // 一个root只有一个job,如果是子job取引用的job.rootId
            if (true == ifWillRemoveRedis
                    && null != wfJob
                    && WfUtils.isNotEmpty(wfJob.getRootJobId())) {
                WfCacheHelper.removeCurrentExecuteRootJob(wfJob.getRootJobId());
                //需要根据配置项判断是否需要迁移数据到历史表
                if (ifMoveToHiJob
                        && WfConfigurationUtil.ifMoveToHiJob()) {
                    try {
                        // The job is reread on the workflow route key with cache=true to see its
                        // final state. Only COMPLETED or ERRORED jobs, compared
                        // case-insensitively, are passed to gatherConcurrentData, keyed by the job
                        // id under BECCONSUMERTRANSFORM.
                        if (jobId != null && jobId != 0) {
                            strategy.setSource(DBRoute.workflow.getRouteKey());
                            EvtJobEntity finalJob = (EvtJobEntity) strategy.findJob(jobId, true);
                            if (null != finalJob
                                    && (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(finalJob.getState())
                                    || JobStateEnum.ERRORED.getNumber().equalsIgnoreCase(finalJob.getState()))) {
                                ConcurrentDataService concurrentDataService = ConcurrentDataService.create();
                                String bizKey = jobId.toString();
                                concurrentDataService.gatherConcurrentData(bizKey, ConcurrentBizType.BECCONSUMERTRANSFORM, null);
                            }

                        }
                    } catch (Exception e) {
                        // A failure here is only logged; the ack has already been sent and the
                        // root claim already removed.
                        log.error(String.format("事件中心冷热分离存储失败 。%s", WfUtils.getExceptionStacktrace(e)));
                    }
                }
            }
            // The counters are updated for every message, including those dropped early.
            EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount();
            collectConsumingJobs();
        }
    }

    /**
     * 统计消费的定时job
     */
    private static void collectConsumingJobs() {
        // The minute-level dimension means a consumption at 14:05 gives a 12-digit value ending in
        // 1405, so each message adds to that minute's becAsyncMessageMinutelyConsumer indicator.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        String dimValue = formatter.format(WfUtils.now());
        IndicatorInfo indicatorInfo = new IndicatorInfo("becAsyncMessageMinutelyConsumer", dimValue);
        WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
    }
}
