/*
 * Rewrites the present-assignee field on the history record of each task of an execution, inside
 * the current command context. Each task's history record is found by the task's own id, then
 * changed and saved through the history manager.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Helpers of the running processes' tasks.
 */
public class BPMNUtil {

    private BPMNUtil() {
    }

    /**
     * Sets who the tasks of the execution are with now on their history: the given names, or, when
     * null, the names of the tasks' participants.
     */
    public static void updateHitaskInstPresentAssignee(ExecutionEntity execution, ILocaleString presentAssignee) {
        CommandContext commandContext = Context.getCommandContext();
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByExecutionId(execution.getId())) {
            HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager()
                    .findById(task.getId());
            // A task without a history record is passed over, so the remaining tasks are still
            // updated.
            if (hiTask == null) {
                continue;
            }
            ILocaleString assignee = presentAssignee;
            // A given name goes to every task unchanged; a null one is built per task from its
            // participant links only, e.g. two participant links give both users' names, and other
            // link types add nothing.
            if (assignee == null) {
                List<Long> userIds = new ArrayList<>();
                for (IdentityLinkEntity link : task.getIdentityLinks()) {
                    if ("participant".equals(link.getType())) {
                        userIds.add(link.getUserId());
                    }
                }
                assignee = WfUtils.getILocaleUsersName(userIds);
            }
            hiTask.setPresentAssignee(assignee);
            // Each record is saved as soon as it is changed, inside the loop, so each task keeps
            // its own name.
            commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        }
    }
}
