package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One suspension of a task or process instance, for its duration statistics (entity
 * "wf_durationdetail"). Durations are in milliseconds; the calendar duration is the part of the
 * suspension outside working time.
 */
public interface DurationDetailEntity extends Entity {

    Date getSuspendTime();

    /**
     * Read back as stored; set only through setUndoSuspendTime.
     */
    Date getUndoSuspendTime();

    void setUndoSuspendTime(Date undoSuspendTime);

    /**
     * In milliseconds, like the other durations.
     */
    void setSuspendDuration(Long suspendDuration);

    /**
     * Zero from the time the suspension is recorded.
     */
    Long getCalendarDuration();

    void setRealDuration(Long realDuration);
}
