/*
 * Adds the exception stack text to the shared job fields for a dead letter job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class DeadLetterJobEntityImpl extends AbstractJobEntityImpl implements DeadLetterJobEntity {

    public DeadLetterJobEntityImpl() {
        // Goes through the no-argument job constructor, so a new dead letter job also starts with
        // 3 retries, state CREATED and a creation date.
        super();
    }

    public DeadLetterJobEntityImpl(DynamicObject dynamicObject) {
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
