/*
 * Manages running task rows as TaskEntityImpl and adds lookups and edits around them. Composed
 * task ids are read from participant rows. When one user replaces another, the old user's name is
 * swapped in the task's participant names and saved with update. The old user's id is also swapped
 * in the task's "teamMembers" variable.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

    public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskEntity> getManagedEntityClass() {
        return TaskEntityImpl.class;
    }

    @Override
    public List<TaskEntity> findTasksByExecutionId(Long executionId) {
        return findByQueryFilters(new QFilter[] { new QFilter("executionid", "=", executionId) });
    }

    /**
     * A composed task is linked to its composite task by the "compositetaskid" of its
     * participants.
     */
    @Override
    public List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId) {
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject link : BusinessDataServiceHelper.load("wf_participant", "taskid",
                new QFilter[] { new QFilter("compositetaskid", "=", compositeTaskId),
                    new QFilter("userid", "=", userId) })) {
            Long taskId = link.getLong("taskid");
            // Drops repeated task ids while keeping the order in which they were first seen; e.g.
            // rows with task ids 5, 7, 5 give [5, 7].
            if (!taskIds.contains(taskId)) {
                taskIds.add(taskId);
            }
        }
        return taskIds;
    }

    @Override
    public void updateTaskParticipantName(Long taskId, Long oldUserId, Long newUserId) {
        TaskEntity task = findById(taskId);
        if (task == null) {
            // A task that cannot be found is skipped without an error.
            return;
        }
        ILocaleString participantName = task.getDynamicObject().getLocaleString("participantname");
        WfUtils.replaceLocaleString(participantName, WfUtils.findUserName(oldUserId), WfUtils.findUserName(newUserId));
        // Writes the changed name back to the row before update stores the task.
        task.getDynamicObject().set("participantname", participantName);
        update(task);
    }

    @Override
    public void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Long oldUserId,
            Long newUserId) {
        Object teamMembers = task.getVariableLocal("teamMembers");
        // There is nothing to replace when WfUtils.isEmptyString judges the variable empty.
        if (WfUtils.isEmptyString(teamMembers)) {
            return;
        }
        List<String> members = new ArrayList<>();
        for (String member : String.valueOf(teamMembers).split(",")) {
            // Replaces every exact match of the old id's text and keeps the other entries in their
            // order; e.g. "11,12,13" with 12 replaced by 99 becomes "11,99,13". An entry with
            // spaces around it does not match.
            members.add(member.equals(String.valueOf(oldUserId)) ? String.valueOf(newUserId) : member);
        }
        task.setVariableLocal("teamMembers", String.join(",", members));
    }
}
