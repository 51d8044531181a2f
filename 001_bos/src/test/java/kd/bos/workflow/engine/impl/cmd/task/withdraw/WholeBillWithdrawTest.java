/*
 * Each instance has a root execution carrying the bill number "No." + id and a child execution at
 * "audit1" whose displayed task (also kept in history) belongs to participant 801. The first test
 * runs AbandonWithdrawOp on the root execution. It expects the instance to turn inactive, the task
 * to be deleted, a "billWithdraw" operation log, withdraw type "abandonProcess" and an
 * operation-log text naming the bill. The second puts the process instance and the history task
 * into a WithdrawContext and fires WithdrawRecoverListener directly. It expects the participant
 * variable, the manual check points, the delegation and a suspended child task to be restored.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.listener.WithdrawRecoverListener;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.interceptor.Command;

class WholeBillWithdrawTest {

    @BeforeAll
    static void users() {
        save("bos_user", "id", 801L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 802L, "name", "Bob", "number", "B01", "enable", "1");
        RequestContext.get().setUserId("801");
    }

    /** A process instance whose child execution is at "audit1", where the task (or its history) is. */
    private static void instance(long procInstId, long taskId) {
        // The root execution is its own instance and scope, active and not suspended. The child
        // execution at procInstId + 1 points at the task through activityid and currenttaskid.
        save("wf_execution", "id", procInstId, "processinstanceid", procInstId, "businesskey", "B" + procInstId,
            "billno", "No." + procInstId, "suspensionstate", "1", "isactive", true, "isscope", true);
        save("wf_execution", "id", procInstId + 1, "processinstanceid", procInstId, "businesskey", "B" + procInstId,
            "parentid", procInstId, "isactive", true, "activityid", "audit1", "currenttaskid", taskId);
        save("wf_task", "id", taskId, "executionid", procInstId + 1, "processinstanceid", procInstId,
            "taskdefinitionkey", "audit1", "isdisplay", true, "suspensionstate", "1");
        save("wf_hitaskinst", "id", taskId, "executionid", procInstId + 1, "processinstanceid", procInstId,
            "taskdefinitionkey", "audit1");
        save("wf_participant", "taskid", taskId, "type", "participant", "userid", 801L);
    }

    @Test
    void withdrawingTheWholeBillAbandonsItsProcess() {
        instance(8000L, 8010L);
        WithdrawContext context = new WithdrawContext();

        // The cast to Command<Void> fixes the lambda's type for execute. The execution is looked
        // up inside the same command that runs the withdraw.
        CONFIG.getCommandExecutor().execute((Command<Void>) ctx -> {
            new AbandonWithdrawOp(ctx.getExecutionEntityManager().findById(8000L), context).withdraw(ctx);
            return null;
        });

        assertFalse(load("wf_execution", 8000L).getBoolean("isactive"));
        assertNull(load("wf_task", 8010L));
        assertEquals("billWithdraw", find("wf_operationlog", eq("procinstid", 8000L)).get(0).getString("type"));
        assertEquals("abandonProcess", context.getWithdrawType());
        assertTrue(context.getOperationLog().toString().contains("No.8000"));
    }

    @Test
    void theWithdrawnTaskGetsBackItsParticipantsCheckPointsAndDelegations() {
        instance(8100L, 8110L);
        // The variable "audit1currentParticipant" maps the activity to user "802". The listener is
        // expected to write a "dynParticipant" variable with that value on the root execution.
        save("wf_variable", "executionid", 8100L, "processinstanceid", 8100L, "name", "audit1currentParticipant",
            "value", "{\"audit1\":\"802\"}");
        // Of the two failed check points, only the "manual" one is expected back at "unconfirmed".
        // The "automaticchecks" one keeps "failed".
        save("wf_auditpointinstance", "id", 8120L, "taskid", 8110L, "type", "manual", "checkresult", "failed");
        save("wf_auditpointinstance", "id", 8121L, "taskid", 8110L, "type", "automaticchecks", "checkresult", "failed");
        // An active delegation from 801 to 802. The listener is expected to add 802 as a
        // participant of 8110 with trustname "Ann" (801's name) and to send 802 one message.
        save("wf_delegatesetting", "assignorid", 801L, "trusteeid", 802L, "status", "1");
        // Child task 8111 of 8110 is suspended ("2") and is expected to be resumed to "1".
        save("wf_task", "id", 8111L, "parenttaskid", 8110L, "suspensionstate", "2");
        WithdrawContext context = new WithdrawContext();

        CONFIG.getCommandExecutor().execute((Command<Void>) ctx -> {
            // The context must hold the process instance and the history task before onEvent,
            // since the listener reads both from it.
            context.setProcInst(ctx.getExecutionEntityManager().findById(8100L));
            context.setHiTask(ctx.getHistoricTaskInstanceEntityManager().findById(8110L));
            new WithdrawRecoverListener().onEvent(context);
            return null;
        });

        assertEquals("802", find("wf_variable", eq("executionid", 8100L), eq("name", "dynParticipant")).get(0)
                .get("value"));
        assertEquals("unconfirmed", load("wf_auditpointinstance", 8120L).getString("checkresult"));
        assertEquals("failed", load("wf_auditpointinstance", 8121L).getString("checkresult"));
        DynamicObject trustee = find("wf_participant", eq("taskid", 8110L), eq("userid", 802L)).get(0);
        assertEquals("Ann", trustee.getLocaleString("trustname").getLocaleValue());
        assertEquals(1, find("wf_msg_message", eq("taskid", 8110L), eq("receiverid", 802L)).size());
        assertEquals("1", load("wf_task", 8111L).getString("suspensionstate"));
    }
}
