/*
 * Sets the direct child tasks of a task back to the active state. It queries only tasks whose
 * parent is the given task, so grandchildren are not touched.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Resumes the tasks a task delegated (its child tasks) that were suspended: they are active
 * again.
 */
public class ResumeDelegateTasksCmd implements Command<Void> {

    protected Long taskId;

    public ResumeDelegateTasksCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        String active = ManagementConstants.ACTIVE.getStateCode();
        // "Not active" is used rather than a specific suspended state, so every other state,
        // whatever it is, becomes active.
        QFilter[] suspendedChildren = { new QFilter("parenttaskid", "=", taskId),
            new QFilter("suspensionstate", "!=", active) };
        for (TaskEntity task : commandContext.getTaskEntityManager().findByQueryFilters(suspendedChildren)) {
            task.setSuspensionState(active);
            // Each task is updated one at a time; if there are no child tasks, nothing happens.
            commandContext.getTaskEntityManager().update(task);
        }
        return null;
    }
}
