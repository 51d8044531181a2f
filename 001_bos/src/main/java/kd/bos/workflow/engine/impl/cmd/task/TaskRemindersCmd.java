package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * Reminds the handlers of the running tasks of an execution's process (or of one of its tasks)
 * to handle them. Only the process's starter or a participant of one of its running tasks may
 * remind, and only the enabled participants of the shown tasks are reminded.
 * <p>
 * The result holds, under each reminded task's id, the row the reminder page shows for it
 * ("returnDataUserId": the ids joined by commas, "returnDataUserName": the names each followed by
 * a comma, "processDefinitionId", "processInstanceId", "taskdefinitionkey"), and beside them
 * "allUserIdList" and "allUserName" (every participant of those tasks), "validUserName" (those
 * reminded), "procInstId" and "displayTask" (the ids of the reminded tasks). When nobody can be
 * reminded it holds only "message", which tells why. Type "query" stops there; any other type
 * sends each task's handlers a reminder with the message, records a "reminders" operation log of
 * the task, and puts the names reminded as "showMsg".
 */
public class TaskRemindersCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String QUERY = "query";
    private static final String TYPE = "reminders";

    private Long executionId;
    private ILocaleString reminderMsg;
    private String type;
    private Long taskId;

    public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
        this.executionId = executionId;
        this.reminderMsg = reminderMsg;
        this.type = type;
        this.taskId = taskId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        if (execution == null) {
            return message(TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getDesc());
        }
        Long processInstanceId = execution.getProcessInstanceId();
        List<TaskEntity> tasks = commandContext.getTaskEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });

        // the starter of the process or a participant of one of its tasks may remind
        Long senderUserId = RequestContext.get().getCurrUserId();
        // The check runs over every task of the instance, not only the shown ones or the one
        // taskId names. Being the starter of any task, or a participant of any task, is enough.
        boolean mayRemind = false;
        for (TaskEntity task : tasks) {
            mayRemind = mayRemind || senderUserId.equals(task.getStarterId())
                    || task.getParticipants().contains(senderUserId);
        }
        // With no tasks the check is skipped. Nothing can then be reminded, so the caller gets the
        // "nobody to remind" message rather than the permission one.
        if (!tasks.isEmpty() && !mayRemind) {
            return message(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getDesc());
        }

        Map<String, Object> result = new LinkedHashMap<>();
        List<Long> allUserIds = new ArrayList<>();
        List<String> allUserNames = new ArrayList<>();
        List<String> validUserNames = new ArrayList<>();
        List<Long> displayTasks = new ArrayList<>();
        Map<Long, List<Long>> reminded = new LinkedHashMap<>();
        for (TaskEntity task : tasks) {
            // A taskId that is not among the instance's tasks leaves nothing to remind.
            if (!task.isDisplay() || (taskId != null && !taskId.equals(task.getId()))) {
                continue;
            }
            List<Long> userIds = new ArrayList<>(task.getParticipants());
            for (Long userId : userIds) {
                // Each participant is listed once across all tasks, in first-seen order. A name is
                // added only with a new id, so allUserNames stays index-aligned with allUserIds.
                // Disabled users are listed here too, though they are not reminded.
                if (!allUserIds.contains(userId)) {
                    allUserIds.add(userId);
                    allUserNames.add(WfUtils.getLocaleValue(WfUtils.findUserName(userId)));
                }
            }
            List<Long> enabled = WfUtils.filterEnableUsers(userIds);
            // A task whose participants are all disabled gets no row, no displayTask entry and no
            // reminder.
            if (enabled.isEmpty()) {
                continue;
            }
            StringBuilder names = new StringBuilder();
            for (Long userId : enabled) {
                String name = WfUtils.getLocaleValue(WfUtils.findUserName(userId));
                // Every name is followed by a comma, e.g. users A and B give "A,B,".
                names.append(name).append(',');
                // Names are deduplicated by text, so two users with the same name show once in
                // validUserName.
                if (!validUserNames.contains(name)) {
                    validUserNames.add(name);
                }
            }
            Map<String, Object> row = new HashMap<>();
            row.put("returnDataUserId", WfUtils.listToString(enabled, ","));
            row.put("returnDataUserName", names.toString());
            row.put("processDefinitionId", task.getProcessDefinitionId());
            row.put("processInstanceId", task.getProcessInstanceId());
            row.put("taskdefinitionkey", task.getTaskDefinitionKey());
            // Task rows and the summary keys share one LinkedHashMap, so the rows come first, in
            // task order.
            result.put(String.valueOf(task.getId()), row);
            displayTasks.add(task.getId());
            reminded.put(task.getId(), enabled);
        }
        if (reminded.isEmpty()) {
            return message(String.format(ResManager.loadKDString("没有可%s的人员。", "TaskRemindersCmd_1",
                    "bos-wf-engine"), WfConfigurationUtil.getUrgeName()));
        }
        result.put("allUserIdList", allUserIds);
        result.put("allUserName", String.join(",", allUserNames));
        result.put("validUserName", String.join(",", validUserNames));
        result.put("procInstId", processInstanceId);
        result.put("displayTask", displayTasks);
        // The comparison is case-sensitive, and a null type sends the reminders.
        if (QUERY.equals(type)) {
            return result;
        }

        // All operation logs of one call share this time.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (Map.Entry<Long, List<Long>> entry : reminded.entrySet()) {
            WFMessageServiceHelper.sendLinkMessageForReminders(entry.getKey(), reminderMsg, entry.getValue(),
                    senderUserId);
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setType(TYPE);
            operationLog.setTaskId(entry.getKey());
            operationLog.setCreateDate(now);
            operationLog.setOwnerId(senderUserId);
            operationLog.setOwner(WfUtils.findUserName(senderUserId));
            operationLog.setAssigneeId(WfUtils.listToString(entry.getValue(), ","));
            operationLog.setNOpinion(reminderMsg);
            WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
        }
        // Same text as validUserName.
        result.put("showMsg", result.get("validUserName"));
        return result;
    }

    /**
     * This result holds only "message", which is how callers tell it from a full result.
     */
    private static Map<String, Object> message(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        return result;
    }
}
