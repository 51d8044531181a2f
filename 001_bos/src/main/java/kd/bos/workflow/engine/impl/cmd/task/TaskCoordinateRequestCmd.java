/*
 * execute checks everything before it writes. It checks the task, then the sender's own open parts
 * (participant parts for a new request, coordinate parts when handing on), then checkUsers on the
 * chosen users. From the sender's parts it gathers the owners, and each chosen user gets one part
 * per owner through addPart plus one hand-off log. So two users handed on by a coordinator who was
 * asked by two participants make four parts and two logs. Handing on then removes the sender's
 * parts and to-do, after the new parts exist. Every error goes through error, which puts the
 * coordinate name first among the message arguments.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.common.base.Joiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * Asks users to coordinate a running task, that is to give their opinion on it. Each user gets a
 * "coordinate" part in the task and in its history, owned by the participant who asks ("ownerid")
 * and holding what he asks ("transferopinion"), a to-do, and a "coordinate" hand-off with its
 * operation log. A coordinator may instead hand his coordination on (isTaskCoordinate): the users
 * take over his open parts, for the participants who asked him, and his parts and to-do end. No
 * one can be asked who handles the task, has not yet replied to a request of it, or asks.
 */
public class TaskCoordinateRequestCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String COORDINATE = "coordinate";
    private static final String PARTICIPANT = "participant";

    private Long taskId;
    /**
     * Null counts as false, which means a fresh request.
     */
    private Boolean isTaskCoordinate;
    private List<Long> userIds;
    private ILocaleString coordinateMsg;
    /**
     * The sender is given by the caller and is not read from the request context.
     */
    private Long senderUserId;

    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long senderUserId) {
        this.taskId = taskId;
        this.isTaskCoordinate = isTaskCoordinate;
        this.userIds = userIds;
        this.coordinateMsg = coordinateMsg;
        this.senderUserId = senderUserId;
    }

    /**
     * Returns the text telling the sender it succeeded.
     */
    @Override
    public String execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
        boolean handOn = Boolean.TRUE.equals(isTaskCoordinate);
        // The part type looked up depends on the mode. A coordinator handing on must hold open
        // coordinate parts, and anyone else must be a participant.
        List<IdentityLinkEntity> senderParts = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, senderUserId, handOn ? COORDINATE : PARTICIPANT);
        if (senderParts.isEmpty()) {
            throw error(handOn
                    ? ResManager.loadKDString("您没有待处理的%s请求，不能转交。", "TaskCoordinateRequestCmd_1", "bos-wf-engine")
                    : ResManager.loadKDString("您不是任务的参与人，不能邀请%s。", "TaskCoordinateRequestCmd_2", "bos-wf-engine"));
        }
        // All users are checked before the first write, so one refused user leaves the task
        // unchanged.
        checkUsers();

        // the participants the new parts are for: the sender, or those who asked him
        List<Long> ownerIds = new ArrayList<>();
        // Owners are collected without repeats. For a fresh request the list is just the sender,
        // however many participant parts he has. When handing on it is each distinct owner of his
        // parts, so parts owned by A, A and B give [A, B].
        for (IdentityLinkEntity part : senderParts) {
            Long ownerId = handOn ? part.getOwnerId() : senderUserId;
            if (!ownerIds.contains(ownerId)) {
                ownerIds.add(ownerId);
            }
        }
        // One clock reading stamps every part and log of this call.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (Long userId : userIds) {
            // Each user is asked on behalf of every owner, so each owner later sees a reply to his
            // own request.
            for (Long ownerId : ownerIds) {
                addPart(commandContext, task, userId, ownerId, now);
            }
            // There is one hand-off log per user, not per owner. It is stored first and then
            // turned into an operation log.
            TaskHandleLogEntity handleLog = createHandleLog(task, userId, now, handOn);
            commandContext.getTaskHandleLogEntityManager().insert(handleLog);
            WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, handleLog, null, null);
        }
        if (handOn) {
            // The sender's parts are removed only after the new ones are in, and only when handing
            // on. A fresh request leaves his participant part alone.
            for (IdentityLinkEntity part : senderParts) {
                commandContext.getIdentityLinkEntityManager().delete(part);
            }
            List<Long> sender = new ArrayList<>();
            sender.add(senderUserId);
            commandContext.getMessageService().deleteToDo(taskId, sender);
        }
        // To-dos are created for all chosen users in one call.
        commandContext.getMessageService().createCoordinateToDo(taskId, userIds);
        // The success text names either the hand-on or the coordination, matching the mode.
        String name = handOn ? WFMultiLangConstants.getCoTransferName() : WfConfigurationUtil.getCoordinateName();
        return String.format(ResManager.loadKDString("%s成功。", "TaskCoordinateRequestCmd_3", "bos-wf-engine"), name);
    }

    /**
     * Refuses the sender himself, the task's participants and those still to reply to it.
     */
    private void checkUsers() {
        // Asking oneself is refused first, before any query runs.
        if (userIds.contains(senderUserId)) {
            throw error(ResManager.loadKDString("不能%s给自己，请重新设置。", "TaskCoordinateRequestCmd_4", "bos-wf-engine"));
        }
        List<String> participants = new ArrayList<>();
        List<String> coordinators = new ArrayList<>();
        // Only running parts are read, so a user who has already replied, and whose parts were
        // deleted, may be asked again. Any type other than participant counts as an open request.
        for (DynamicObject part : QueryServiceHelper.query("wf_participant", "userid,type",
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "in", userIds) })) {
            // Names are compared after localising, so two parts of one user list his name once.
            String name = WfUtils.getLocaleValue(WfUtils.findUserName(part.getLong("userid")));
            List<String> names = PARTICIPANT.equals(part.getString("type")) ? participants : coordinators;
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // Participants are reported before open requests, so when both occur only this first error
        // is seen.
        if (!participants.isEmpty()) {
            // %1$s takes the coordinate name that error puts first, and %2$s takes the joined
            // names, for example "A,B".
            throw error(ResManager.loadKDString("%2$s为任务参与人，不能邀请%1$s。", "TaskCoordinateRequestCmd_5",
                    "bos-wf-engine"), Joiner.on(",").join(participants));
        }
        if (!coordinators.isEmpty()) {
            throw error(ResManager.loadKDString("%2$s还未处理%1$s，不能再次邀请%1$s。", "TaskCoordinateRequestCmd_6",
                    "bos-wf-engine"), Joiner.on(",").join(coordinators));
        }
    }

    /**
     * Builds the argument array with the coordinate name in front. For example, args ["A,B"] give
     * [coordinate name, "A,B"]. With no args the array holds just the name, which the messages
     * with a single %s use.
     */
    private static WFTaskException error(String template, Object... args) {
        Object[] params = new Object[args.length + 1];
        params[0] = WfConfigurationUtil.getCoordinateName();
        System.arraycopy(args, 0, params, 1, args.length);
        return new WFTaskException(new ErrorCode("bos.wf.TaskCoordinate", template), params);
    }

    /**
     * The user's part, kept with the task, and its history (the same id).
     */
    private void addPart(CommandContext commandContext, TaskEntity task, Long userId, Long ownerId, Date now) {
        IdentityLinkEntity part = new IdentityLinkEntityImpl();
        // Task, instance, type and date go onto the row directly, while user, owner and opinion go
        // through the entity's setters.
        DynamicObject row = part.getDynamicObject();
        row.set("taskid", taskId);
        row.set("processinstanceid", task.getProcessInstanceId());
        row.set("type", COORDINATE);
        row.set("createdate", now);
        part.setUserId(userId);
        part.setUserName(WfUtils.findUserName(userId));
        part.setOwnerId(ownerId);
        part.setTransferOpinion(coordinateMsg);
        commandContext.getIdentityLinkEntityManager().insert(part);
        // The history row is filled by copying every property of the running row, its id included,
        // and each part is saved on its own.
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("wf_hiparticipant");
        for (String name : row.getPropertyNames()) {
            history.set(name, row.get(name));
        }
        SaveServiceHelper.save(new DynamicObject[] { history });
    }

    /**
     * The log's owner is the sender and its assignee is the asked user. A hand-on adds a note
     * naming it, and the activity name is taken as a locale string from the task's row.
     */
    private TaskHandleLogEntity createHandleLog(TaskEntity task, Long userId, Date now, boolean handOn) {
        TaskHandleLogEntity handleLog = new TaskHandleLogEntityImpl();
        handleLog.setType(COORDINATE);
        handleLog.setTaskId(taskId);
        handleLog.setProcessInstanceId(task.getProcessInstanceId());
        handleLog.setProcessDefinitionId(task.getProcessDefinitionId());
        handleLog.setBusinessKey(task.getBusinessKey());
        handleLog.setBillNo(task.getBillNo());
        handleLog.setActivityId(task.getTaskDefinitionKey());
        handleLog.setActivityName(task.getDynamicObject().getLocaleString("name"));
        handleLog.setOwnerId(senderUserId);
        handleLog.setAssigneeid(userId);
        handleLog.setAssignee(WfUtils.findUserName(userId));
        handleLog.setOpinion(coordinateMsg);
        handleLog.setCreateDate(now);
        handleLog.setModifyDate(now);
        if (handOn) {
            handleLog.setNote(new LocaleString(WFMultiLangConstants.getCoTransferName()));
        }
        return handleLog;
    }
}
