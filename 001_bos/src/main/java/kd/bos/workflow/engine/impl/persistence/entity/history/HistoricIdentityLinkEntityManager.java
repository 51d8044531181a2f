package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The history of the users' parts in tasks ("wf_hiparticipant").
 */
public interface HistoricIdentityLinkEntityManager extends EntityManager<HistoricIdentityLinkEntity> {

    /**
     * Rows with this task id, this user id and this type.
     */
    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId,
            String type);

    /**
     * The user's parts in the child tasks of the parent task (a countersign's members' tasks).
     */
    List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long userId);
}
