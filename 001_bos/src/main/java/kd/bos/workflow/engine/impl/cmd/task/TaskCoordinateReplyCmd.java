/*
 * Each step in execute runs in order: it checks the task and the user's open coordinate parts,
 * then saveComment writes the comment and passes its id to saveAttachments, and only then are the
 * parts and the to-do removed and the log written. The comment has to be saved before the
 * attachments because every attachment row stores the comment's id. One clock reading is shared by
 * the comment, the attachment rows and the log, so all of them carry the same time. The replying
 * user is always taken from the request context, since the constructor takes no user.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * The current user's reply to the requests to coordinate a running task: his opinion becomes his
 * comment of type "coordinate" in the task's group ("groupid"), replacing the one he left before
 * (a reply withdrawn, or to an earlier request), and the attachments replace his earlier ones
 * ("wf_hiattachment"); his open "coordinate" parts and his to-do end, and an operation log is
 * written. Only a user asked to coordinate the task, who has not yet replied, can reply.
 */
public class TaskCoordinateReplyCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String COORDINATE = "coordinate";
    private static final String ATTACHMENT_ENTITY = "wf_hiattachment";

    private Long taskId;
    private ILocaleString coordinateOpinion;
    private String richTextMessage;
    /**
     * What the user sends. The attachments may be null or empty, and his earlier attachments are
     * still removed in that case.
     */
    private List<HistoricAttachmentEntity> attachments;

    public TaskCoordinateReplyCmd(Long taskId, ILocaleString coordinateOpinion, String richTextMessage,
            List<HistoricAttachmentEntity> attachments) {
        this.taskId = taskId;
        this.coordinateOpinion = coordinateOpinion;
        this.richTextMessage = richTextMessage;
        this.attachments = attachments;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A task that the task manager cannot find fails here, before anything is written.
        if (task == null) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // There is one part for each participant who asked him, and this single reply ends all of
        // them.
        List<IdentityLinkEntity> parts = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, COORDINATE);
        // No open part means he was never asked or has already replied, because replying deletes
        // the parts below. The %s in the message is filled with the configured coordinate name.
        if (parts.isEmpty()) {
            throw new WFTaskException(new ErrorCode("bos.wf.TaskCoordinate", ResManager.loadKDString(
                    "您没有待处理的%s请求，不能回复。", "TaskCoordinateReplyCmd_1", "bos-wf-engine")),
                    WfConfigurationUtil.getCoordinateName());
        }
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        // The comment comes first because its id is written into every attachment row.
        CommentEntity comment = saveComment(commandContext, task, userId, now);
        saveAttachments(userId, comment.getId(), now);
        // Deleting the parts is what marks the request as answered. A second reply now fails the
        // check above until a withdraw restores them.
        for (IdentityLinkEntity part : parts) {
            commandContext.getIdentityLinkEntityManager().delete(part);
        }
        List<Long> user = new ArrayList<>();
        user.add(userId);
        // Only this user's to-do on the task is removed, so other coordinators keep theirs.
        commandContext.getMessageService().deleteToDo(taskId, user);

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setType("coordinateReply");
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(now);
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        // The log holds the opinion but not the rich text or the attachments.
        operationLog.setNOpinion(coordinateOpinion);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
        return null;
    }

    /**
     * The user's comment in the task's group: the one he left before, else a new one.
     */
    private CommentEntity saveComment(CommandContext commandContext, TaskEntity task, Long userId, Date now) {
        // The lookup matches the group id as text, sorts newest first by time and selects only the
        // id, so get(0) below is his latest comment.
        List<CommentEntity> earlier = commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("groupid", "=", String.valueOf(taskId)), new QFilter("userid", "=", userId),
            new QFilter("type", "=", COORDINATE) }, "id", "time desc");
        // Only that latest comment is overwritten, and any older ones of his stay as they are.
        CommentEntity comment = earlier.isEmpty() ? new CommentEntityImpl() : earlier.get(0);
        DynamicObject row = comment.getDynamicObject();
        comment.setTaskId(taskId);
        comment.setGroupId(String.valueOf(taskId));
        comment.setProcessInstanceId(task.getProcessInstanceId());
        comment.setActivityId(task.getTaskDefinitionKey());
        comment.setBusinessKey(task.getBusinessKey());
        comment.setUserId(userId);
        comment.setAssignee(WfUtils.findUserName(userId));
        comment.setMessage(coordinateOpinion);
        comment.setTime(now);
        // These three values go straight onto the comment's row.
        row.set("type", COORDINATE);
        row.set("activityname", task.getDynamicObject().get("name"));
        row.set("richtextmessage", richTextMessage);
        // The insert or update follows the same lookup, so this path inserts only when he has no
        // coordinate comment in the group yet.
        if (earlier.isEmpty()) {
            commandContext.getCommentEntityManager().insert(comment);
        } else {
            commandContext.getCommentEntityManager().update(comment);
        }
        return comment;
    }

    private void saveAttachments(Long userId, Long commentId, Date now) {
        // The delete runs before the empty check, so every earlier attachment of his on the task
        // is removed, whatever comment it was tied to, even when none are sent.
        DeleteServiceHelper.delete(ATTACHMENT_ENTITY,
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId) });
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (HistoricAttachmentEntity attachment : attachments) {
            // Each row links the task, the user and the new comment. For example, three
            // attachments give three rows with the same commentid and createdate.
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            row.set("taskid", taskId);
            row.set("userid", userId);
            row.set("commentid", commentId);
            row.set("urlid", attachment.getUrlId());
            row.set("name", attachment.getName());
            row.set("createdate", now);
            rows.add(row);
        }
        // All rows are saved in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
