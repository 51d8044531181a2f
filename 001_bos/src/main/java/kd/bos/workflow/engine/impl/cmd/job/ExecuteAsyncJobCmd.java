/*
 * Runs one asynchronous workflow or event job inside a command context. It first decides from the
 * job's own state, and then from its copy in the local job store, whether the job may run. If it
 * may not, it records that the job is already done; if it may, it marks the job executing, hands
 * it to the job manager and writes the completed state back to the local copy. canExecute combines
 * getRetState with a local-store lookup and inserts the job locally the first time a job from
 * another database is seen. executeJob re-queries the job from its source strategy first, so a job
 * deleted or withdrawn in the meantime is dropped instead of run.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WfJobException;

public class ExecuteAsyncJobCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(ExecuteAsyncJobCmd.class);

    /**
     * Both constructors set jobId, but only the ExecuteJob constructor sets job; with the id-only
     * constructor execute just logs a warning and returns null.
     */
    protected Long jobId;
    protected ExecuteJob job;

    public ExecuteAsyncJobCmd(Long jobId) {
        this.jobId = jobId;
    }

    public ExecuteAsyncJobCmd(ExecuteJob job) {
        this.job = job;
        jobId = job.getId();
    }

    @Override
    public Object execute(final CommandContext commandContext) {

        if (job == null) {
            log.warn("ExecuteAsyncJobCmd Job is null!");
        } else {
            // canExecute can have a side effect: it inserts a job from another database into the
            // local store. It also wraps any failure in a WfJobException carrying the job id.
            MsgStatus info = canExecute(job, commandContext);
            // 先做一次状态检查，如果消息不可执行，则不执行。
            // 如果已经被处理，则不继续
            if (!info.canExecute()) {
                log.debug(String.format("job[%s] is not sutiable for executing because of [%s]", job.getId(), info.getMsg()));
                // Finished means the status result is COMPLETED or ERRORED; EXECUTING goes to the
                // branch below. A result such as UNKNOWN matches neither branch and only reaches
                // the event dispatch.
                if (info.isFinished()) { // 如果已经执行完毕
                    // 注册事务结束事件，移除消息
                    commandContext.addCloseListener(new JobFinishNotification(job));
                    ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
                    // The local copy is reread without cache. If it still says CREATED or
                    // PREEXECUTING while the status is finished, it is aligned with that result;
                    // for example, job state COMPLETED with local state CREATED leaves the local
                    // copy COMPLETED.
                    ExecuteJob localJob = localJobHandleStrategy.findJob(job.getId(), false);
                    // An empty string stands in when there is no local copy, so the state check
                    // below is false without a null test.
                    String state = (localJob == null) ? "" : localJob.getState();
                    if (localJob != null && (JobStateEnum.CREATED.getNumber().equals(state) || JobStateEnum.PREEXECUTING.getNumber().equals(state))) {
                        localJob.setState(info.getResult());
                        commandContext.getExecuteJobManager().saveOrUpdate(localJob);
                    }

                    log.debug(String.format("消息[%s]已经被处理,原因[%s]！", job.getId(), info.getMsg()));
                    // 特殊场景下查询不到未结束的流程记录时，删除当前业务的执行中缓存
                    removeBusinesskeyAndEntityCache(commandContext);

                } else if (info.isExecuting()) {
                    // 正在被执行，先不管
                    String errmsg = String.format("消息[%s]正在被执行，正常情况下不会走到这里.", job.getId());
                    log.debug(errmsg);
                }
                // This branch also sends JOB_EXECUTION_SUCCESS, but with the reason text in place
                // of the handler configuration that the real success path sends.
                if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                    Context.getProcessEngineConfiguration().getEventDispatcher()
                            .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_SUCCESS,
                                    job.getJobHandlerType(),
                                    String.format(ResManager.loadKDString("job[%1$s]目前无法处理，原因[%2$s]",
                                                    "ExecuteAsyncJobCmd_1", "bos-wf-engine", new Object[0]),
                                            job.getId(), info.getMsg()), job));
                }
            } else {
                log.debug(String.format("job[%s] is sutiable for executing because of [%s]", job.getId(), info.getMsg()));
                executeJob(commandContext);
            }
        }
        return null;
    }

    private void executeJob(final CommandContext commandContext) {

        // The source strategy may be null; then the re-query and the EXECUTING update are skipped
        // and the job runs directly.
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());
        ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());

        // 这里进行消息体重新查询，如果查询不到，则放弃这条消息；
        // 否则将状态更新为正在执行后再继续
        if (strategy != null) {
            // 使用原始库
            ExecuteJob reQueryJob = strategy.findJob(job.getId(), false);
            // 查询不到，或者是撤回删除的流程启动消息，则删除
            if (reQueryJob == null || ("address-process-event".equals(reQueryJob.getJobHandlerType())
                    && WfCacheHelper.existWithdrawDeleteBizJobs(job.getEntityNumber(), job.getId()))) {

                // 流程启动消息或事件分发消息，删除本地消息
                if ("address-process-event".equals(job.getJobHandlerType()) || "async-event-dispatch".equals(job.getJobHandlerType())) {
                    // Only the process-start and event-dispatch handler types delete the local
                    // copy; other types keep it even though the source job is gone.
                    localJobHandleStrategy.deleteJob(job);
                }
                // 当前业务不在启动流程中时，移除执行中缓存
                if ("address-process-event".equals(job.getJobHandlerType())
                        && !WfCacheHelper.existCurrentStartProcessBusinessKey(job.getEntityNumber(), job.getBusinessKey())) {
                    // The business's executing cache is cleared only when the business is not
                    // currently in the start-process set.
                    WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getEntityNumber(), job.getBusinessKey());
                }

                log.debug(String.format("job[%s]已经被删除,可能已经移动到重试或者挂起表中.", job.getId()));
                if (commandContext.getEventDispatcher().isEnabled()) {
                    commandContext.getEventDispatcher()
                            .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_SUCCESS,
                                    job.getJobHandlerType(),
                                    String.format(ResManager.loadKDString("job[%s]已经被删除,可能已经移动到重试表或者挂起表中.",
                                                    "ExecuteAsyncJobCmd_2", "bos-wf-engine", new Object[0]),
                                            job.getId()), job));
                }
                // Returns without running the job, so no completed state or metrics are recorded.
                return;
            } else {
                // 将状态先改为正在执行
                job.setState(JobStateEnum.EXECUTING.getNumber());
                // The root trace number comes from the current request context. The EXECUTING
                // state is persisted through the source strategy before the job manager runs the
                // job.
                job.setRootTraceNo(RequestContext.get().getTraceId());
                strategy.updateJobState(job, false);
            }
        }

        log.debug("start Executing async job [" + job.getId() + "] really!");
        // The start time is taken from the engine clock, so the duration below uses the same time
        // source as the end time.
        long start = Context.getProcessEngineConfiguration().getClock().getCurrentTime().getTime();
        boolean sameDB = false;
        JobFinishNotification deleteOtherDBJob = null;

        commandContext.getJobManager().execute(job);

        // Event jobs are looked up in evt_job and all other jobs in wf_job. If the id is absent
        // from the current database, the job is treated as coming from another database.
        String jobEntityNumber = job.getJobType().equals("event") ? "evt_job" : "wf_job";
        sameDB = QueryServiceHelper.exists(jobEntityNumber, job.getId());
        if (!sameDB) {// 异库场景下，记录事务结束后，删除消息的必要信息
            deleteOtherDBJob = new JobFinishNotification(job);
            commandContext.addCloseListener(deleteOtherDBJob);
        }

        // 根据是否同库及策略类型决定是否使用缓存重新查询本地消息
        boolean cache = !sameDB || !((strategy instanceof DistributeJobHandleStrategy) || (strategy instanceof DistributeEvtJobHandleStrategy));
        // The cache is bypassed only when the job is in the same database and the strategy is one
        // of the two distribute strategies. Not same DB gives true; same DB with a distribute
        // strategy gives false; same DB with any other strategy gives true.
        ExecuteJob tmp = localJobHandleStrategy.findJob(job.getId(), cache);
        if (tmp != null) {
            // 回填根事件实例Id和业务主键
            if ("async-event-dispatch".equals(job.getJobHandlerType())) {
                ((EvtJobEntity)tmp).setRootEventInstId(((EvtJobEntity)job).getRootEventInstId());
                // The casts are reached only for async-event-dispatch jobs. The root event
                // instance id is always copied, but the business key only fills an empty local
                // value.
                if(WfUtils.isEmpty(((EvtJobEntity)tmp).getBizKey())) {//本地库的为空则赋值
                    ((EvtJobEntity)tmp).setBizKey(((EvtJobEntity)job).getBizKey());
                }
            }
            tmp.setState(JobStateEnum.COMPLETED.getNumber());

            // The in-memory job is marked COMPLETED as well, and the local copy takes over the
            // exception message recorded on the job during execution.
            job.setState(JobStateEnum.COMPLETED.getNumber());
            tmp.setExceptionMessage(job.getExceptionMessage());
            tmp.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            // Duration is in milliseconds from the start captured above; for example, start 1000
            // and end 1250 give 250.
            tmp.setDuration(tmp.getEndTime().getTime() - start);
            tmp.setSuccess(true);
            // 回写
            commandContext.getExecuteJobManager().saveOrUpdate(tmp);
            // Metrics are reported only when a local copy was found and written back.
            collectMessageData(tmp);
        }

        log.debug("Executing async job successful [" + job.getId() + "]");
        // The real success event carries the job's handler configuration.
        if (commandContext.getEventDispatcher().isEnabled()) {
            commandContext.getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_SUCCESS,
                            job.getJobHandlerType(), job.getJobHandlerConfiguration(), job));
        }
    }

    /**
     * The indicator name is chosen in order: any EvtJobEntity gives becAsyncMessage, then the
     * address-process-event handler type gives addressMessage, and anything else gives
     * asyncMessage. It is reported as a success with the process definition id and creation date.
     */
    private void collectMessageData(AbstractJobEntity job) {
        // 记录消息执行成功的数量
        String number;
        if (job instanceof EvtJobEntity) {
            number = "becAsyncMessage";
        } else if ("address-process-event".equals(job.getJobHandlerType())) {
            number = "addressMessage";
        } else {
            number = "asyncMessage";
        }
        IndicatorInfo info = new IndicatorInfo(number, "success");
        info.addToSpecialProperty("procDefId", job.getProcessDefinitionId());
        info.addToSpecialProperty("createDate", job.getCreateDate());
        WorkflowDevopsService.create().exceutionDataCollection(info);
    }

    /**
     * The passed job's state is checked first, and a non-runnable state returns at once. Otherwise
     * the local copy decides. If there is no local copy and the job's route key is local, UNKNOWN
     * is returned, which blocks running without counting as finished; if the route key is not
     * local, the job is inserted locally and treated as a first run.
     */
    private MsgStatus canExecute(ExecuteJob wfJob, CommandContext commandContext) {
        try {
            // 根据消息本身对象判断是否可以执行，这里只判断状态
            // 这里只判断状态，不去判断是否存在，是否有其他库插入过
            MsgStatus status = getRetState(wfJob);
            if (!status.canExecute()) {
                return status;
            }

            // 判断本地库中是否存在，如果存在，查看状态是否有差异；如果本地库不存在，这里会插入-那就是第一次执行
            ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(wfJob.getJobType());
            // The engine configuration is set on the local strategy before its first lookup in
            // this path.
            localJobHandleStrategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
            ExecuteJob localJob = localJobHandleStrategy.findJob(wfJob.getId(), false);
            if (localJob == null) {
                if (localJobHandleStrategy.isLocalJob(JobHandleStrategyFactory.getDBRouteKey(wfJob.getSource()))) {
                    // 如果是本地消息，但是找不到就直接返回，包括状态
                    return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(), String.format(ResManager.loadKDString(
                                    "未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s],可能已经被删除", "ExecuteAsyncJobCmd_8",
                                    "bos-wf-engine", new Object[0]),
                            wfJob.getSource(), wfJob.getId()));
                }
                // 如果是异库消息，插入到本地库
                localJobHandleStrategy.insertJobToLocal(wfJob);
                // wfJob already passed getRetState above, so this result is CREATED or
                // PREEXECUTING and execution goes ahead.
                return new MsgStatus(wfJob.getState(), ResManager.loadKDString("第一次执行", "ExecuteAsyncJobCmd_3","bos-wf-engine", new Object[0]));
            } else {
                // 本地库存在，则以本地消息的状态为准
                return getRetState(localJob);
            }

        } catch (Exception e) {
            throw new WfJobException(e, WFErrorCode.jobHandledError(), wfJob.getId(), e);
        }

    }

    /**
     * Turns a job state into a MsgStatus. CREATED and PREEXECUTING are runnable, EXECUTING is in
     * progress, and every other recognised state, including UNKNOWN, gets the "already executed"
     * message.
     */
    private MsgStatus getRetState(ExecuteJob wfJob) {
        String result = JobStateEnum.UNKNOWN.getNumber();
        String msg = "";

        // A null state is mapped to UNKNOWN. Only when JobStateEnum.of yields null does control
        // reach the fallback return at the end.
        JobStateEnum state = wfJob.getState() == null ? JobStateEnum.UNKNOWN : JobStateEnum.of(wfJob.getState());
        if (state != null) {
            if (JobStateEnum.CREATED == state || JobStateEnum.PREEXECUTING == state) {
                result = state.getNumber();
                msg = ResManager.loadKDString("状态OK,可以执行", "ExecuteAsyncJobCmd_4", "bos-wf-engine", new Object[0]);
            } else if (JobStateEnum.EXECUTING == state) {
                result = state.getNumber();
                msg = String.format(ResManager.loadKDString("正在被执行,状态是[%s]", "ExecuteAsyncJobCmd_5","bos-wf-engine", new Object[0]), state.getName());
            } else {
                result = state.getNumber();
                msg = String.format(ResManager.loadKDString("已经执行,状态是[%s]", "ExecuteAsyncJobCmd_6","bos-wf-engine", new Object[0]), state.getName());
            }
            return new MsgStatus(result, msg);
        }
        // 状态无法识别时返回未知状态
        return new MsgStatus(result, String.format(ResManager.loadKDString("未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s]或者state不正确",
                "ExecuteAsyncJobCmd_7", "bos-wf-engine", new Object[0]), wfJob.getSource(), wfJob.getId()));
    }

    /**
     * Holds a state number and a reason text. Its three predicates are mutually exclusive and can
     * all be false, as for UNKNOWN, which execute treats as neither runnable nor finished.
     */
    private static class MsgStatus {

        public static final String UNKOWN = "UNKNOW";
        private String result;
        private String msg;

        public MsgStatus(String ret, String msg) {
            this.result = ret;
            this.msg = msg;
        }

        public boolean isExecuting() {
            return JobStateEnum.EXECUTING.getNumber().equals(result);
        }

        public boolean isFinished() {
            return JobStateEnum.COMPLETED.getNumber().equals(result) || JobStateEnum.ERRORED.getNumber().equals(result);
        }

        public boolean canExecute() {
            return JobStateEnum.CREATED.getNumber().equals(result) || JobStateEnum.PREEXECUTING.getNumber().equals(result);
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

    }

    /**
     * 运行中消息执行完毕后，如果当前业务没有未结束的审批流程实例，则移除当前业务的执行中缓存。
     */
    private void removeBusinesskeyAndEntityCache(CommandContext commandContext) {
        // Only running-job handler types with a process instance id are checked. The query matches
        // audit-flow process instances by business key alone with no end time; when none is found,
        // the executing cache for this entity and business key is cleared.
        if (RuntimeUtil.isRunningJob(job.getJobHandlerType()) && WfUtils.isNotEmpty(job.getProcessInstanceId())) {
            // 存在本库，直接查询
            String businesskey = job.getBusinessKey();
            String entitynumber = job.getEntityNumber();
            QFilter q1 = new QFilter("businessKey", "=", businesskey);
            QFilter q2 = new QFilter("processtype", "=", ModelType.AuditFlow.name());
            QFilter q3 = new QFilter("endTime", "is null", null);
            QFilter[] filters = new QFilter[] {q1, q2, q3};
            boolean exist = commandContext.getHistoricProcessInstanceEntityManager().exist(filters);
            if (!exist) {
                WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(entitynumber, businesskey);
                log.debug(String.format("remove the cache for special scene:businesskey-[%s],entitynumber-[%s]", businesskey, entitynumber));
            }
        }
    }
}
