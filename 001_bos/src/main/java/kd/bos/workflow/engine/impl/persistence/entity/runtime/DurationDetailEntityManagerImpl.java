/*
 * Stores and looks up suspension records of tasks: insertDurationDetailByTaskId builds a new
 * record, fills its task, process instance, reason, type and start time, then inserts it;
 * getDurationDetailsByTaskId returns the records filed under a task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DurationDetailEntityManagerImpl extends AbstractEntityManager<DurationDetailEntity>
        implements DurationDetailEntityManager {

    public DurationDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DurationDetailEntity> getManagedEntityClass() {
        return DurationDetailEntityImpl.class;
    }

    /**
     * The suspension has no calendar part yet; it is worked out when the suspension ends.
     */
    @Override
    public void insertDurationDetailByTaskId(Long taskId, Long procInstId, ILocaleString suspendReason,
            String suspendType) {
        DurationDetailEntity detail = new DurationDetailEntityImpl();
        // The task, process, reason and type have no setters on the entity, so they are written
        // straight onto its dynamic object.
        DynamicObject obj = detail.getDynamicObject();
        obj.set("taskid", taskId);
        obj.set("procinstid", procInstId);
        obj.set("suspendreason", suspendReason);
        obj.set("suspendtype", suspendType);
        // The start time comes from the engine clock, not the system time, so it follows whatever
        // clock the configuration supplies.
        obj.set("suspendtime", getClock().getCurrentTime());
        obj.set("calendarduration", 0L);
        insert(detail);
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByTaskId(Long taskId) {
        // Matches on the task id alone, so suspensions that have ended and ones still open are
        // both returned.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId) });
    }
}
