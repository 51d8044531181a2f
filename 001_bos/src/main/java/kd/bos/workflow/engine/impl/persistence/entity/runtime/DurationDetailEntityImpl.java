/*
 * Reads and writes a suspension record's fields by their literal column names on the wrapped
 * dynamic object. The suspend time is only read here; the manager sets it when it inserts the
 * record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DurationDetailEntityImpl extends AbstractEntity implements DurationDetailEntity {

    public DurationDetailEntityImpl() {
        super();
    }

    public DurationDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Date getSuspendTime() {
        return dynamicObject.getDate("suspendtime");
    }

    @Override
    public Date getUndoSuspendTime() {
        return dynamicObject.getDate("undosuspendtime");
    }

    @Override
    public void setUndoSuspendTime(Date undoSuspendTime) {
        dynamicObject.set("undosuspendtime", undoSuspendTime);
    }

    @Override
    public void setSuspendDuration(Long suspendDuration) {
        dynamicObject.set("suspendduration", suspendDuration);
    }

    @Override
    public Long getCalendarDuration() {
        // Records created through insertDurationDetailByTaskId start with 0L here, not null.
        return getLong("calendarduration");
    }

    @Override
    public void setRealDuration(Long realDuration) {
        dynamicObject.set("realduration", realDuration);
    }
}
