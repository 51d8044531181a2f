/*
 * Read-only view of a workflow role. Its single getter returns the stored "roledimension" text,
 * which it does not parse.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A workflow role (entity "wf_role").
 */
public class RoleEntityImpl extends AbstractEntity implements RoleEntity {

    public RoleEntityImpl() {
        super();
    }

    public RoleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The dimension JSON is returned as raw text.
     */
    @Override
    public String getRoleDimension() {
        return getString("roledimension");
    }
}
