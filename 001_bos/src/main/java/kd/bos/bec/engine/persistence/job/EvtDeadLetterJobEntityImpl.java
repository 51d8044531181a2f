/*
 * A dead letter job stored in "evt_deadletterjob". It reuses every field mapping of
 * EvtJobEntityImpl and adds the failure's stack text.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;

public class EvtDeadLetterJobEntityImpl extends EvtJobEntityImpl implements EvtDeadLetterJobEntity {

    public EvtDeadLetterJobEntityImpl() {
        // New dead letters also get job type "event" through the parent's protected constructor.
        super("evt_deadletterjob");
    }

    public EvtDeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getExceptionStackMessage() {
        return getString("exceptionstackmessage");
    }

    @Override
    public void setExceptionStackMessage(String exceptionStackMessage) {
        dynamicObject.set("exceptionstackmessage", exceptionStackMessage);
    }
}
