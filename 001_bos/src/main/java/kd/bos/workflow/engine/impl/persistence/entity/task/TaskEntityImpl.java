package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;

public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity {

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    public TaskEntityImpl() {
        super();
    }

    public TaskEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEventName() {
        return getString("eventname");
    }
}
