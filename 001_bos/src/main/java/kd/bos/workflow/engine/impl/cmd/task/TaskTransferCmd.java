/*
 * Finds the task and the owner's participant link, then rewrites that link and each matching
 * history link so they name the new user while keeping the owner's id. It then renames the
 * participant on the task itself, inserts a "transfer" hand-off log and derives the operation log
 * from it, and refreshes the present assignee on the task's history. Last, it moves the to-do. The
 * owner's display format must be read from the link before the link is rewritten, because the
 * hand-off log needs the owner's format and the rewrite overwrites it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * Transfers a running task from its owner, one of its participants, to another user: the owner's
 * part in the task (running and in its history) passes to the user, who holds it for the owner
 * with the owner's opinion; a "transfer" hand-off and its operation log are written (what
 * WithdrawTansferTaskCmd undoes), and the owner's to-do is removed. The flags say whether the
 * owner asked to follow the task afterwards (this build keeps no such subscriptions), whether the
 * transfer was made by the system (noted on the hand-off), and whether the user gets a to-do.
 */
public class TaskTransferCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Identity link type that marks a user's part in handling a task; both the running and the
     * history lookups filter on it, so links of other types are never touched.
     */
    private static final String PARTICIPANT = "participant";

    private Long taskId;
    private Long transferId;
    private ILocaleString transferOpinion;
    private Boolean subscribe;
    /**
     * The participant giving the task away: it selects the links to rewrite and is stored on them
     * as owner, so each rewritten link still shows whom the task came from.
     */
    private Long ownerId;
    private Boolean isAutoTransfer;
    private Boolean createToDo;

    public TaskTransferCmd(Long taskId, Long transferId, ILocaleString transferOpinion, Boolean subscribe,
            Long ownerId, Boolean isAutoTransfer, Boolean createToDo) {
        this.taskId = taskId;
        this.transferId = transferId;
        this.transferOpinion = transferOpinion;
        this.subscribe = subscribe;
        this.ownerId = ownerId;
        this.isAutoTransfer = isAutoTransfer;
        this.createToDo = createToDo;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task fails before anything is changed, so no link, log or to-do is written for
        // it.
        if (task == null) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, ownerId, PARTICIPANT);
        // This is the only check on the owner: anyone holding a participant link on the task
        // passes, and anyone else gets an error naming the transfer action, the owner and the
        // task.
        if (links.isEmpty()) {
            throw new WFTaskException(new ErrorCode("bos.wf.TaskTransfer", String.format(
                    "%s: the user %s does not handle the task %s.", WfConfigurationUtil.getTransferName(), ownerId, taskId)));
        }
        // Only the first matching running link is rewritten, while the history loop below rewrites
        // every matching history link.
        IdentityLinkEntity link = links.get(0);
        // Read now because the setters just below replace the formatter with the new user's name,
        // and the hand-off log must show the owner as formatted here.
        ILocaleString ownerFormat = link.getDynamicObject().getLocaleString("usernameformatter");
        // The new user's name serves both as plain name and as display format on the running and
        // the history links.
        ILocaleString transferName = WfUtils.findUserName(transferId);

        link.setUserId(transferId);
        link.setUserName(transferName);
        link.setUserNameFormatter(transferName);
        link.setOwnerId(ownerId);
        link.setTransferOpinion(transferOpinion);
        // Clearing the read time makes the task count as unread for the new user.
        link.setReadTime(null);
        commandContext.getIdentityLinkEntityManager().update(link);
        // The history links of the owner on this task get the same change, so the task's history
        // shows the new user together with the owner and opinion it came from.
        for (HistoricIdentityLinkEntity hiLink : commandContext.getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, PARTICIPANT)) {
            hiLink.setUserId(transferId);
            hiLink.setUserName(transferName);
            hiLink.setUserNameFormatter(transferName);
            hiLink.setOwnerId(ownerId);
            hiLink.setTransferOpinion(transferOpinion);
            hiLink.setReadTime(null);
            commandContext.getHistoricIdentityLinkEntityManager().update(hiLink);
        }
        // The participant names kept on the task itself change from the owner to the new user,
        // matching the rewritten links.
        commandContext.getTaskEntityManager().updateTaskParticipantName(taskId, ownerId, transferId);

        // The operation log is derived from the hand-off entity, so that entity is fully built and
        // inserted first.
        TaskHandleLogEntity handleLog = createHandleLog(commandContext, task, ownerFormat);
        commandContext.getTaskHandleLogEntityManager().insert(handleLog);
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, handleLog, null, null);

        // Passing null gives no explicit assignee; the history task's present assignee is
        // refreshed from the execution as it stands after the rewrite.
        BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
        // The owner's to-do is removed in every case, but the new user gets one only when
        // createToDo is exactly TRUE; null counts as false.
        commandContext.getMessageService().deleteToDo(taskId, Collections.singletonList(ownerId));
        if (Boolean.TRUE.equals(createToDo)) {
            commandContext.getMessageService().createTransferToDo(taskId, Collections.singletonList(transferId));
        }
        return null;
    }

    /**
     * Builds the unsaved hand-off record: the owner with the format read before the link changed,
     * the new user as assignee with a freshly looked-up name, the opinion, and one clock time for
     * both dates.
     */
    private TaskHandleLogEntity createHandleLog(CommandContext commandContext, TaskEntity task,
            ILocaleString ownerFormat) {
        // The time comes from the engine's clock, and the single value is used for both the
        // creation and the modification date.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        TaskHandleLogEntity handleLog = new TaskHandleLogEntityImpl();
        handleLog.setType("transfer");
        handleLog.setTaskId(taskId);
        handleLog.setProcessInstanceId(task.getProcessInstanceId());
        handleLog.setProcessDefinitionId(task.getProcessDefinitionId());
        handleLog.setBusinessKey(task.getBusinessKey());
        handleLog.setBillNo(task.getBillNo());
        handleLog.setActivityId(task.getTaskDefinitionKey());
        handleLog.setOwnerId(ownerId);
        handleLog.setOwnerFormat(ownerFormat);
        handleLog.setAssigneeid(transferId);
        handleLog.setAssignee(WfUtils.findUserName(transferId));
        handleLog.setOpinion(transferOpinion);
        handleLog.setCreateDate(now);
        handleLog.setModifyDate(now);
        // Null and false both leave the note empty; only a transfer made by the system is marked.
        if (Boolean.TRUE.equals(isAutoTransfer)) {
            handleLog.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "TaskTransferCmd_1", "bos-wf-engine"));
        }
        return handleLog;
    }
}
