package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity {

    public TaskHandleLogEntityImpl() {
        super();
    }

    public TaskHandleLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getOwnerId() {
        return getLong("ownerid");
    }

    @Override
    public Long getAssigneeid() {
        return getLong("assigneeid");
    }

    @Override
    public ILocaleString getOwnerFormat() {
        return dynamicObject.getLocaleString("ownerformat");
    }
}
