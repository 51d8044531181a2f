/*
 * Builds a suspended process instance, with root execution procInstId and child execution
 * procInstId + 1 waiting on a displayed task, and calls TaskService.skipTaskAndContinue with a
 * "dynJump" variable. On success both executions are expected to go from suspension state "2" to
 * "1", the runtime task to be deleted, and its history to be marked "skip" with the given user as
 * assignee. When another holder owns the task-complete lock, the skip is expected to throw and
 * leave the task and the suspension in place.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;

class SkipTaskAndContinueCmdTest {

    /** A suspended instance whose child execution waits on a displayed task. */
    private static ExecutionEntityImpl suspendedInstanceWaitingOnTask(long procInstId, long taskId) {
        // The root execution is its own process instance and the scope. For 4000 the rows are
        // execution 4000, child 4001 pointing at task 4010 through currenttaskid, and task and
        // history 4010.
        save("wf_execution", "id", procInstId, "processinstanceid", procInstId, "businesskey", "B" + procInstId,
            "suspensionstate", "2", "isactive", true, "isscope", true);
        save("wf_execution", "id", procInstId + 1, "processinstanceid", procInstId, "businesskey", "B" + procInstId,
            "parentid", procInstId, "suspensionstate", "2", "isactive", true, "currenttaskid", taskId);
        save("wf_task", "id", taskId, "executionid", procInstId + 1, "processinstanceid", procInstId,
            "isdisplay", true);
        save("wf_hitaskinst", "id", taskId, "executionid", procInstId + 1, "processinstanceid", procInstId);
        // The child execution is handed to the skip, because it is the one that holds the current
        // task.
        return new ExecutionEntityImpl(load("wf_execution", procInstId + 1));
    }

    /**
     * A fresh map for every call, holding only the "dynType" entry the skip reads.
     */
    private static Map<String, Object> variables() {
        Map<String, Object> variables = new HashMap<>();
        variables.put("dynType", "dynJump");
        return variables;
    }

    @Test
    void aSuspendedInstanceIsActivatedAndItsTaskSkipped() {
        ExecutionEntityImpl execution = suspendedInstanceWaitingOnTask(4000L, 4010L);

        // 501 is the user the history row is expected to show as assignee afterwards.
        CONFIG.getTaskService().skipTaskAndContinue(execution, 501L, variables(), true);

        assertEquals("1", load("wf_execution", 4000L).getString("suspensionstate"));
        assertEquals("1", load("wf_execution", 4001L).getString("suspensionstate"));
        assertNull(load("wf_task", 4010L));
        assertEquals("skip", load("wf_hitaskinst", 4010L).getString("deletereason"));
        assertEquals(501L, load("wf_hitaskinst", 4010L).getLong("assigneeid"));
    }

    @Test
    void aTaskLockedByAnotherCompleteIsNotSkipped() {
        ExecutionEntityImpl execution = suspendedInstanceWaitingOnTask(4100L, 4110L);
        // The key is "wf/taskcomplete/" plus the task id, the same lock a task completion takes.
        // Holding it here makes the skip contend with an apparent completion elsewhere.
        try (DLock held = DLock.create("wf/taskcomplete/4110", "completing elsewhere")) {
            assertTrue(held.tryLock());
            // Interrupted, the skip gives up waiting for the lock at once instead of after a minute.
            Thread.currentThread().interrupt();
            assertThrows(KDBizException.class,
                () -> CONFIG.getTaskService().skipTaskAndContinue(execution, 501L, variables(), true));
        } finally {
            // Thread.interrupted() clears the interrupt flag. It sits in finally so that the flag
            // is cleared even when an assertion fails and does not leak into later code on this
            // thread.
            Thread.interrupted();
        }
        // After the refusal the task still exists and the root execution is still suspended. The
        // skip changed nothing before failing on the lock.
        assertNotNull(load("wf_task", 4110L));
        assertEquals("2", load("wf_execution", 4100L).getString("suspensionstate"));
    }
}
