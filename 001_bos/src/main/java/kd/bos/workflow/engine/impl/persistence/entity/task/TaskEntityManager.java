package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The running tasks ("wf_task").
 */
public interface TaskEntityManager extends EntityManager<TaskEntity> {

    /**
     * All running tasks whose execution id equals the given one; tasks of other executions are not
     * included.
     */
    List<TaskEntity> findTasksByExecutionId(Long executionId);

    /**
     * The tasks of the user that are composed into the composite task.
     */
    List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId);

    /**
     * In the task's participant names, the name of one user is replaced by another's.
     */
    void updateTaskParticipantName(Long taskId, Long oldUserId, Long newUserId);

    /**
     * In the team members of a Yunzhijia task ("teamMembers", ids joined by commas), one user is
     * replaced by another.
     */
    void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Long oldUserId,
            Long newUserId);
}
