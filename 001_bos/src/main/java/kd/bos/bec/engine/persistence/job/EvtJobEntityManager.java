package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The event jobs ("evt_job").
 */
public interface EvtJobEntityManager extends EntityManager<EvtJobEntity> {

    EvtJobEntity create(DynamicObject dynamicObject);

    /**
     * The event jobs whose lock expired lately and that are not done yet, relocked for another run.
     */
    List<EvtJobEntity> findEvtJobsToExecute(Page page);

    boolean insertJobEntity(EvtJobEntity job);

    EvtJobEntity findByTraceId(String srcTraceId);

    List<EvtJobEntity> findByRootEvtInstIds(Long firstEvtInstId);

    EvtJobEntity findBothJobById(Long jobId);
}
