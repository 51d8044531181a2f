/*
 * Read-only view of a bill relation. Its two getters read the "srcbill" and "targetbill"
 * properties.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A relation set up between the bills of two entities (entity "bpm_billrelationmodel").
 */
public class BillRelationModelEntityImpl extends AbstractEntity implements BillRelationModelEntity {

    /**
     * Gives the base class the entity name itself; the other constructor wraps a DynamicObject
     * passed in by the caller.
     */
    public BillRelationModelEntityImpl() {
        super("bpm_billrelationmodel");
    }

    public BillRelationModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getSrcbill() {
        return getString("srcbill");
    }

    @Override
    public String getTargetbill() {
        return getString("targetbill");
    }
}
