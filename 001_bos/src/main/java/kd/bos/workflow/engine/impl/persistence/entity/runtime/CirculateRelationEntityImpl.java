package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A record of a bill passing a step of a business flow (entity "wf_circulaterelation").
 */
public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity {

    public CirculateRelationEntityImpl() {
        super();
    }

    public CirculateRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEntityNumber() {
        return getString(BillCirculateRelationConstants.ENTITYNUMBER);
    }

    @Override
    public String getBusinessKey() {
        return getString(BillCirculateRelationConstants.BUSINESSKEY);
    }

    @Override
    public Long getActInstId() {
        return getLong(BillCirculateRelationConstants.ACTINSTID);
    }
}
