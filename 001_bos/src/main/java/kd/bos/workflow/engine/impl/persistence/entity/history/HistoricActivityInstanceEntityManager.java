package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The activities' history ("wf_hiactinst").
 */
public interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity> {

    /**
     * Every activity of the instance; the list may be empty.
     */
    List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId);

    /**
     * The activity instance the task was made at, or null.
     */
    HistoricActivityInstanceEntity findActivityByTaskId(Long taskId);

    /**
     * The activity instance of the process instance that a countersign's parent task was made at,
     * or null.
     */
    HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId);
}
