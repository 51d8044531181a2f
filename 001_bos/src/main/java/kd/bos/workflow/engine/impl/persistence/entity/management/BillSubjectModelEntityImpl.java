package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * The workflow settings of a bill (entity "wf_billsubjectmodel").
 */
public class BillSubjectModelEntityImpl extends AbstractEntity implements BillSubjectModelEntity {

    public BillSubjectModelEntityImpl() {
        super();
    }

    public BillSubjectModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public String getReferOrganization() {
        return getString("referorganization");
    }
}
