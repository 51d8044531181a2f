package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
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
}
