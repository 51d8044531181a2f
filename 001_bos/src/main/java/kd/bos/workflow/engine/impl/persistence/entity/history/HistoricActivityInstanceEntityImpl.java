package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricActivityInstanceEntityImpl extends AbstractEntity implements HistoricActivityInstanceEntity {

    public HistoricActivityInstanceEntityImpl() {
        super("wf_hiactinst");
    }

    public HistoricActivityInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }
}
