/*
 * Timer job with no fields or behaviour of its own; both constructors hand off to
 * AbstractJobEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class TimerJobEntityImpl extends AbstractJobEntityImpl implements TimerJobEntity {

    public TimerJobEntityImpl() {
        super();
    }

    public TimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
