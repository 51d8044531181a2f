/*
 * Moves workflow jobs toward execution and handles what happens when they fail. Workflow jobs go
 * to the scheduler's job dispatcher as batches of JobInfo, whose app id decides where they run. In
 * synchronous mode they go instead straight into a WfJobHandler on the current thread. The job
 * travels as a flat map that simplifyJob builds and extraToJobEntity reads back. Event-center jobs
 * take a separate path through sendMq: it checks a backlog limit, moves degraded jobs to the
 * dead-letter store and publishes the rest to retry, urgent or normal queues. handleFailedJob
 * turns an exception into a retry or dead-letter job, and sent counts feed per-minute devops
 * indicators.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.devopos.ProcessNotExistPoJo;
import kd.bos.workflow.devopos.ProcessNotExistReasonEnum;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.AddressJobFailListner;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToCreator;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFSubProcessException;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;

/**
 * Holds only static helpers and keeps no state beyond the logger, so callers never need an
 * instance.
 */
public class JobUtil {
    private static Log log = LogFactory.getLog(JobUtil.class);

    public JobUtil() {
    }

    /**
     * A null or empty list does nothing. Otherwise the whole list is dispatched as one batch, or,
     * in synchronous mode, each job is executed inline in list order before this method returns.
     */
    public static void sendJobToMQ(List<JobEntity> jobs) {
        if (jobs != null && !jobs.isEmpty()) {
            if (!WfUtils.isSyncRun()) {
                dispatchMqBatch(jobs);
            } else {
                // In synchronous mode no message leaves the process. Each job runs through
                // executeJob on the calling thread, so an exception from one job stops the jobs
                // after it.
                Iterator jobIterator = jobs.iterator();

                while(jobIterator.hasNext()) {
                    JobEntity job = (JobEntity)jobIterator.next();
                    executeJob(job);
                }
            }

        }
    }

    /**
     * Converts every job to a JobInfo and sends them in one dispatchBatch call. The StringBuilder
     * collects an id/type/rootId summary of each job, used only for the debug and error logs.
     */
    private static void dispatchMqBatch(List<JobEntity> jobs) {
        StringBuilder sb = new StringBuilder();
        List<JobInfo> jobInfos = new ArrayList(jobs.size());
        Iterator jobIterator = jobs.iterator();

        while(jobIterator.hasNext()) {
            JobEntity job = (JobEntity)jobIterator.next();
            jobInfos.add(getJobInfo(job));
            sb.append("[id=").append(job.getId()).append(", type=").append(job.getJobHandlerType()).append(", rootId=").append(job.getRootJobId()).append("],");
        }

        try {
            // Starts from the full batch size and subtracts the tasks the dispatcher reports as
            // failed. For example, 5 jobs with 2 failed tasks record 3 in the indicator.
            int successSizes = jobs.size();
            JobDispatcher dispatcher = (JobDispatcher)ServiceFactory.getService(JobDispatcher.class);
            JobDispatchBatchResult result = dispatcher.dispatchBatch((JobInfo[])jobInfos.toArray(new JobInfo[0]));
            if (!result.isSuccess()) {
                successSizes -= result.getFailTasks().size();
                sb.append("error to send jobs taskIds[").append(WfUtils.listToString(result.getFailTasks(), ",")).append("]");
            }

            // Reports the successful count to the per-minute "asyncMessageMinutelySend" indicator.
            // A count below 1 is dropped inside collectSendingToMqJobs.
            collectSendingToMqJobs("asyncMessageMinutelySend", successSizes);
            log.debug("successfully to send jobs[" + sb + "] to MQ!");
        } catch (Exception e) {
            // Any exception from the lookup or dispatch is logged and swallowed, so the caller
            // cannot tell that the jobs were not sent.
            log.error(String.format("error occurs when sending job[%s],error is [%s],stack is [%s]", sb, e.getMessage(), WfUtils.getExceptionStacktrace(e)));
        }

    }

    /**
     * Single-job form of the list method. It wraps the job in a one-element list so that the MQ
     * path and its logging and indicator stay the same as for a batch.
     */
    public static void sendJobToMQ(JobEntity job) {
        if (!WfUtils.isSyncRun()) {
            List<JobEntity> jobs = new ArrayList(1);
            jobs.add(job);
            dispatchMqBatch(jobs);
        } else {
            executeJob(job);
        }

    }

    /**
     * Builds the scheduler message for one job. The fixed task class name and the WORKFLOW job
     * type fix how the consumer runs it, and the serialized job goes into params under "job". The
     * app id is resolved in three ways, chosen by deployment mode and by whether the job has an
     * entity number.
     */
    private static JobInfo getJobInfo(JobEntity job) {
        JobInfo message = new JobInfo();
        message.setJobType(JobType.WORKFLOW);
        message.setName(job.getJobHandlerType());
        // The current request's user id must parse as a long. A null or non-numeric id throws
        // NumberFormatException here, before any message is sent.
        message.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        message.setTaskClassname("kd.bos.workflow.engine.Task");
        boolean independent = WfConfigurationUtil.isDeployIdependent();
        String entityNumber = job.getEntityNumber();
        // When deployment is not independent and the job names an entity, the app comes from that
        // entity's form metadata. If that lookup yields null, "wf" is used instead.
        if (!independent && WfUtils.isNotEmpty(entityNumber)) {
            String appId = getEntityAppId(entityNumber);
            if (appId != null) {
                message.setAppId(appId);
            } else {
                message.setAppId("wf");
            }

            log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s-%s]", job.getId(), message.getAppId(), appId == null ? "" : appId));
        } else if (!independent && Instance.isAppSplit()) {
            String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            if (WfUtils.isNotEmpty(jobHandlerConfiguration)) {
                Map<String, String> configuration = (Map)SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
                message.setAppId((String)configuration.get("appId"));
            }
        } else {
            // In an independent deployment every job is routed to "wf", whatever its entity.
            message.setAppId("wf");
            log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s]", job.getId(), message.getAppId()));
        }

        // The message number embeds the job id. For example, job 1001 gives "WF_1001_SKDJ_S".
        message.setNumber(String.format("WF_%s_SKDJ_S", job.getId()));
        message.setId(String.valueOf(job.getId()));
        Map<String, Object> params = new HashMap();
        params.put("job", simplifyJob(job));
        message.setParams(params);
        return message;
    }

    /**
     * Finds the app that owns an entity's form. It tries the form config first, then the entity
     * metadata, then maps the result through ServiceLookup. It returns null when nothing can be
     * resolved, and the caller then falls back to "wf".
     */
    private static String getEntityAppId(String entityNumber) {
        String appId = null;
        boolean isNoCodeBill = false;
        FormConfig formConfig = null;

        try {
            formConfig = FormMetadataCache.getFormConfig(entityNumber);
            appId = formConfig.getAppId();
            // No-code bills return "bos" at once, without the metadata fallback and without the
            // ServiceLookup mapping below.
            isNoCodeBill = "nocodebill".equalsIgnoreCase(formConfig.getModelType());
            if (isNoCodeBill) {
                return "bos";
            }

            // The form config may carry no app id. The data entity's app id is then the second
            // source.
            if (appId == null) {
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
                if (entity != null) {
                    appId = entity.getAppId();
                }
            }
        } catch (Exception e) {
            // An exception, for example from a null form config, is logged rather than thrown. The
            // method then goes on with whatever app id it had found before the failure, which may
            // be null.
            log.error(String.format("getFormConfig error. EntityNumber: %s, Error: %s", entityNumber, WfUtils.getExceptionStacktrace(e)));
        }

        // The app id found from metadata is mapped to the app that actually serves it. The logged
        // pair shows the id before and after this mapping.
        if (appId != null && !isNoCodeBill) {
            String t = appId;
            appId = ServiceLookup.getServiceAppId(appId);
            log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s]", t, appId == null ? "" : appId));
        }

        return appId;
    }

    /**
     * Flattens the job into a map under fixed keys so it can travel in the message params.
     * extraToJobEntity reads these same key names back.
     */
    public static Object simplifyJob(JobEntity job) {
        // Sized for 50 entries, which leaves room above the keys written below.
        Map<String, Object> ret = new HashMap(50);
        ret.put("id", job.getId());
        ret.put("businessKey", job.getBusinessKey());
        ret.put("operation", job.getOperation());
        ret.put("jobType", job.getJobType());
        ret.put("jobHandlerType", job.getJobHandlerType());
        ret.put("executionId", job.getExecutionId());
        ret.put("jobHandlerConfiguration", job.getJobHandlerConfiguration());
        ret.put("processInstanceId", job.getProcessInstanceId());
        ret.put("processDefinitionId", job.getProcessDefinitionId());
        ret.put("entityNumber", job.getEntityNumber());
        ret.put("lockOwnerId", job.getLockOwnerId());
        ret.put("retries", job.getRetries());
        ret.put("elementId", job.getElementId());
        ret.put("repeat", job.getRepeat());
        ret.put("dueDate", job.getDuedate());
        ret.put("srcJobId", job.getSrcJobId());
        ret.put("rootTraceNo", job.getRootTraceNo());
        ret.put("source", job.getSource());
        ret.put("executor", job.getExecutor());
        ret.put("success", job.isSuccess());
        ret.put("endtime", job.getEndTime());
        ret.put("duration", job.getDuration());
        ret.put("state", job.getState());
        ret.put("rootJobId", job.getRootJobId());
        ret.put("biztraceno", job.getBizTraceNo());
        return ret;
    }

    /**
     * Rebuilds a JobEntityImpl from a map shaped like simplifyJob's output. Each value is cast
     * directly, so ids, duration and rootJobId must be Long, retries Integer, and dueDate and
     * endtime Date, or a ClassCastException is thrown. Missing keys leave the matching fields
     * null.
     */
    public static JobEntity extraToJobEntity(Map jsonObject) {
        JobEntityImpl job = new JobEntityImpl();
        job.setId((Long)jsonObject.get("id"));
        job.setBusinessKey((String)jsonObject.get("businessKey"));
        job.setOperation((String)jsonObject.get("operation"));
        job.setJobType((String)jsonObject.get("jobType"));
        job.setJobHandlerType((String)jsonObject.get("jobHandlerType"));
        job.setExecutionId((Long)jsonObject.get("executionId"));
        job.setJobHandlerConfiguration((String)jsonObject.get("jobHandlerConfiguration"));
        job.setEntityNumber((String)jsonObject.get("entityNumber"));
        job.setProcessInstanceId((Long)jsonObject.get("processInstanceId"));
        job.setProcessDefinitionId((Long)jsonObject.get("processDefinitionId"));
        job.setRetries((Integer)jsonObject.get("retries"));
        job.setLockOwnerId((String)jsonObject.get("lockOwnerId"));
        job.setElementId((String)jsonObject.get("elementId"));
        job.setRepeat((String)jsonObject.get("repeat"));
        job.setDuedate((Date)jsonObject.get("dueDate"));
        job.setSrcJobId((Long)jsonObject.get("srcJobId"));
        job.setRootTraceNo((String)jsonObject.get("rootTraceNo"));
        job.setSource((String)jsonObject.get("source"));
        job.setState((String)jsonObject.get("state"));
        job.setDuration((Long)jsonObject.get("duration"));
        job.setEndTime((Date)jsonObject.get("endtime"));
        job.setSuccess((Boolean)jsonObject.get("success"));
        job.setExecutor((String)jsonObject.get("executor"));
        job.setRootJobId((Long)jsonObject.get("rootJobId"));
        return job;
    }

    /**
     * Claims the job for this executor: the lock expires the configured number of minutes after
     * the engine clock's current time. For example, at 10:00 with a 5-minute setting, the lock
     * expires at 10:05.
     */
    public static void setJobLockProperty(ExecuteJob entity, ProcessEngineConfigurationImpl processEngineConfiguration, AsyncExecutor asyncExecutor) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(processEngineConfiguration.getClock().getCurrentTime());
        // 12 is Calendar.MINUTE
        gregorianCalendar.add(12, processEngineConfiguration.getAsyncJobLockTimeInMinutes());
        entity.setLockExpirationTime(gregorianCalendar.getTime());
        // The owner id comes from the async executor, so a lock can be traced to the executor that
        // set it.
        entity.setLockOwnerId(asyncExecutor.getLockOwner());
    }

    /**
     * Records a job failure. In testing, the job is saved as errored and moved straight to the
     * dead-letter store. Otherwise, the failed-job command factory decides the job's new form, in
     * its own transaction, and dead letters may trigger suspension and alerts before a failure
     * event is dispatched.
     */
    public static void handleFailedJob(final ProcessEngineConfigurationImpl processEngineConfiguration, final ExecuteJob job, final Throwable exception) {
        // The testing path applies only to JobEntity instances. Any other ExecuteJob always takes
        // the retry or dead-letter path below.
        if (WfUtils.isTesting() && job instanceof JobEntity) {
            ((JobEntity)job).setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
            ((JobEntity)job).setState(JobStateEnum.ERRORED.getNumber());
            ((JobEntity)job).setEndTime(WfUtils.now());
            // Duration is the end time minus the creation time, in milliseconds. For example, a
            // job created at 10:00:00.000 that fails at 10:00:02.500 records 2500.
            job.setDuration(((JobEntity)job).getEndTime().getTime() - job.getCreateDate().getTime());
            ((JobEntity)job).setSuccess(false);
            // The errored state is saved by its own command before the move, so it is already
            // stored when the dead-letter command runs.
            processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd(job));
            // The dead-letter move and its handling run together in one command context, which is
            // handed to handleDeadLetterJob.
            processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
                public Void execute(CommandContext commandContext) {
                    DeadLetterJobEntity newJobEntity = processEngineConfiguration.getJobManager().moveJobToDeadLetterJob(job, exception);
                    DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
                    return null;
                }
            });
        } else {
            // Wraps the failure in a context exception that carries process details. That
            // exception decides below whether to retry, suspend or alert.
            processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
                public Void execute(CommandContext commandContext) {
                    WFEngineException engineException = ExceptionUtil.createContextException(exception, job);
                    // The failed-job command runs in a new transaction, separate from the one this
                    // command context opens.
                    CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                    FailedJobCommandFactory failedJobCommandFactory = commandContext.getFailedJobCommandFactory();
                    // Takes the process definition id from the exception when the job lacks one,
                    // before the factory builds its command from the job.
                    if (job.getProcessDefinitionId() == null) {
                        job.setProcessDefinitionId(engineException.getProcessDefId());
                    }

                    // The factory picks the command from the job and exception. Its result is the
                    // job's new form, and only a DeadLetterJobEntity result leads to error
                    // processing.
                    Command<Object> cmd = failedJobCommandFactory.getCommand(job, engineException);
                    AbstractJobEntity newJobEntity = (AbstractJobEntity)processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);
                    // Error processing also needs a handler type that RuntimeUtil marks as needing
                    // exception handling, and a JobEntity, since doProcessError reads JobEntity
                    // fields.
                    if (newJobEntity instanceof DeadLetterJobEntity && RuntimeUtil.needHandleException(job.getJobHandlerType()) && job instanceof JobEntity) {
                        this.doProcessError(processEngineConfiguration, (JobEntity)job, exception, commandContext, engineException, newJobEntity);
                    }

                    // The failure event is dispatched only when the dispatcher is enabled. An
                    // error while dispatching is logged as a warning so it does not mask the
                    // original job failure.
                    if (commandContext.getEventDispatcher().isEnabled()) {
                        try {
                            commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE, job.getJobHandlerType(), job.getJobHandlerConfiguration(), job, engineException));
                        } catch (Exception ignore) {
                            JobUtil.log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                        }
                    }

                    return null;
                }

                // Handles a job that has become a dead letter. It either suspends, which requires
                // the exception to ask for suspension and the process not to be a business flow,
                // or it sends alarm messages. Address-process-event jobs also register a close
                // listener and may log a missing process.
                private void doProcessError(ProcessEngineConfigurationImpl processEngineConfiguration, JobEntity job, Throwable exception, CommandContext commandContext, WFEngineException engineException, AbstractJobEntity newJobEntity) {
                    boolean bizFlow = false;
                    ExecutionEntity exec = null;
                    // A job is treated as a business flow only if it has a process instance, that
                    // instance can be found, and its process type is BizFlow. Otherwise bizFlow
                    // stays false.
                    if (WfUtils.isNotEmpty(job.getProcessInstanceId()) && (exec = commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId())) != null && ModelType.BizFlow.name().equalsIgnoreCase(exec.getProcessType())) {
                        bizFlow = true;
                    }

                    // Business flows are never suspended here, even when the exception asks for
                    // suspension.
                    boolean suspendProc = engineException.needsSuspendProinstance() && !bizFlow;
                    // The handler configuration of address jobs must be JSON with a "variables"
                    // map. A missing map throws NullPointerException on the next lookup.
                    if ("address-process-event".equals(job.getJobHandlerType())) {
                        String configuration = job.getJobHandlerConfiguration();
                        Map<String, Object> payload = (Map)SerializationUtils.fromJsonString(configuration, Map.class);
                        Map<String, Object> variables = (Map)payload.get("variables");
                        Object o = variables.get("jobAction");
                        // The listener is added to the command context and runs when that context
                        // closes.
                        commandContext.addCloseListener(new AddressJobFailListner(job));
                        // Only an address job whose jobAction is not "createSubProcess" is
                        // recorded as a process that was not entered.
                        if (!"createSubProcess".equals(o)) {
                            this.logProcessNotExist(job);
                        }
                    }

                    // On the suspend path the order matters. First the dead letter is handled,
                    // then the parent process is suspended and durations are recorded, and only
                    // then are admins and starters notified.
                    if (engineException != null && engineException.needsSuspendProinstance() && suspendProc) {
                        DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
                        this.suspendParentProcess(job, exception, commandContext);
                        DeadLetterJobHandler.recordDurationDetail(commandContext, (DeadLetterJobEntity)newJobEntity);
                        WfSuspendUtil.sendMessageToAdmin(commandContext, job, engineException);
                        // With a process instance the start user is messaged. Without one, the
                        // creator is messaged about the dead-letter job instead.
                        if (job.getProcessInstanceId() != null) {
                            WfSuspendUtil.sendMessageToStartUser(commandContext, job);
                        } else {
                            (new SendMessageToCreator(job, (DeadLetterJobEntity)newJobEntity, engineException)).execute(commandContext);
                        }

                        // When the BEC event dispatcher is on, an after-error-suspend event is
                        // fired. Its payload carries the bill number only if the process execution
                        // can still be found.
                        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                            Map<String, Object> jsonMap = new HashMap();
                            ExecutionEntity execut = commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId());
                            if (execut != null) {
                                jsonMap.put("billNo", execut.getBillNo());
                            }

                            (new EventTriggerCmd("wf.AfterProcessErrorSuspendEvent", newJobEntity, jsonMap)).execute(commandContext);
                        }
                    } else if (engineException != null && engineException.needsSendAlarmMsg()) {
                        (new SendMessageToAdminsCmd(job, false, engineException)).execute(commandContext);
                        // Alarm-only path: admins are messaged without suspension, and the
                        // recipient is chosen as on the suspend path.
                        if (job.getProcessInstanceId() != null) {
                            WfSuspendUtil.sendMessageToStartUser(commandContext, job);
                        } else {
                            (new SendMessageToCreator(job, (DeadLetterJobEntity)newJobEntity, engineException)).execute(commandContext);
                        }
                    }

                }

                // Records in devops that a bill submitted through an address job did not enter a
                // process. It also notifies the submitter and stores the alarm log id on the same
                // record.
                private void logProcessNotExist(JobEntity job) {
                    try {
                        String entityNumber = job.getEntityNumber();
                        WorkflowDevopsService devopsService = WorkflowDevopsService.create();
                        // Returns at once for entities that devops has not marked for this
                        // logging.
                        boolean needLogProcessNotExist = devopsService.needLogProcessNotExist(entityNumber);
                        if (!needLogProcessNotExist) {
                            return;
                        }

                        ProcessNotExistPoJo poJo = new ProcessNotExistPoJo();
                        // The bill is loaded by business key. A null result fails later, at
                        // getDataEntityType, and that failure is caught below.
                        DynamicObject businessModel = BusinessDataServiceHelper.loadSingle(job.getBusinessKey(), entityNumber);
                        poJo.setErrorReason(ProcessNotExistReasonEnum.ERROR_ADDRESS);
                        poJo.setBusinessKey(job.getBusinessKey());
                        poJo.setEntityNumber(entityNumber);
                        String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                        poJo.setBillno(billNo);
                        poJo.setOperate(job.getOperation());
                        String configuration = job.getJobHandlerConfiguration();
                        ObjectMapper JSON = new ObjectMapper();
                        // The handler configuration is parsed again here with Jackson, so that
                        // only its "variables" part can be written back out as a JSON string.
                        Map<String, Object> map = (Map)JSON.readValue(configuration, new TypeReference<Map<String, Object>>() {
                        });
                        poJo.setVariables(JSON.writeValueAsString(map.get("variables")));
                        // The submitter is the initiator taken from the job's handler
                        // configuration.
                        Long initiator = HandlerConfig.build(job).acquireInitiator();
                        poJo.setSubmitterId(initiator);
                        poJo.setSubmitTime(WfUtils.now());
                        poJo.setDeadLetterId(job.getId());
                        poJo.setEntraBillName(businessModel.getDataEntityType().getDisplayName());
                        // The notification must run before the log entry is written, because the
                        // entry stores the returned alarm message log id.
                        Long alarmMsgLogId = devopsService.notifySubmitterProcessNotEntered(businessModel, poJo);
                        poJo.setAlarmMsgSendLogId(alarmMsgLogId);
                        devopsService.logProcessNotExist(poJo);
                    } catch (Exception e) {
                        // Any failure is logged only at debug level and is not rethrown, so this
                        // logging never breaks failure handling.
                        JobUtil.log.debug("I have been try my best to build it......" + e.getMessage());
                    }

                }

                // When the failed job's execution was started by a call activity in a parent that
                // is still active, the parent is stopped as well. An AuditFlow parent is
                // suspended; any other parent gets a do-nothing dead-letter job.
                private void suspendParentProcess(JobEntity job, Throwable exception, CommandContext commandContext) {
                    ExecutionEntity superExecution = null;
                    ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
                    ExecutionEntity execution = entityManager.findById(job.getExecutionId());
                    // Every condition must hold: the execution exists, it has a super execution,
                    // that super execution is ACTIVE, and its current element is a CallActivity.
                    if (execution != null && (superExecution = execution.getSuperExecution()) != null && ManagementConstants.ACTIVE.getStateCode().equals(superExecution.getSuspensionState()) && superExecution.getCurrentFlowElement() instanceof CallActivity) {
                        // The child's exception message is wrapped as a sub-process error, and its
                        // localized text becomes the parent's suspend reason.
                        WFSubProcessException newException = new WFSubProcessException(null, WFErrorCode.subProcessException(), exception.getMessage());
                        ILocaleString suspendReason = WfUtils.getMultiLangValue(newException.getMessage());
                        if (ModelType.AuditFlow.name().equalsIgnoreCase(superExecution.getProcessType())) {
                            (new SuspendProcessInstanceCmd(superExecution.getProcessInstanceId(), suspendReason, newException.getType())).execute(commandContext);
                        } else {
                            // A parent that is not an audit flow is not suspended. Instead it gets
                            // a do-nothing dead-letter job carrying the same reason.
                            DeadLetterJobEntity dd = commandContext.getJobManager().createParentBizFlowDonothingDeadLetterJob(superExecution, suspendReason);
                            commandContext.getDeadLetterJobEntityManager().insert(dd);
                        }
                    } else {
                        // Logs the execution id when no eligible parent is found.
                        JobUtil.log.debug(String.format("execution is null or current element is not CallActivity or parent process is bizflow! %s", job.getExecutionId()));
                    }

                }
            });
        }
    }

    /**
     * Runs a job inline through the same JobInfo and MessageInfo shapes that the MQ path builds,
     * so WfJobHandler sees the same input in both modes.
     */
    private static void executeJob(JobEntity job) {
        WfJobHandler jobHandler = new WfJobHandler();
        JobInfo jobInfo = getJobInfo(job);
        RequestContext context = RequestContext.get();
        MessageInfo messageInfo = getMessageInfo(context, jobInfo);
        // The job info is taken back out of the message body, where getMessageInfo stored it under
        // "job".
        jobHandler.execute(context, messageInfo, messageInfo.fetchJobInfo());
    }

    /**
     * Wraps the JobInfo as a WorkFlowJOB message tagged with the request's tenant and account. The
     * job info's id becomes the task id.
     */
    private static MessageInfo getMessageInfo(RequestContext context, JobInfo jobInfo) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("JOB");
        messageInfo.setTaskId(jobInfo.getId());
        messageInfo.setMessageType(MessageType.WorkFlowJOB);
        messageInfo.setTenantId(context.getTenantId());
        messageInfo.setAccountId(context.getAccountId());
        Map<String, Object> body = new HashMap();
        body.put("job", jobInfo);
        messageInfo.setBody(body);
        return messageInfo;
    }

    /**
     * True only when this thread has a workflow trace with job info and a current job id.
     */
    public static boolean isInJobThread() {
        return WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null && WfTraceType.get().getJobInfo().getCurrentJobId() != null;
    }

    /**
     * Compares with equals because the ids are Long objects. Outside a job thread it returns false
     * without comparing.
     */
    public static boolean isCurrentThreadJob(Long jobId) {
        return isInJobThread() ? ((WfTraceType.get()).getJobInfo()).getCurrentJobId().equals(jobId) : false;
    }

    protected static WorkflowService getWFService() {
        return (WorkflowService)kd.bos.workflow.service.impl.ServiceFactory.getService(WorkflowService.class);
    }

    /**
     * Publishes event jobs to the normal or urgent queues, or to the slow queue where
     * configuration asks for it.
     */
    public static void sendMqDirect(List<? extends ExecuteJob> jobs) {
        sendMq(jobs, false);
    }

    /**
     * Retry form: isRetry forces every job onto the retry queue, whatever the per-process queue
     * settings.
     */
    public static void sendRetryMqDirect(List<? extends ExecuteJob> jobs) {
        sendMq(jobs, true);
    }

    /**
     * Publishes event jobs straight to MQ. Each non-null job is either counted as suspended,
     * because its process is downgraded or its subscription is degraded, or it is published.
     * Publishers are created lazily per queue kind and closed in finally, even when sending fails.
     */
    private static void sendMq(List<? extends ExecuteJob> jobs, boolean isRetry) {
        // Publishers are cached by key so that each queue kind opens one publisher per call.
        Map<String, MessagePublisher> publisherMap = new HashMap();

        try {
            // When the event MQ backlog is over the threshold, nothing is sent and no counts are
            // recorded. The jobs stay unsent and are not moved to the dead-letter store.
            if (!EvtCacheHelper.ifCanSendEventMqDirectly()) {
                log.debug(String.format("事件中心存量MQ大于阈值[%s]不发送", WfConfigurationUtil.getSendEvtMqThreshold()));
                return;
            }

            // Read once per call, so every job in the batch uses the same sub-app routing
            // decision.
            boolean ifEvtNeedSubApp = WfConfigurationUtil.isEvtNeedSubApp();
            int suspendCount = 0;
            Iterator jobIterator = jobs.iterator();

            while(jobIterator.hasNext()) {
                ExecuteJob job = (ExecuteJob)jobIterator.next();
                // Null entries are skipped without being published or counted as suspended.
                if (job == null) {
                    continue;
                }

                // A downgraded process instance counts as suspended and is not published.
                if (WfConfigurationUtil.ifNeedDownGrade(job.getProcessInstanceId())) {
                    ++suspendCount;
                } else if (suspendJobs(job)) {
                    ++suspendCount;
                } else {
                    // The handler configuration is cleared on the caller's job object before
                    // publishing, so the message carries no configuration and the caller sees the
                    // cleared value afterwards.
                    job.setJobHandlerConfiguration("");
                    boolean ifNeedAddUrgentQueue = false;
                    // Retries always use the slow/retry queue. The urgent check runs only when the
                    // slow queue is not chosen, so slow wins over urgent.
                    boolean ifNeedAddSlowQueue = isRetry || WfConfigurationUtil.ifNeedAddSlowQueue(job.getProcessInstanceId());
                    if (!ifNeedAddSlowQueue) {
                        ifNeedAddUrgentQueue = WfConfigurationUtil.ifNeedAddUrgentQueue(job.getProcessInstanceId());
                    }

                    // getKey picks the first name for slow or retry, the second for urgent, and
                    // the third otherwise. For example, an urgent non-retry job goes to
                    // "kd.bos.bec.engine.job_queue_urgent".
                    String queueKey = getKey(ifNeedAddSlowQueue, ifNeedAddUrgentQueue, new String[]{"kd.bos.bec.engine.job_queue_retry", "kd.bos.bec.engine.job_queue_urgent", "kd.bos.bec.engine.job_queue"});
                    // The EvtJobEntity cast means every job reaching this point must be an event
                    // job whenever sub-app routing is enabled.
                    if (ifEvtNeedSubApp) {
                        // Only a send with sub-app routing enabled can use a partition
                        // publisher, keyed by app id, and only when the resolved app is not "wf";
                        // every other job falls through to the simple publisher below.
                        String appNumForSubApp = getAppNum(((EvtJobEntity)job).getAppNumForSubApp());
                        boolean ifRealNeedSubApp = !"wf".equals(appNumForSubApp);
                        if (ifRealNeedSubApp) {
                            String key = getKey(ifNeedAddSlowQueue, ifNeedAddUrgentQueue, new String[]{"retrySendMqSubApp", "urgentSendMqSubApp", "sendMqDirectSubApp"});
                            // The partition publisher is created once per key and then reused for
                            // later jobs in the same batch.
                            if (publisherMap.get(key) == null) {
                                publisherMap.put(key, MQFactory.get().createPartitionPublisher("workflow", queueKey, PartitionStrategy.APP_ID));
                            }

                            ((MessagePublisher)publisherMap.get(key)).publish(job, appNumForSubApp);
                            log.debug(String.format("%1$s-%2$s-%3$s-%4$s", key, queueKey, appNumForSubApp, job.getId()));
                            continue;
                        }
                    }

                    // The publisher key uses the same slow/urgent choice as the queue, so each key
                    // always maps to a single queue.
                    String key = getKey(ifNeedAddSlowQueue, ifNeedAddUrgentQueue, new String[]{"retrySendMq", "urgentSendMq", "sendMqDirect"});
                    if (publisherMap.get(key) == null) {
                        publisherMap.put(key, MQFactory.get().createSimplePublisher("workflow", queueKey));
                    }

                    ((MessagePublisher)publisherMap.get(key)).publish(job);
                    log.debug(String.format("%1$s-%2$s-%3$s", key, queueKey, job.getId()));
                }
            }

            // Suspended jobs are subtracted from the list size. For example, 10 jobs with 3
            // suspended record 7 in the minutely indicator and in the daily direct-send total.
            int realSendCount = jobs.size() - suspendCount;
            if (realSendCount > 0) {
                collectSendingToMqJobs("becAsyncMessageMinutelySend", realSendCount);
                EvtCacheHelper.incSentEventMqDirectlyDayAmount(realSendCount);
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            // Closes every publisher created during this call, whether the loop finished or threw.
            Iterator entryIterator = publisherMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, MessagePublisher> entry = (Map.Entry)entryIterator.next();
                MessagePublisher publisher = (MessagePublisher)entry.getValue();
                if (publisher != null) {
                    publisher.close();
                }
            }

        }

    }

    /**
     * Picks one of three names by priority: the first flag selects arr[0], otherwise the urgent
     * flag selects arr[1], otherwise arr[2]. The array must have at least three entries.
     */
    private static String getKey(boolean isRetry, boolean ifNeedAddUrgentQueue, String[] arr) {
        if (isRetry) {
            return arr[0];
        } else {
            return ifNeedAddUrgentQueue ? arr[1] : arr[2];
        }
    }

    /**
     * Resolves the app that should receive an event job. Empty app numbers and the reserved
     * numbers listed fall back to "wf", and so does any app not listed in the "registedAppIds"
     * system property.
     */
    private static String getAppNum(String appNum) {
        // The reserved numbers are compared ignoring case, but the lookup in the registered list
        // below is case-sensitive.
        if (!WfUtils.isEmpty(appNum) && !appNum.equalsIgnoreCase("bec") && !appNum.equalsIgnoreCase("wfs") && !appNum.equalsIgnoreCase("wftask") && !appNum.equalsIgnoreCase("bpm")) {
            // The property is a comma-separated list of registered app ids. If it is blank, every
            // job goes to "wf".
            String registeredAppIds = System.getProperty("registedAppIds");
            if (StringUtils.isBlank(registeredAppIds)) {
                return "wf";
            } else {
                // Ids are split on commas without trimming. For example, with "app1,app2", "app2"
                // is kept and "app3" becomes "wf".
                List<String> registeredAppIdArray = Arrays.asList(registeredAppIds.split(","));
                if (registeredAppIdArray == null) {
                    return "wf";
                } else {
                    return registeredAppIdArray.contains(appNum) ? appNum : "wf";
                }
            }
        } else {
            return "wf";
        }
    }

    /**
     * Moves a job whose subscription is degraded to the dead-letter store, in a new transaction,
     * instead of sending it. It returns true whenever degradation applies, even if the move fails,
     * so the job is never published.
     */
    private static boolean suspendJobs(ExecuteJob job) {
        // The job must be an EvtJobEntity, since its subscription id decides whether degradation
        // applies.
        if (WfConfigurationUtil.ifNeedDegrade(((EvtJobEntity)job).getSubscriptionId())) {
            try {
                String info = String.format(ResManager.loadKDString("Job[%s]发送时被降级处理，不消费。", "BizEventConsumer_10", "bos-wf-engine"), job.getId());
                log.debug(String.format("Job[%s]发送时被降级处理，不消费。", job.getId()));
                WFEngineException e = new WFEngineException("", new Exception(info));
                e.setType("handleSuspend");
                ProcessEngineConfigurationImpl pf = Context.getCommandContext().getProcessEngineConfiguration();
                // Needs an active command context on this thread to reach the engine
                // configuration. Without one, the resulting exception is caught and the job still
                // counts as suspended.
                CommandConfig commandConfig = pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd((EvtJobEntity)job, e));
                return true;
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
                log.warn(String.format("Job[%s]发送时被降级处理时失败。", job.getId()));
                // Returning true even after a failed move keeps the degraded job out of the queue.
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reports a count to the devops indicator named by captureNumber, under a minute-level time
     * dimension.
     */
    private static void collectSendingToMqJobs(String captureNumber, int size) {
        // Counts of zero or less are not reported.
        if (size >= 1) {
            // The pattern yyyyMMddHHmm gives a twelve-digit key per minute, so all sends within
            // the same minute share one dimension value.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            String dimValue = format.format(WfUtils.now());
            IndicatorInfo indicatorInfo = new IndicatorInfo(captureNumber, dimValue, size, true);
            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
        }
    }
}
