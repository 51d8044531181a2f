/*
 * execute checks in a fixed order: the task, that a reply comment exists, that no request is still
 * open, and that some history part exists. It then rebuilds the running parts from the history and
 * creates the to-do, so the reply command's checks pass again. The same task, user and type filter
 * serves both the open-request check and the history load.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * The current user withdraws his reply to the requests to coordinate a running task, to reply
 * again: he is asked again by each participant who had asked him (his latest "coordinate" part of
 * each owner comes back from the task's history) and gets a to-do. His reply stays in the record
 * until his next reply replaces it. An operation log of type "withdraw" is written. He must have
 * replied, and have no request left open.
 */
public class TaskCoordinateWithdrawCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String COORDINATE = "coordinate";
    private static final String PARTICIPANT_ENTITY = "wf_participant";

    private Long taskId;

    public TaskCoordinateWithdrawCmd(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns the text telling the user it succeeded.
     */
    @Override
    public String execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // This filter is reused below for both the running table and the history table, each keyed
        // by task, user and type.
        QFilter[] userParts = { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId),
            new QFilter("type", "=", COORDINATE) };
        // A reply is proven by a coordinate comment of his in the task's group, which is the group
        // that the reply writes to.
        boolean replied = QueryServiceHelper.exists("wf_hicomment", new QFilter[] {
            new QFilter("groupid", "=", String.valueOf(taskId)), new QFilter("userid", "=", userId),
            new QFilter("type", "=", COORDINATE) });
        if (!replied) {
            throw error(ResManager.loadKDString("您还没有回复%s请求，无需撤回。", "TaskCoordinateWithdrawCmd_1", "bos-wf-engine"));
        }
        // Any open part means a reply is still due, and that reply will replace the old one
        // anyway.
        if (QueryServiceHelper.exists(PARTICIPANT_ENTITY, userParts)) {
            throw error(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%1$s完成后直接覆盖。", "TaskCoordinateWithdrawCmd_2",
                    "bos-wf-engine"));
        }
        // the latest part of each participant who asked the user
        Map<Object, DynamicObject> latest = new LinkedHashMap<>();
        // Rows come oldest first by createdate, so each later row of an owner overwrites the
        // earlier one. For example, A at t1 and t3 and B at t2 leave A→t3 and B→t2, kept in
        // first-seen order.
        for (DynamicObject history : BusinessDataServiceHelper.load("wf_hiparticipant",
                "taskid,processinstanceid,type,userid,username,ownerid,transferopinion,createdate", userParts,
                "createdate")) {
            latest.put(history.get("ownerid"), history);
        }
        // Without any history part there is nothing to restore.
        if (latest.isEmpty()) {
            throw error(ResManager.loadKDString("没有人邀请您%s该任务，不能撤回。", "TaskCoordinateWithdrawCmd_3", "bos-wf-engine"));
        }
        List<DynamicObject> parts = new ArrayList<>();
        // Each kept row is copied property by property into a new running part, one per owner.
        for (DynamicObject history : latest.values()) {
            DynamicObject part = BusinessDataServiceHelper.newDynamicObject(PARTICIPANT_ENTITY);
            for (String name : history.getPropertyNames()) {
                part.set(name, history.get(name));
            }
            parts.add(part);
        }
        // All parts are saved together before the to-do is created.
        SaveServiceHelper.save(parts.toArray(new DynamicObject[0]));
        List<Long> user = new ArrayList<>();
        user.add(userId);
        // Only this user gets a to-do. The comment is not touched, so his reply remains until he
        // replies again.
        commandContext.getMessageService().createCoordinateToDo(taskId, user);

        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setType("withdraw");
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(now);
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        // The note comes from a prompt word, and no opinion is recorded.
        operationLog.setNote(
                WfUtils.getPromptWordLocaleString("撤回协办回复", "TaskCoordinateWithdrawCmd_4", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
        return String.format(ResManager.loadKDString("%s撤回成功。", "TaskCoordinateWithdrawCmd_5", "bos-wf-engine"),
                WfConfigurationUtil.getCoordinateName());
    }

    /**
     * Every message here has its %s filled with the coordinate name.
     */
    private static WFTaskException error(String template) {
        return new WFTaskException(new ErrorCode("bos.wf.TaskCoordinate", template),
                WfConfigurationUtil.getCoordinateName());
    }
}
