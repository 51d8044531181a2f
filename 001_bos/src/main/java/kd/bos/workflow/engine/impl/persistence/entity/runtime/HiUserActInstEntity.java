package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A user's stay at an activity of a process instance (entity "wf_hiuseractinst"), open until
 * its end time is set.
 */
public interface HiUserActInstEntity extends Entity {

    /**
     * Setting it ends the stay.
     */
    void setEndTime(Date endTime);

    /**
     * How the stay ended.
     */
    void setEndType(String endType);
}
