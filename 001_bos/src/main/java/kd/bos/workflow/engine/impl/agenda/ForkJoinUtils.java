package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The marks a process instance keeps of its forks: how many times it entered a fork (the fork's
 * cycle, "forkId_enterForkCycle"), and per cycle that a branch rejected back into the fork
 * ("forkId_cycle_joinNodeRejectKey").
 */
public class ForkJoinUtils {

    private ForkJoinUtils() {
    }

    /**
     * The times the process instance entered the fork; 0 when it never did.
     */
    public static int getEnterForkCycle(String forkNodeId, ExecutionEntity processInstance) {
        // The count is read only from the instance's own variables. For a fork "fork1" the key is
        // "fork1_enterForkCycle".
        Object cycle = processInstance.getVariableLocal(String.format("%s_%s", forkNodeId, "enterForkCycle"));
        // A missing or empty value counts as 0. Any other value has to parse as an int, or a
        // NumberFormatException is thrown.
        return WfUtils.isEmptyString(cycle) ? 0 : Integer.parseInt(String.valueOf(cycle));
    }

    public static void removeJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity processInstance) {
        // For fork "fork1" and cycle 2 the key removed is "fork1_2_joinNodeRejectKey".
        processInstance.removeVariable(String.format("%s_%s_%s", forkNodeId, cycle, "joinNodeRejectKey"));
    }
}
