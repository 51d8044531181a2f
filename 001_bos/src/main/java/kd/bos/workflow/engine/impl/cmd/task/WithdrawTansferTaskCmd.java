/*
 * Withdraws a transferred workflow task so that it goes back to the user who transferred it.
 * execute runs withdrawTansfer on the task and, for a composite task, on each composed task the
 * owner holds; it then restores delegation and assignee data and may raise a BEC event.
 * withdrawTansfer rolls back participant rows, handle logs, identity links, rule relations and
 * to-dos, and fills the shared eventMap. Each call also registers a close listener that runs task
 * listeners once the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 
 * 撤回转办任务
 * 
 */
public class WithdrawTansferTaskCmd
implements Command<Void> {
    /**
     * Task being withdrawn; for a composite task its composed tasks are handled too.
     */
    private Long taskId;
    /**
     * User who made the transfer and now takes the task back.
     */
    private Long ownerId;
    /**
     * Payload for the BEC event, shared across withdrawTansfer calls; each call overwrites its
     * keys, so the event carries the last task processed.
     */
    private Map<String, Object> eventMap = new HashMap<>();

    public WithdrawTansferTaskCmd(Long taskId, Long ownerId) {
        this.taskId = taskId;
        this.ownerId = ownerId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Any exception, including IndexOutOfBounds when no identity link is found, ends up
        // wrapped in one WFTaskException.
        try {
            this.withdrawTansfer(commandContext, this.taskId, this.ownerId);
            // Composed tasks are found by composite id and owner, so only sub-tasks held by the
            // same owner are withdrawn along with it.
            if (TaskHelper.isComposeTask(this.taskId)) {
                List<Long> composedTaskIds = commandContext.getTaskEntityManager().findComposedTaskIdsByCompositeTaskIdAndUserId(this.taskId, this.ownerId);
                for (Long composedTaskId : composedTaskIds) {
                    this.withdrawTansfer(commandContext, composedTaskId, this.ownerId);
                }
            }
            TaskDelegateUtil.recoverTaskDelegate(commandContext, this.taskId, Boolean.TRUE, "recoverTransferTask");
            // Reloaded after the withdrawals, so the assignee and compensation updates below see
            // the rewritten participants.
            TaskEntity task = commandContext.getTaskEntityManager().findById(this.taskId);
            BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
            // 任务聚合表与待办数量的异步补偿数据
            TaskHelper taskHelper = Context.getCommandContext().getTaskHelper();
            taskHelper.gatherAsyncCompensationData(task, QuantitySummary.PLUS);
            // bec 事件
            if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAW_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
            }
            return null;
        }
        catch (Exception e) {
            // The message is a localized text with the configured transfer name filled into its %s
            // placeholder.
            ErrorCode errorCode = new ErrorCode("bos.wf.WithdrawTansferTask", String.format(ResManager.loadKDString("%s撤回失败。", "WithdrawTansferTaskCmd_1", "bos-wf-engine", new Object[0]) , WfConfigurationUtil.getTransferName()));
            WFTaskException taskExp = new WFTaskException(e, errorCode, e.getMessage());
            throw taskExp;
        }
    }

    /**
     * Reverses one transfer on a single task: finds the current transferee from the transfer
     * handle logs, deletes their coordinate and participant data, and rewrites the participant
     * identity links back to ownerId.
     */
    private void withdrawTansfer(CommandContext commandContext, Long taskId, Long ownerId) {
        // The log is written first, so it is recorded even if a later step throws and the command
        // fails.
        this.saveOperationLog(commandContext, taskId);
        Long transferId = null;
        List<Long> deleteTaskHandleLogIds = new ArrayList<Long>();
        Boolean isFindRecord = false;
        String[] types = new String[]{"transfer"};
        // Transfer logs are read ordered by createDate, so the loop below and the last-entry
        // lookup depend on that order.
        List<TaskHandleLogEntity> entities = commandContext.getTaskHandleLogEntityManager().getTaskHandleLogs(taskId, "createDate", types);
        int entitiesSize = entities.size();
        if (0 != entitiesSize) {
            // Collects the owner's first transfer and every later one, since later re-transfers
            // came from it. Example: logs X, owner, Y, in that order, collects owner and Y.
            for (TaskHandleLogEntity entity : entities) {
                if (!isFindRecord && ownerId.equals(entity.getOwnerId())) {
                    isFindRecord = true;
                }
                if (!isFindRecord) continue;
                deleteTaskHandleLogIds.add(entity.getId());
            }
            // The newest transfer's assignee is taken as the current holder; with no logs
            // transferId stays null and the filters below match on null.
            transferId = entities.get(entitiesSize - 1).getAssigneeid();
        }
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskid", "=", taskId);
        QFilter q3 = new QFilter("ownerid", "=", transferId);
        DeleteServiceHelper.delete("wf_participant", new QFilter[]{q1, q2, q3});
        QFilter q11 = new QFilter("type", "=", "coordinate");
        QFilter q12 = new QFilter("taskid", "=", taskId);
        QFilter q13 = new QFilter("ownerid", "=", transferId);
        DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[]{q12, q13, q11});
        // Coordinate rule relations are removed for ownerId here, whereas the participant tables
        // above are filtered by transferId.
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate", String.valueOf(ownerId));
        QFilter ownerFormatFilter2 = new QFilter("ownerid", "=", ownerId);
        QFilter[] ownerFormatFilters = new QFilter[]{q2, ownerFormatFilter2};
        // Matches any handle log type for this task and owner; the first entry's name format is
        // reused for the restored links, with an empty LocaleString when none exists.
        List<TaskHandleLogEntity> taskHandleLogEntity = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(ownerFormatFilters);
        ILocaleString ownerFormat = new LocaleString();
        if (taskHandleLogEntity != null && !taskHandleLogEntity.isEmpty()) {
            ownerFormat = taskHandleLogEntity.get(0).getOwnerFormat();
        }
        // Deleted only after ownerFormat is read above, in case that format came from a log in the
        // deletion list.
        commandContext.getTaskHandleLogEntityManager().deleteEntitiesByTaskHandleLogIds(deleteTaskHandleLogIds);
        String participantType = "participant";
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transferId, participantType);
        // Only the first matching link is rewritten; an empty list throws and goes to execute's
        // catch block.
        IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);
        // The owner marker is cleared when it is missing, not positive or equal to ownerId; any
        // other positive owner id is kept. The historic link below always gets 0.
        if (ownerId == null || identityLinkEntity.getOwnerId() == null || identityLinkEntity.getOwnerId() <= 0L || identityLinkEntity.getOwnerId().longValue() == ownerId.longValue()) {
            identityLinkEntity.setOwnerId(0L);
        }
        identityLinkEntity.setTransferOpinion(new LocaleString(""));
        identityLinkEntity.setUserId(ownerId);
        identityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
        identityLinkEntity.setUserNameFormatter(ownerFormat);
        identityLinkEntity.setReadTime(null);
        identityLinkEntity.setPriority(0);
        identityLinkEntityManager.update(identityLinkEntity);
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> entity1 = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transferId, participantType);
        HistoricIdentityLinkEntity historicIdentityLinkEntity = entity1.get(0);
        historicIdentityLinkEntity.setOwnerId(0L);
        historicIdentityLinkEntity.setTransferOpinion(new LocaleString(""));
        historicIdentityLinkEntity.setUserId(ownerId);
        historicIdentityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
        historicIdentityLinkEntity.setUserNameFormatter(ownerFormat);
        historicIdentityLinkEntity.setReadTime(null);
        historicIdentityLinkEntity.setPriority(0);
        historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
        commandContext.getTaskEntityManager().updateTaskParticipantName(taskId, transferId, ownerId);
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, taskEntity, transferId, ownerId);
        // Sizes differ when transfers older than the owner's exist or no log matched the owner.
        // Example: logs X, owner, Y give 2 of 3, so ownerId gets a "pass" relation; if the owner's
        // log is first, all 3 are deleted and none is added.
        if (deleteTaskHandleLogIds.size() != entitiesSize) {
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "pass");
        }
        this.dealWithOtherData(commandContext, transferId);
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transferId, "priority");
        ArrayList<Long> userIds = new ArrayList<Long>();
        userIds.add(transferId);
        // The transferee's to-do is removed and ownerId gets a withdraw-transfer to-do instead.
        commandContext.getMessageService().deleteToDo(taskId, userIds);
        ArrayList<Long> ownerIds = new ArrayList<Long>();
        ownerIds.add(ownerId);
        commandContext.getMessageService().createWithdrawTransferToDo(taskId, ownerIds);
        ActivitiEventDispatcher eventDispatcher = commandContext.getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            HashMap<String, Long> param = new HashMap<String, Long>();
            param.put("taskId", taskId);
            // In this event "ownerId" carries the transferee and "withdrawerId" carries the user
            // taking the task back.
            param.put("ownerId", transferId);
            param.put("withdrawerId", ownerId);
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_WITHDRAWTRANSFER, param));
        }
        // Reloaded after the updates above, so the event payload and listeners see current
        // business key, bill number and definition data.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        this.eventMap.put("taskId", taskId);
        this.eventMap.put("ownerId", ownerId);
        this.eventMap.put("busKey", task.getBusinessKey());
        this.eventMap.put("billNo", task.getBillNo());
        this.eventMap.put("entityNum", task.getEntityNumber());
        this.eventMap.put("transferId", transferId);
        final kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
        final String activitiId = task.getTaskDefinitionKey();
        // Task listeners run only after the command context closes; one listener is registered per
        // processed task, so a composite withdrawal fires several.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer"){

            @Override
            public void closed(CommandContext commandContext) {
                // Runs the "approverModify" listeners of the task's user task element, looked up
                // by its definition key in the process model.
                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask)process.getFlowElement(activitiId), task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
            }
        });
    }
    
    private void dealWithOtherData(CommandContext commandContext, Long transferId) {
    }

    /**
     * Records a "withdraw" operation log for the task, stamped with the engine clock and
     * attributed to the current request user.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");
        // The request user id is parsed as a long; a non-numeric id throws NumberFormatException,
        // which execute wraps like other failures.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回转交任务", "WithdrawTansferTaskCmd_2", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
