package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A workflow role (entity "wf_role"): members ("roleentry") who act for it, each in an
 * organization and in the values of the role's dimensions.
 */
public interface RoleEntity extends Entity {

    /**
     * The dimensions the members' rows are told apart by, as JSON.
     */
    String getRoleDimension();
}
