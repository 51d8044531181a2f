package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Writes the operation logs of tasks and process instances.
 */
public class WfOperationLogUtil {

    private WfOperationLogUtil() {
    }

    /**
     * Stores the log; a log of a task that names no process instance or activity gets the task's
     * (running or done).
     */
    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        Long taskId = operationLog.getTaskId();
        if (WfUtils.isNotEmpty(taskId) && WfUtils.isEmpty(operationLog.getProcInstId())) {
            TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }
            if (task != null) {
                operationLog.setProcInstId(task.getProcessInstanceId());
                if (WfUtils.isEmpty(operationLog.getActivityId())) {
                    operationLog.setActivityId(task.getTaskDefinitionKey());
                }
            }
        }
        commandContext.getOperationLogEntityManager().insert(operationLog);
    }

    /**
     * Stores the operation log of a hand-off (transfer, circulation, ...): its type, task, node,
     * owner, assignee (as text) and opinion. The terminal way and note are set when given, else
     * the hand-off's note is kept.
     */
    public static void recordOperationLogFromTaskHandle(CommandContext commandContext, TaskHandleLogEntity taskHandleLog,
            String terminalWay, ILocaleString note) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setType(taskHandleLog.getType());
        operationLog.setTaskId(taskHandleLog.getTaskId());
        operationLog.setProcInstId(taskHandleLog.getProcessInstanceId());
        operationLog.setActivityId(taskHandleLog.getActivityId());
        operationLog.setActivityName(taskHandleLog.getActivityName());
        operationLog.setCreateDate(taskHandleLog.getCreateDate());
        operationLog.setOwnerId(taskHandleLog.getOwnerId());
        operationLog.setOwner(WfUtils.findUserName(taskHandleLog.getOwnerId()));
        Long assigneeId = taskHandleLog.getAssigneeid();
        operationLog.setAssigneeId(assigneeId == null ? null : String.valueOf(assigneeId));
        operationLog.setNOpinion(taskHandleLog.getOpinion());
        operationLog.setNote(note != null ? note : taskHandleLog.getNote());
        if (terminalWay != null) {
            operationLog.setTerminalWay(terminalWay);
        }
        recordOperationLog(commandContext, operationLog);
    }
}
