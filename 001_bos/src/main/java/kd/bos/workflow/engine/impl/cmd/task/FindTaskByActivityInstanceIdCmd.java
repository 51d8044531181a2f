package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Finds the task made at a historic activity instance (the given task when the activity names
 * none): the running task when the current one is asked for and it still runs, else its history;
 * null when there is none.
 */
public class FindTaskByActivityInstanceIdCmd implements Command<TaskInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long activityId;
    private Long taskId;
    private boolean needCurrentTask;
    private String businessKey;

    public FindTaskByActivityInstanceIdCmd(Long activityId, Long taskId, boolean needCurrentTask, String businessKey) {
        this.activityId = activityId;
        this.taskId = taskId;
        this.needCurrentTask = needCurrentTask;
        this.businessKey = businessKey;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {
        HistoricActivityInstanceEntity activity = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(activityId);
        // The activity's own task comes first; taskId is only used when the activity is missing or
        // made no task.
        Long id = activity == null || activity.getTaskId() == null ? taskId : activity.getTaskId();
        if (id == null) {
            return null;
        }
        // When the current task is not asked for, the running tasks are not read at all, and the
        // task is taken from its history.
        TaskInfo task = needCurrentTask ? commandContext.getTaskEntityManager().findById(id) : null;
        // A task that has ended falls back to its history; when neither holds it, null is
        // returned.
        return task != null ? task : commandContext.getHistoricTaskInstanceEntityManager().findById(id);
    }
}
