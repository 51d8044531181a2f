/*
 * Saves an event log entity's underlying object through SaveServiceHelper.
 */
package kd.bos.bec.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

/**
 * Keeps the logs of the event centre's work.
 */
public class EvtLogUtils {

    private EvtLogUtils() {
    }

    public static void saveEvtLog(EventLogEntity evtLog) {
        SaveServiceHelper.save(new DynamicObject[] { evtLog.getDynamicObject() });
    }
}
