/*
 * Both methods get the running command's context from the thread's Context, so they must be called
 * while a command runs. The first updates one activity history record with how its activity was
 * left. The second stamps a parent task id on a task's history and on every history identity link
 * of that task.
 */
package kd.bos.workflow.engine.impl.history;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Writes the history of what the processes do.
 */
public class HistoryManager {

    /**
     * Records on the activity the execution is at how it is left and why it was skipped.
     */
    public void recordActivityExecutionType(ExecutionEntity execution, String executionType, String skipReason) {
        CommandContext commandContext = Context.getCommandContext();
        HistoricActivityInstanceEntityManager manager = commandContext.getHistoricActivityInstanceEntityManager();
        // The record is found by the execution's current activity instance id; when none exists,
        // nothing is written.
        HistoricActivityInstanceEntity activity = manager.findById(execution.getCurrentActInstId());
        if (activity != null) {
            activity.setExecutionType(executionType);
            // A null reason stays null instead of becoming an empty localized text.
            activity.setSkipReason(skipReason == null ? null : new LocaleString(skipReason));
            manager.update(activity);
        }
    }

    /**
     * Records the task's parent task on its history and on the history of its users' parts.
     */
    public void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId) {
        CommandContext commandContext = Context.getCommandContext();
        // Task history and link history are updated independently: when the task history is
        // missing, the links are still updated.
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hiTask != null) {
            // Set on the dynamic object's "parenttaskid" property directly, the same field name
            // used on the links below.
            hiTask.getDynamicObject().set("parenttaskid", parentTaskId);
            commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        }
        HistoricIdentityLinkEntityManager linkManager = commandContext.getHistoricIdentityLinkEntityManager();
        // Every history link of the task gets the parent id, whatever its user or type, and each
        // is saved by its own update call.
        for (HistoricIdentityLinkEntity link : linkManager.findByQueryFilters(
                new QFilter[] { new QFilter("taskid", "=", taskId) })) {
            link.getDynamicObject().set("parenttaskid", parentTaskId);
            linkManager.update(link);
        }
    }
}
