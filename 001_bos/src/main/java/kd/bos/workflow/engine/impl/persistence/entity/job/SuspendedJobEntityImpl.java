/*
 * Suspended job with no fields or behaviour of its own; both constructors hand off to
 * AbstractJobEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class SuspendedJobEntityImpl extends AbstractJobEntityImpl implements SuspendedJobEntity {

    public SuspendedJobEntityImpl() {
        super();
    }

    public SuspendedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
