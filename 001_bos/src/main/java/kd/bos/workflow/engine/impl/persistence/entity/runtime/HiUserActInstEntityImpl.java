/*
 * Exposes only the two closing writes of a user's stay at an activity, end time and end type, each
 * set straight on the wrapped dynamic object under its column name; nothing is read back here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HiUserActInstEntityImpl extends AbstractEntity implements HiUserActInstEntity {

    public HiUserActInstEntityImpl() {
        super();
    }

    public HiUserActInstEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
    }
}
