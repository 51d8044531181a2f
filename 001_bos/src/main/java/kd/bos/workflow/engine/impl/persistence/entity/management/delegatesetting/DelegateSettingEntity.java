package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A delegation (entity "wf_delegatesetting"): while it is in force (status '1') the tasks of the
 * assignor also go to the trustee.
 */
public interface DelegateSettingEntity extends Entity {

    /**
     * The user whose tasks are delegated; getTrusteeId gives the user who also receives them.
     */
    Long getAssignorId();

    Long getTrusteeId();
}
