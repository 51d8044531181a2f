// Plain stand-in: handing variables from node to node as a process moves on, and skipping nodes a
// changed process passes over, are BPMN execution, which is not part of this build. No node keeps
// a set of variables of its own here, so the current node takes every variable it is given and no
// variables are handed on; no task is skipped.
package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Helpers of processes changed on the fly (jumps, rejects, aborts).
 */
public class DynamicFlowUtil {

    private DynamicFlowUtil() {
    }

    /**
     * The variables the current node takes for leaving the way the dynType says: here all of
     * them, in a map of their own.
     */
    public static Map<String, Object> extraCurNodeVariablesByDynType(ExecutionEntity execution,
            Map<String, Object> variables) {
        return variables == null ? new HashMap<>() : new HashMap<>(variables);
    }

    /**
     * Drops the variables the previous node handed to the current one when the current node is
     * left: none are handed on here.
     */
    public static void removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(ExecutionEntity execution) {
    }

    /**
     * Whether the node's new task is skipped, and why: here never.
     */
    public static SkipInfo isSkipTask(UserTask userTask, TaskEntity task, ExecutionEntity execution) {
        return new SkipInfo(false);
    }
}
