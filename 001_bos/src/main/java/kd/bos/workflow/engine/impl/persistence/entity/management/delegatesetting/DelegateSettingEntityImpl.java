/*
 * Read-only view of a delegation. Its two getters read the "assignorid" and "trusteeid" properties
 * as Long values through getLong.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DelegateSettingEntityImpl extends AbstractEntity implements DelegateSettingEntity {

    public DelegateSettingEntityImpl() {
        super();
    }

    public DelegateSettingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The delegating user's id, read from "assignorid".
     */
    @Override
    public Long getAssignorId() {
        return getLong("assignorid");
    }

    @Override
    public Long getTrusteeId() {
        return getLong("trusteeid");
    }
}
