/*
 * Checks abandoning a process instance, run as the user saved in setup. With an active child and
 * an inactive child that has a dead-letter job, the inactive one is the target: its task is
 * deleted, its history gets reason skip, a terminal_f log is written with the current user as
 * owner, dynType and dynName variables are set, and an async-continuation job is queued. In a
 * business flow with no active child, the first child after the bill execution is activated and
 * continued. A running instance with a pending job, a null id and an unknown id are refused
 * without writing a log.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

class AbandonProcessCmdTest {

    /**
     * Runs once for the class, so every abandon executes as user 501, which the log's ownerid must
     * match.
     */
    @BeforeAll
    static void user() {
        save("bos_user", "id", 501L, "name", "Ann", "number", "A01", "enable", "1");
        RequestContext.get().setUserId("501");
    }

    /**
     * Every call passes the same reason text stuck, while dynType varies per test and is checked
     * back as a variable.
     */
    private static void abandon(Long procInstId, String dynType) {
        CONFIG.getCommandExecutor().execute(new AbandonProcessCmd(procInstId, new LocaleString("stuck"), dynType));
    }

    /**
     * Reads the value of the first wf_variable row with that name on the execution; if there is no
     * such row, get(0) throws.
     */
    private static Object variable(Long executionId, String name) {
        return find("wf_variable", eq("executionid", executionId), eq("name", name)).get(0).get("value");
    }

    @Test
    void theExecutionOfADeadLetterJobIsSkippedBeforeAnActiveOne() {
        // The root execution is its own process instance and a scope, and carries the process
        // type, which differs between the tests.
        save("wf_execution", "id", 1000L, "processinstanceid", 1000L, "businesskey", "B1000", "processtype",
            "AuditFlow", "suspensionstate", "1", "isactive", true, "isscope", true);
        save("wf_execution", "id", 1001L, "processinstanceid", 1000L, "businesskey", "B1000", "parentid", 1000L,
            "isactive", true, "activityid", "audit1", "currenttaskid", 1011L);
        save("wf_execution", "id", 1002L, "processinstanceid", 1000L, "businesskey", "B1000", "parentid", 1000L,
            "isactive", false, "activityid", "audit2", "currenttaskid", 1012L);
        // The dead-letter job on inactive child 1002 is what makes it the target, even though 1001
        // is the active child.
        save("wf_deadletterjob", "processinstanceid", 1000L, "executionid", 1002L, "jobhandlertype",
            "async-continuation");
        save("wf_task", "id", 1011L, "executionid", 1001L, "processinstanceid", 1000L, "isdisplay", true);
        save("wf_task", "id", 1012L, "executionid", 1002L, "processinstanceid", 1000L, "isdisplay", true);
        // Only task 1012 has a history row, so its deletereason can be checked.
        save("wf_hitaskinst", "id", 1012L, "executionid", 1002L, "processinstanceid", 1000L);

        abandon(1000L, "adminAbort");

        // The task of the dead-letter execution is removed, while 1011 of the active child stays.
        assertNull(load("wf_task", 1012L));
        assertEquals("skip", load("wf_hitaskinst", 1012L).getString("deletereason"));
        assertTrue(load("wf_task", 1011L) != null);
        DynamicObject log = find("wf_operationlog", eq("procinstid", 1000L)).get(0);
        assertEquals("terminal_f", log.getString("type"));
        assertEquals(1012L, log.getLong("taskid"));
        assertEquals(501L, log.getLong("ownerid"));
        assertEquals("adminAbort", variable(1002L, "dynType"));
        assertTrue(String.valueOf(variable(1002L, "dynName")).contains("stuck"));
        // Exactly one async-continuation job is now in wf_job for 1002; the dead-letter row lives
        // in its own entity.
        assertEquals(1, find("wf_job", eq("executionid", 1002L), eq("jobhandlertype", "async-continuation")).size());
    }

    @Test
    void aBusinessFlowWithNoActiveChildMovesItsFirstChildOn() {
        // Here the root is inactive, unlike the audit case.
        save("wf_execution", "id", 2000L, "processinstanceid", 2000L, "businesskey", "B2000", "processtype",
            "BizFlow", "suspensionstate", "1", "isactive", false, "isscope", true);
        // The bill execution is passed over, so 2002 is the first child that can move on.
        save("wf_execution", "id", 2001L, "processinstanceid", 2000L, "businesskey", "B2000", "parentid", 2000L,
            "isactive", false, "isbillexecution", true);
        save("wf_execution", "id", 2002L, "processinstanceid", 2000L, "businesskey", "B2000", "parentid", 2000L,
            "isactive", false, "activityid", "bill2");
        save("wf_execution", "id", 2003L, "processinstanceid", 2000L, "businesskey", "B2000", "parentid", 2000L,
            "isactive", false, "activityid", "bill3");

        abandon(2000L, "billAbort");

        // 2002 becomes active, gets the dynType variable and the only job, and 2003 stays without
        // one.
        assertTrue(load("wf_execution", 2002L).getBoolean("isactive"));
        assertEquals("billAbort", variable(2002L, "dynType"));
        // A business flow logs billWithdraw where the audit case logged terminal_f.
        assertEquals("billWithdraw", find("wf_operationlog", eq("procinstid", 2000L)).get(0).getString("type"));
        assertEquals(1, find("wf_job", eq("executionid", 2002L)).size());
        assertTrue(find("wf_job", eq("executionid", 2003L)).isEmpty());
    }

    @Test
    void aRunningInstanceAMissingIdAndAFinishedInstanceAreRefused() {
        save("wf_execution", "id", 3000L, "processinstanceid", 3000L, "businesskey", "B3000", "processtype",
            "AuditFlow", "isactive", true, "isscope", true);
        save("wf_execution", "id", 3001L, "processinstanceid", 3000L, "parentid", 3000L, "isactive", true,
            "businesskey", "B3000");
        // A pending async-continuation job on the business key makes the instance count as still
        // running.
        save("wf_job", "businesskey", "B3000", "jobhandlertype", "async-continuation", "state", "A");

        assertThrows(WFEngineException.class, () -> abandon(3000L, "forceAbort"));
        assertThrows(WFIllegalArgumentException.class, () -> abandon(null, "forceAbort"));
        assertThrows(WFEngineException.class, () -> abandon(3999L, "forceAbort"));
        // None of the refused calls leaves an operation log.
        assertTrue(find("wf_operationlog", eq("procinstid", 3000L)).isEmpty());
    }
}
