package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The workflow settings of a bill (entity "wf_billsubjectmodel"), such as the field holding its
 * reference organization.
 */
public interface BillSubjectModelEntity extends Entity {

    String getEntityNumber();

    /**
     * The bill's field whose organization decides which of a participant's jobs is shown.
     */
    String getReferOrganization();
}
