/*
 * Looks up finished event jobs in "evt_hijob". It reuses EvtJobEntityImpl as the entity class, so
 * history rows expose the same fields as live jobs.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * The finished event jobs moved to history ("evt_hijob").
 */
public class EvtHiJobEntityManager extends AbstractEntityManager<EvtJobEntity> {

    public EvtHiJobEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_hijob";
    }

    @Override
    public Class<? extends EvtJobEntity> getManagedEntityClass() {
        return EvtJobEntityImpl.class;
    }

    public EvtJobEntity findHiJobByTraceId(String srcTraceId) {
        // The query is limited to one row, so the first match is returned, or null when there is
        // none; which row comes first when several match is not set here.
        List<EvtJobEntity> jobs = findByQueryBuilder(createQueryBuilder().addFilter("rootTraceNo", srcTraceId).setLimit(1));
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    public List<EvtJobEntity> findHiJobByRootEvtInstIds(Long rootEventInstId) {
        // Returns every history job of the root event instance, with no limit.
        return findByQueryBuilder(createQueryBuilder().addFilter("rootEventInstId", rootEventInstId));
    }
}
