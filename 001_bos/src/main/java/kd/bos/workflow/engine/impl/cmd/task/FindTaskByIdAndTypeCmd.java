package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Finds the task a page opens: the running task of the id, else its history once it has ended;
 * null when there is neither. The type the task is listed under and whether it was opened by a
 * link do not change where it is found.
 */
public class FindTaskByIdAndTypeCmd implements Command<TaskInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String type;
    private Object showByURL;

    public FindTaskByIdAndTypeCmd(Long taskId, String type, Object showByURL) {
        this.taskId = taskId;
        this.type = type;
        this.showByURL = showByURL;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {
        // The running task is read first, so a task still open is never taken from history.
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            // Gives null when history has no such task either.
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
        return task;
    }
}
