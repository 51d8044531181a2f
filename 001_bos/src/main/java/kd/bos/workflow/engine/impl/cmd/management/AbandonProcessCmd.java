/*
 * Forcibly terminates a stuck process instance. execute validates the instance id, locates the
 * target execution, refuses if the business is still flowing, builds the dynType/dynName
 * variables, writes an operation log and hands the execution to TaskService.skipTaskAndContinue.
 * Inside a job thread, a missing instance id or execution is only logged so the async job ends
 * quietly; outside, both throw. getDestExecution prefers an execution blocked by a running-type
 * dead-letter job, then an active child execution, then a multi-instance root for an unfinished
 * YunzhijiaTask, and for business flows finally the first non-bill child. When the business flow
 * has running-type dead-letter jobs, skipTaskAndContinue is called with the suspend flag set.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WfTraceType;

/**
 * 强制作废业务流程（针对某些流程任务节点挂死卡住情况）
 */
public class AbandonProcessCmd implements Command<Void> {

    protected static Log logger = LogFactory.getLog(AbandonProcessCmd.class);
    protected Long proInstanceId;
    private ILocaleString cause;
    private String dynType;
    /**
     * Optional extra variables; when given, this same map is modified and passed on as the process
     * variables.
     */
    private Map<String, Object> param = null;
    /**
     * When supplied, getDestExecution uses it directly and skips scanning the child executions.
     */
    private ExecutionEntity executionEntity;

    public AbandonProcessCmd(Long proInstanceId) {
        this.proInstanceId = proInstanceId;
        // The default constructor path always uses "forceAbort" with no cause, so dynName is never
        // set.
        this.dynType = "forceAbort";
    }

    public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
    }
    
    
    public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType,
            Map<String, Object> param) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
    }
    
    public AbandonProcessCmd(ILocaleString cause, String dynType, Map<String, Object> param,
            ExecutionEntity execution) {
        this.proInstanceId = execution.getProcessInstanceId();
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
        this.executionEntity = execution;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Inside an async job thread a missing id is only logged, so the job ends without an
        // error; elsewhere the caller gets an exception.
        if (WfUtils.isEmpty(proInstanceId)) {
            if (JobUtil.isInJobThread()) { //处理流程异步作废情况
                logger.warn(String.format("processInstanceId[%s] is null", proInstanceId));
                return null;
            } else {
                throw new WFIllegalArgumentException(
                    ResManager.loadKDString("流程实例为空，无法处理。", "AbandonProcessCmd_1", "bos-wf-engine"));
            }
        }
        // Also returns null when the instance has no child executions and no fallback applies,
        // which usually means the process has already finished.
        ExecutionEntity destExecution = getDestExecution(commandContext);
        if(destExecution == null) {
            if (JobUtil.isInJobThread()) {
                logger.warn(String.format("processInstanceId[%s] cannot find execution,may be it is finished!", proInstanceId));
                return null;
            }
            logger.debug(String.format("processInstanceId[%s] cannot find execution", proInstanceId));
            throw new WFEngineException(ResManager.loadKDString("找不到可终止的执行实例。", "AbandonProcessCmd_2", "bos-wf-engine"));
        }

        boolean isRunning = false;
        // No-code flows are checked by process instance, others by business key, because the
        // running check differs per model type.
        if (ModelType.NoCodeFlow.name().equals(destExecution.getProcessType())) {
            //如果是无代码流程的流转判断
            isRunning = RuntimeUtil.isRunningByProcInst(commandContext, destExecution.getProcessInstanceId());
        }else {
            isRunning = RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey());
        }
        if (isRunning) {
            throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "AbandonProcessCmd_3", "bos-wf-engine"));
        }
        
        // The flag is removed from the caller's map so it is not passed on as a process variable.
        Object isRestartProcess = param == null ? null : param.remove("isRestartProcess");
        Map<String, Object> variables = param == null ? new HashMap<String, Object>() : param;
        if (WfUtils.isNotEmpty(cause)) {
            // A forced abort without the restart flag clears dynName even when a cause is given;
            // otherwise the cause is stored as JSON.
            if ("forceAbort".equals(dynType) && isRestartProcess == null) {
                variables.put("dynName", null);
            }else {
                variables.put("dynName", SerializationUtils.toJsonString(cause));
            }
        }
        // Written after dynName so it always reflects this command's type, overriding any dynType
        // in the passed map.
        variables.put("dynType", dynType);
        saveOperationLog(commandContext, destExecution);
        skipTaskAndContinue(commandContext, destExecution, variables);
        return null;
    }

    /**
     * Collects the execution ids of dead-letter jobs whose handler type counts as a running job;
     * these mark the node where the process is blocked.
     */
    protected ExecutionEntity getDestExecution(CommandContext commandContext) {
        List<DeadLetterJobEntity> deadLetterJobs = commandContext.getDeadLetterJobEntityManager()
            .findJobsByProcessInstanceId(proInstanceId);
        List<Long> deadLetterExeIds = new ArrayList<>(deadLetterJobs.size());
        for (DeadLetterJobEntity dljob : deadLetterJobs) {
            if (RuntimeUtil.isRunningJob(dljob.getJobHandlerType())) {
                deadLetterExeIds.add(dljob.getExecutionId());
            }
        }
        List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
            .findChildExecutionsByProcessInstanceId(proInstanceId);
        ExecutionEntity destExecution = executionEntity;
        ExecutionEntity firstExecution = null;
        boolean bizFlow = false;
        // The loop only runs when no execution was given; the list order matters, since bizFlow is
        // set only once the root execution (id equal to the instance id) has been visited.
        if (executionList != null && destExecution == null) {
            for (ExecutionEntity executionEntity : executionList) {
                logger.debug(String.format("deadLetterExeIds is [%s],executionEntityId is[%s],processInstanceId is[%s],is equal[%s]",
                    WfUtils.listToString(deadLetterExeIds, ","), executionEntity.getId(), executionEntity.getProcessInstanceId(), executionEntity.getId().equals(executionEntity.getProcessInstanceId())));
                // executionEntity.getId()==processInstanceId,主流程节点
                if (executionEntity.getId().equals(executionEntity.getProcessInstanceId())) {
                	//主节点，记录是否为业务流
                	bizFlow = ModelType.BizFlow.name().equalsIgnoreCase(executionEntity.getProcessType());
                    continue;
                }
                
                //独立子流程模型，最后一个子流程可能存在执行行Activie字段都是False，需要定义一个最后一个执行行作为目标执行行
                //仅针对独立子流程处理，其他模型不处理
                if (bizFlow 
            		&& !executionEntity.isBillExecution() && firstExecution == null) {
                    // Remembers only the first non-bill child seen after the root has marked the
                    // flow as a business flow; it is used only when nothing else is found.
                    firstExecution = executionEntity;
                }
               
                
                // 定位具体阻塞节点的执行实例
                if (destExecution == null || !deadLetterExeIds.contains(destExecution.getId())) {
                    // Once the target is a dead-letter execution it is kept; an earlier pick that
                    // is not dead-lettered is replaced by a later dead-letter match.
                    if (deadLetterExeIds.contains(executionEntity.getId())) {
                        destExecution = executionEntity;
                        // The transient variable lets later steps on the process instance see that
                        // it is being abandoned.
                        destExecution.getProcessInstance().setTransientVariable("processAbandon", "processAbandon");
                    }
                }
                
                // 非正在执行、父级或非子流程节点
                if (executionEntity.isActive() || !(executionEntity.getCurrentFlowElement() instanceof CallActivity)) {
                    logger.debug(String.format("destExecution is[%s],executionEntity.getParent() is[%s], executionEntity.isActive() is[%s]", destExecution, executionEntity.getParent(), executionEntity.isActive()));
                    // Fallback pick: the first active execution that has a parent, when no
                    // dead-letter execution has been chosen before it.
                    if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
                        destExecution = executionEntity;
                    }
                    logger.info(String.format("destExecution is[%s]...", destExecution));
                } else {
                    logger.debug(String.format("executionEntity.isActive is[%s],Instanceof is[%s]", executionEntity.isActive(), executionEntity.getCurrentFlowElement() instanceof CallActivity));
                }
            }
            logger.info(String.format("executionList.size[%s]", executionList.size()));
        }
        
        //多实例下的云之家任务节点尚未结束时，以多实例根执行实例为目标
        if(destExecution != null && destExecution.getParent() != null 
        		&& destExecution.getParent().isMultiInstanceRoot() && destExecution.getCurrentFlowElement() instanceof YunzhijiaTask){
        	// For a YunzhijiaTask inside a multi-instance body whose activity has not ended, the
        	// multi-instance root is targeted so the whole body is terminated.
        	HistoricActivityInstanceEntity historicActivityInstanceEntity = commandContext.getHistoricActivityInstanceEntityManager().findById(destExecution.getCurrentActInstId());
            if(historicActivityInstanceEntity.getEndTime() == null) {
        		logger.debug("executionEntity.isMultiInstanceRoot()");
        		destExecution = destExecution.getParent();
        	}
        }
        logger.debug(String.format("destExecution is[%s],,,", destExecution));
        //如果業務流是獨立子流程模型，最後一個子流程可能存在執行行Activie字段都是False，需要定義一個最後一個執行行作為目標執行行
        if(destExecution == null && bizFlow && firstExecution != null) {
        	// The chosen execution is marked active and saved so the skip step can act on it.
        	destExecution = firstExecution;
        	destExecution.setActive(true);
        	commandContext.getExecutionEntityManager().update(destExecution);
        }
        
        return destExecution;
    }
    /**
     * Records who terminated which node and through which client; the node's activity name and id
     * are stored only when there is no current task (null or 0).
     */
    private void saveOperationLog(CommandContext commandContext, ExecutionEntity destExecution) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        Long currentTaskId = destExecution.getCurrentTaskId();
        operationLog.setTaskId(destExecution.getCurrentTaskId());
        if (currentTaskId == null || currentTaskId.equals(0L)) {
            operationLog.setActivityName(destExecution.getActivityName());
            operationLog.setActivityId(destExecution.getActivityId());
        }
        operationLog.setProcInstId(proInstanceId);
        // A bill abort is logged as "billWithdraw"; every other dynType, including "forceAbort",
        // as "terminal_f".
        String type = "billAbort".equals(dynType) ? "billWithdraw" : "terminal_f";
        operationLog.setType(type);
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(cause);
        operationLog.setTerminalWay(calClient());
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
    /**
     * Any failure while building or writing the web log is caught and only logged as a warning, so
     * logging never interrupts the caller.
     */
    public void addWebLog(String entityNumber, String opName, String opDescription) {
        try {
            // 保存web日志
            AppLogInfo info = new AppLogInfo();
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            info.setBizAppID("a479ec06000000ac");
            info.setBizObjID(entityNumber);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(calClient());
            String clientIP;
            // The client IP is masked for batch requests and when the current trace type carries
            // job info; only other requests log the login IP.
            if ("batch".equals(RequestContext.get().getClient())) {
                clientIP = "******";
            }else {
                clientIP = WfTraceType.get() == null || WfTraceType.get().getJobInfo() == null ? RequestContext.get().getLoginIP() : "******";
            }
            info.setClientIP(clientIP);
            info.setOpName(opName);
            info.setOpDescription(opDescription);
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }
    
    /**
     * Maps the request client to "mobile" or "api"; any other value, including null, becomes
     * "web".
     */
    public String calClient() {
        String client = RequestContext.get().getClient();
        if ("mobile".equals(client)) {
            return "mobile";
        } else if ("api".equals(client)) {
            return "api";
        } else {
            return "web";
        }
    }

    /**
     * Decides the suspend flag for the skip: true if the instance is already suspended. For a
     * non-suspended business flow it is also true when the instance has any running-type
     * dead-letter job.
     */
    protected void skipTaskAndContinue(CommandContext commandContext,
        ExecutionEntity destExecution, Map<String, Object> variables) {
        TaskService taskService =
            commandContext.getProcessEngineConfiguration().getTaskService();
        Long curUserId = RequestContext.get().getCurrUserId();
        String suspensionState = destExecution.getProcessInstance().getSuspensionState();
        boolean isSuspend =
            ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState);
        if (!isSuspend
            && ModelType.BizFlow.name().equalsIgnoreCase(destExecution.getProcessType())) {
            QFilter qFProcInstId =
                new QFilter("processInstanceId", "=", destExecution.getProcessInstanceId());
            QFilter qTypes =
                new QFilter("jobHandlerType", "in", Arrays.asList(RuntimeUtil.getRunningJobStr()));
            Long deadLetterJobs = new CountEntityCmd("wf_deadletterjob",
                new QFilter[] {qFProcInstId, qTypes}).execute(commandContext);
            // For example, one matching "wf_deadletterjob" row for this instance gives a count of
            // 1, so the skip is done with isSuspend true.
            if (deadLetterJobs > 0) {
                isSuspend = true;
            }
        }
        taskService.skipTaskAndContinue(destExecution, curUserId, variables, isSuspend);
    }
}
