package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The suspensions of tasks and process instances ("wf_durationdetail").
 */
public interface DurationDetailEntityManager extends EntityManager<DurationDetailEntity> {

    /**
     * Records that the task is suspended from now, for the reason, by the kind of suspension.
     */
    void insertDurationDetailByTaskId(Long taskId, Long procInstId, ILocaleString suspendReason, String suspendType);

    /**
     * Every suspension of the task, in no set order; empty when it was never suspended.
     */
    List<DurationDetailEntity> getDurationDetailsByTaskId(Long taskId);
}
