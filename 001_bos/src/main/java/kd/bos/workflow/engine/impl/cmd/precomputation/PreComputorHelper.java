// Plain stand-in: working out in advance who will handle the later nodes of a process means
// running its model ahead, which is BPMN execution and not part of this build; nothing is worked
// out in advance.
package kd.bos.workflow.engine.impl.cmd.precomputation;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Works out in advance the handlers of a process's later nodes.
 */
public class PreComputorHelper {

    /**
     * Only static members; no instance is ever made.
     */
    private PreComputorHelper() {
    }

    /**
     * Works out the later nodes' handlers when a process passes the node ("through").
     */
    public static void doPreComputorFromActivityBehavior(Long processInstanceId, String scene, AuditTask auditTask,
            TaskEntity task) {
    }
}
