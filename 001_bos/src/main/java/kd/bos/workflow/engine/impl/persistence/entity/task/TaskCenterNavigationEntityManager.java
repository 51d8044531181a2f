package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The users' own folders of the task centre ("wf_taskcenternavigation").
 */
public interface TaskCenterNavigationEntityManager extends EntityManager<TaskCenterNavigationEntity> {

    /**
     * The user's folders, in the order they were made.
     */
    List<TaskCenterNavigationEntity> getNavigationByUserid(Long userId);
}
