package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;

public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity {

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }
}
