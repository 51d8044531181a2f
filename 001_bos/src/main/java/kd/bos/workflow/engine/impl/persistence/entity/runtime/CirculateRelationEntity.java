package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of a bill passing a step of a business flow (entity "wf_circulaterelation"): the bill
 * and the step it took part in.
 */
public interface CirculateRelationEntity extends Entity {

    String getEntityNumber();

    String getBusinessKey();

    Long getActInstId();
}
