package kd.bos.workflow.engine.impl.log.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

/**
 * An event log kept in the log store ("wf_eventlogentry").
 */
public class EventLogEsEntityImpl extends AbstractEntity implements EventLogEntity {

    public EventLogEsEntityImpl() {
        super("wf_eventlogentry");
    }

    public EventLogEsEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * A new, empty event log.
     */
    public static EventLogEntity create() {
        return new EventLogEsEntityImpl();
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set("entitynumber", entitynumber);
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set("scene", scene);
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }
}
