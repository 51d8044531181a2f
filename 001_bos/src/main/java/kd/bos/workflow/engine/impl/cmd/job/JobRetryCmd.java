/*
 * Handles a failed job by retrying it: a replacement job entity, with the retry count lowered by
 * one and a new due date, is obtained for either an event job or an ordinary job. The wait before
 * the retry comes from the error strategy's interval and calendar unit when they are set.
 * Otherwise it falls back to the engine configuration's failed-job wait times and to minutes.
 * After the status update, jobs with handler type "address-process-event" register a close
 * listener on the command context. At close, that listener removes the replacement job and marks
 * the original job if the bill's job was deleted or withdrawn meanwhile.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * description： Retry execution of a job
 */
public class JobRetryCmd extends JobErrorHandleCmd {

    public JobRetryCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy errorStrategy) {
        super(job, exception, errorStrategy);
    }

    @Override
    public AbstractJobEntity innerExecute(CommandContext commandContext,
        ILocalJobHandleStrategy jobHandleStrategy) {
        AbstractJobEntity newJobEntity = null;
        ProcessEngineConfiguration processEngineConfig =
            commandContext.getProcessEngineConfiguration();
        // Event jobs carry their error strategy name inside the JSON handler configuration, so it
        // is read from there and passed to the event-specific handler; every other job is cast to
        // JobEntity.
        if (job instanceof EvtJobEntity) {
            Map<String, Object> cfg =
                SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
            String errorStrategy = (String)cfg.get("errorStrategy");
            newJobEntity = ExceptionUtil.handleEventJobStrategy(commandContext,
                (EvtJobEntity)job, exception, errorStrategy);
        } else {
            newJobEntity = ExceptionUtil.handleJobStrategy(commandContext, (JobEntity)job, exception);
        }
        // A null result means no replacement job was produced, so retry count and due date are
        // skipped, but status update and the unsubmit check still run.
        if (newJobEntity != null) {
            // Each retry consumes one attempt, for example a job with 3 retries yields a
            // replacement with 2.
            newJobEntity.setRetries(job.getRetries() - 1);
            int cusWaitTime = -1;
            // An interval of 0 counts as set and overrides the engine default; only negative
            // values, or no strategy, fall back to the configuration.
            if ((this.errorStrategy != null) && (this.errorStrategy.getIntervalVal() > -1)) {
                cusWaitTime = this.errorStrategy.getIntervalVal();
            }
            // Calendar field used as the unit of the wait amount; with no strategy unit, a wait of
            // 5 means five minutes.
            int calType = Calendar.MINUTE;
            if ((this.errorStrategy != null) && (this.errorStrategy.getCalType() > -1)) {
                calType = this.errorStrategy.getCalType();
            }
            // Jobs that already had a due date (other than "message" jobs) are rescheduled from
            // that old due date with the default failed-job wait; the rest start from the engine
            // clock's current time with the async failed-job wait.
            if ((job.getDuedate() != null) && !"message".equals(job.getJobType())) {
                newJobEntity.setDuedate(calculateDueDate(commandContext, MessageServiceUtil
                    .getJobWaitTime(job, cusWaitTime > -1 ? cusWaitTime : processEngineConfig
                        .getDefaultFailedJobWaitTime()), job.getDuedate(), calType));
            } else {
                newJobEntity.setDuedate(calculateDueDate(commandContext,
                    MessageServiceUtil.getJobWaitTime(
                        job, cusWaitTime > -1 ? cusWaitTime : processEngineConfig
                            .getAsyncFailedJobWaitTime()),
                    null, calType));
            }
        }
        log.debug(String.format("--------------------------job %s and job type:%s", job.getId(),
            job.getJobHandlerType()));
        // Status is updated before the close listener is registered, and the replacement job is
        // returned even if the listener later deletes it at context close.
        this.updateJobStatus(commandContext, jobHandleStrategy);
        this.checkJobUnsubmit(commandContext, newJobEntity);
        return newJobEntity;
    }

    /**
     * check whether current bill was unsubmited.
     * 
     * @param commandContext
     */
    private void checkJobUnsubmit(CommandContext commandContext, AbstractJobEntity newJobEntity) {
        // Only this handler type is checked; the listener runs when the command context closes, so
        // it sees the state after this command's changes.
        if ("address-process-event".equals(job.getJobHandlerType())) {
            commandContext.addCloseListenerFirst(new DefaultCommandContextCloseListener(
                "jobRetry-check-unsubmit") {
                @Override
                public void closing(CommandContext commandContext) {
                    super.closing(commandContext);

                    String source = job.getSource();
                    JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
                    JobEntity checkJob = (JobEntity)strategy.findJob(job.getId(), false);

                    // Triggers when the job can no longer be found, when it is in the
                    // withdrawn/deleted business-job cache, or when it is a child job (id differs
                    // from its root id) whose root is in the withdrawn timer/dead-letter cache.
                    if (checkJob == null || // job 被删除
                    WfCacheHelper.existWithdrawDeleteBizJobs(checkJob.getEntityNumber(),
                        checkJob.getId()) ||
                    (!checkJob.getId().equals(checkJob.getRootJobId())
                        && WfCacheHelper.existWithdrawTimerOrDeadJobRootId(
                            checkJob.getEntityNumber(), checkJob.getRootJobId()))) { // 子 job 且实例已取回/删除
                        // 前面 newJobEntity 未保存，则直接删除定时作业
                        if (newJobEntity instanceof TimerJobEntity) {
                            commandContext.getTimerJobEntityManager().delete(newJobEntity.getId());
                        } else if (newJobEntity instanceof DeadLetterJobEntity) {
                            commandContext.getDeadLetterJobEntityManager().delete(newJobEntity.getId());
                        }

                        // 标记重试的异步作业为失败（但异常信息没有新产生的异常）
                        JobEntity inWfJob =
                            commandContext.getJobEntityManager().findById(job.getId());
                        // The original job may already be gone, so it is only annotated and
                        // removed from the executing queue when still found.
                        if (inWfJob != null) {
                            inWfJob.setExceptionMessage(String.format("%s;%s",
                                inWfJob.getExceptionMessage(), "current bill is unsubmit."));
                            commandContext.getJobEntityManager().update(inWfJob);
                            // 删除正在执行队列
                            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(
                                job.getEntityNumber(), job.getBusinessKey());
                        }
                    }
                }

            });
        }
    }

    /**
     * Adds the wait amount in the given calendar unit to the old date, or to the engine clock's
     * current time when the old date is null; for example oldDate 10:00, wait 2, unit
     * Calendar.HOUR gives 12:00.
     */
    protected Date calculateDueDate(CommandContext commandContext, int waitTimeInMinutes,
        Date oldDate, int calType) {

        Calendar newDateCal = new GregorianCalendar();
        if (oldDate != null) {
            newDateCal.setTime(oldDate);
        } else {
            newDateCal.setTime(
                commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        }
        newDateCal.add(calType, waitTimeInMinutes);
        return newDateCal.getTime();
    }

}
