package kd.bos.bec.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

/**
 * Writes the logs of the business event centre.
 */
public class EvtLogUtils {

    private EvtLogUtils() {
    }

    public static void saveEvtLog(EventLogEntity eventLog) {
        SaveServiceHelper.save(new DynamicObject[] { eventLog.getDynamicObject() });
    }
}
