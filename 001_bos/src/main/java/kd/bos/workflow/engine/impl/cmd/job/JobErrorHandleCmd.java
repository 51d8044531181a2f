/*
 * Serves as an abstract base for commands that handle a failed job. execute reloads the job by id
 * if needed and moves a job whose execution record is gone straight to the dead-letter table.
 * Otherwise it ensures a local copy exists, schedules the job's removal at transaction close and
 * delegates to the subclass's innerExecute. Afterwards it stamps the returned entity with the
 * exception text. That text lives in exceptionMsg, which is filled only once getExceptionMsg has
 * run; updateJobStatus calls it when it marks the local copy ERRORED.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

public abstract class JobErrorHandleCmd implements Command<Object> {

    protected Log log = LogFactory.getLog(getClass().getName());
    
    protected Long jobId;
    protected ExecuteJob job;
    protected Throwable exception;
    protected ErrorHandlerStrategy errorStrategy;
    private String exceptionMsg = null;

    public JobErrorHandleCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy strategy) {
        this.job = job;
        this.exception = exception;
        this.jobId = job.getId();
        this.errorStrategy = strategy;
    }

    public Object execute(CommandContext commandContext) {

        if (job == null) {
            // job为空时根据jobId重新查询
            job = commandContext.getJobEntityManager().findById(jobId);

            if (job == null) {
                return null;
            }
        }

        AbstractJobEntity newJobEntity = null;

        // 判断执行实例是否存在，若不存在，将jobentity移到异常表中，删除jobentity。
        if (job instanceof JobEntity && WfUtils.isNotEmpty(job.getExecutionId())
                && !QueryServiceHelper.exists("wf_execution", job.getExecutionId())) {
            // Only the state field is loaded fresh from wf_job. A job that already completed is
            // not moved; its message is wrapped, it is logged, and null is returned.
            JobEntity jobEntity = new JobEntityImpl(BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job", "state"));
            if (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(jobEntity.getState())) {
                String expMsg = String.format(
                        ResManager.loadKDString("“%s”，job对应的执行实例已删除，并且当前job已执行完成。", "JobRetryCmd_1", "bos-wf-engine", new Object[0]),
                        job.getExceptionMessage());
                job.setExceptionMessage(expMsg);
                log.warn(expMsg);
                return null;
            }

            String msg = String.format(
                    ResManager.loadKDString("执行实例“%1$s”已删除，消息“%2$s”，将其移动到异常表中。", "JobRetryCmd_2", "bos-wf-engine", new Object[0]),
                    job.getExecutionId(), job.getId());
            log.warn(msg);
            job.setExceptionMessage(msg);
            // The dead-letter entity is returned directly, so innerExecute and the exception-text
            // stamping below are skipped on this path.
            newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
            commandContext.getExecuteJobManager().delete(job);
            return newJobEntity;
        }

        ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
        // The lookup uses the cache. A missing local copy is saved from the in-memory job so that
        // innerExecute and updateJobStatus can find it.
        ExecuteJob localJob = strategy.findJob(job.getId(), true);
        if (localJob == null) {
            commandContext.getExecuteJobManager().saveOrUpdate(job);
        }
        commandContext.addCloseListener(new JobFinishNotification(job));// 事务结束后删除消息

        // innerExecute receives the same local strategy, and its result may be null, in which case
        // nothing is stamped.
        newJobEntity = this.innerExecute(commandContext, strategy);
        if (newJobEntity != null) {
            // Dead-letter entities get the text as their stack message; other entities get it as
            // the exception message.
            if (newJobEntity instanceof DeadLetterJobEntity) {
                ((DeadLetterJobEntity) newJobEntity).setExceptionStackMessage(exceptionMsg);
            } else {
                newJobEntity.setExceptionMessage(exceptionMsg);
            }
        }
        return newJobEntity;
    }

    protected abstract AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy strategy);
    
    /**
     * The text is built once and cached. A WFEngineException is unwrapped one level when it has a
     * cause, and for event jobs a leading localized word loaded under key JobRetryCmd_3 is
     * stripped.
     */
    public String getExceptionMsg() {
        if (exceptionMsg == null && exception != null) {
            Throwable readlExcpetion = exception;

            if (exception instanceof WFEngineException) {// 对于WF自身的异常，需要拿到cause
                if (exception.getCause() != null) {
                    readlExcpetion = exception.getCause();
                }
            }
            exceptionMsg = WfUtils.getExceptionStacktrace(readlExcpetion);
            // 事件消息去掉异常信息开头的“工作流”
            String gzl = ResManager.loadKDString("工作流", "JobRetryCmd_3", "bos-wf-engine", new Object[0]);
            if ("event".equals(job.getJobType()) && exceptionMsg.startsWith(gzl)) {
                exceptionMsg = exceptionMsg.substring(gzl.length());
            }
        }
        return exceptionMsg;
    }

    /**
     * Marks the cached local copy of the job as failed and records its end time and exception
     * text, logging a warning when no local copy exists.
     */
    public void updateJobStatus(final CommandContext commandContext, ILocalJobHandleStrategy strategy) {
        ExecuteJob tmp = strategy.findJob(job.getId(), true);
        if (tmp != null) {
            // 回填根事件实例Id和业务主键
            if ("async-event-dispatch".equals(job.getJobHandlerType())) {
                ((EvtJobEntity)tmp).setRootEventInstId(((EvtJobEntity)job).getRootEventInstId());
                log.warn(String.format("设置失败evtjob%s的根实例Id%s", job.getId(), ((EvtJobEntity) job).getRootEventInstId()));
                if(WfUtils.isEmpty(((EvtJobEntity)tmp).getBizKey())) {//本地库的为空则赋值
                    ((EvtJobEntity)tmp).setBizKey(((EvtJobEntity)job).getBizKey());
                }
            }
            tmp.setState(JobStateEnum.ERRORED.getNumber());
            tmp.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            // Duration here runs from the job's creation date to now, not from when execution
            // started.
            tmp.setDuration(tmp.getEndTime().getTime() - tmp.getCreateDate().getTime());
            tmp.setSuccess(false);
            tmp.setExceptionMessage(this.getExceptionMsg());
            commandContext.getExecuteJobManager().saveOrUpdate(tmp);
        } else {
            log.warn(String.format("job[%s] is not exist", job.getId()));
        }
    }
}
