/*
 * Saves users 601 and 602 and tasks on which 601 is the participant and 602 only a coordinator,
 * then runs SuspendTaskCmd to suspend (true) or resume (false). The command returns a map with
 * "success", "data" (the affected task ids) and "description". Refusals come back as success FALSE
 * with a description rather than as an exception. A manual suspension is expected to set the
 * CUSTOMSUSPEND state code and to write rule-task relations, a duration detail, an operation log
 * and a log-service entry. Resuming restores state "1", removes the relations, closes the duration
 * and logs "suspendCancel".
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

class SuspendTaskCmdTest {

    /**
     * The rule type name of a manual suspension, used to pick its rows out of wf_ruletaskrelation.
     */
    private static final String MANUAL = ManagementConstants.CUSTOMSUSPEND.getName();

    @BeforeAll
    static void users() {
        save("bos_user", "id", 601L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 602L, "name", "Cid", "number", "C01", "enable", "1");
    }

    /** A task of the participant 601, with 602 invited to coordinate. */
    private static void task(long taskId, String suspensionState) {
        // The process instance id is taskId - 10, so task 5010 belongs to instance 5000. The
        // subject is "Bill 5010".
        save("wf_task", "id", taskId, "processinstanceid", taskId - 10, "suspensionstate", suspensionState,
            "subject", new LocaleString("Bill " + taskId));
        save("wf_participant", "taskid", taskId, "userid", 601L, "type", "participant");
        save("wf_participant", "taskid", taskId, "userid", 602L, "type", "coordinate");
    }

    /**
     * Wraps the one id in a list because the command takes a list of task ids. reason may be null,
     * which is refused only when suspending.
     */
    private static Map<String, Object> run(long taskId, Long userId, LocaleString reason, boolean suspend) {
        return CONFIG.getCommandExecutor().execute(new SuspendTaskCmd(Arrays.asList(taskId), userId, reason, suspend));
    }

    @Test
    void aParticipantSuspendsTheTaskByHandAndResumesIt() {
        task(5010L, "1");

        Map<String, Object> suspended = run(5010L, 601L, new LocaleString("waiting for goods"), true);

        assertEquals(Boolean.TRUE, suspended.get("success"));
        assertEquals(Arrays.asList(5010L), suspended.get("data"));
        assertEquals(ManagementConstants.CUSTOMSUSPEND.getStateCode(),
            load("wf_task", 5010L).getString("suspensionstate"));
        assertNotNull(load("wf_taskmark", 1573895671679822848L));
        assertEquals(2, find("wf_ruletaskrelation", eq("taskid", 5010L), eq("ruletype", MANUAL)).size());
        DynamicObject detail = find("wf_durationdetail", eq("taskid", 5010L)).get(0);
        assertEquals("manualsuspend", detail.getString("suspendtype"));
        assertEquals("suspend", find("wf_operationlog", eq("taskid", 5010L)).get(0).getString("type"));
        assertTrue(LogServiceHelper.getLogs().stream().anyMatch(l -> "挂起任务".equals(l.getOpName())));

        // Resume passes no reason, and the command accepts that for suspend = false.
        Map<String, Object> resumed = run(5010L, 601L, null, false);

        assertEquals(Boolean.TRUE, resumed.get("success"));
        assertEquals("1", load("wf_task", 5010L).getString("suspensionstate"));
        assertTrue(find("wf_ruletaskrelation", eq("taskid", 5010L)).isEmpty());
        // The detail is reloaded by key, because the resume updates the same duration row that the
        // suspension created.
        detail = load("wf_durationdetail", detail.getPkValue());
        assertNotNull(detail.getDate("undosuspendtime"));
        // After the resume the detail is expected to record its end time, and its real duration to
        // equal the suspended duration.
        assertEquals(detail.getLong("suspendduration"), detail.getLong("realduration"));
        assertEquals(1, find("wf_operationlog", eq("taskid", 5010L), eq("type", "suspendCancel")).size());
    }

    @Test
    void refusalsComeBackInTheResultAndChangeNothing() {
        task(5110L, "1");
        // 5120 already carries the CUSTOMSUSPEND state code, so suspending it again is refused.
        task(5120L, ManagementConstants.CUSTOMSUSPEND.getStateCode());

        Map<String, Object> noReason = run(5110L, 601L, null, true);
        Map<String, Object> coordinator = run(5110L, 602L, new LocaleString("r"), true);
        Map<String, Object> again = run(5120L, 601L, new LocaleString("r"), true);
        // A list holding a single null element, refused before any task is read.
        Map<String, Object> noTask = CONFIG.getCommandExecutor()
                .execute(new SuspendTaskCmd(Collections.singletonList(null), 601L, new LocaleString("r"), true));

        assertEquals("the suspendReason is null", noReason.get("description"));
        assertTrue(String.valueOf(coordinator.get("description")).contains("is coordinate or not particpant"));
        assertTrue(String.valueOf(again.get("description")).contains("couldnot handle task again"));
        assertEquals("the elements of taskIds is null", noTask.get("description"));
        for (Map<String, Object> result : Arrays.asList(noReason, coordinator, again, noTask)) {
            assertEquals(Boolean.FALSE, result.get("success"));
        }
        // None of the refusals touched task 5110. Its state is still "1", and it has no operation
        // log.
        assertEquals("1", load("wf_task", 5110L).getString("suspensionstate"));
        assertTrue(find("wf_operationlog", eq("taskid", 5110L)).isEmpty());
    }
}
