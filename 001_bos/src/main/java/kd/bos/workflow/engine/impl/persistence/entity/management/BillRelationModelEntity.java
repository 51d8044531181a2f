package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A relation set up between the bills of two entities (entity "bpm_billrelationmodel"): its source
 * and target entity.
 */
public interface BillRelationModelEntity extends Entity {

    /**
     * The source entity of the relation; getTargetbill gives the other end.
     */
    String getSrcbill();

    String getTargetbill();
}
