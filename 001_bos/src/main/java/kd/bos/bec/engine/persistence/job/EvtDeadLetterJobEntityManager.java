/*
 * Stores and looks up the dead letter event jobs through AbstractEntityManager. Rows of
 * "evt_deadletterjob" are materialized as EvtDeadLetterJobEntityImpl.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * The event jobs that failed for good ("evt_deadletterjob").
 */
public class EvtDeadLetterJobEntityManager extends AbstractEntityManager<EvtDeadLetterJobEntity> {

    public EvtDeadLetterJobEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_deadletterjob";
    }

    @Override
    public Class<? extends EvtDeadLetterJobEntity> getManagedEntityClass() {
        return EvtDeadLetterJobEntityImpl.class;
    }

    /**
     * True when a dead letter row with this id exists. moveEvtJobToDeadLetterJob gives each dead
     * letter its own id, so an original job's id only matches the dead letter's srcJobId.
     */
    public boolean exist(Long id) {
        return exist(new QFilter[] { new QFilter("id", "=", id) });
    }
}
