package kd.bos.workflow.engine.impl.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the coordination of tasks: who takes part in a task, and how.
 */
public class CoordinateRecordUtil {

    private CoordinateRecordUtil() {
    }

    /**
     * Whether the user has a part of the type ("participant", "coordinate", ...) in the running
     * task.
     */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        return QueryServiceHelper.exists("wf_participant", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type) });
    }
}
