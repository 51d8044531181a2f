/*
 * Registers process 7000 with one UserTask "audit1" and saves users 701 to 703, with 701 as the
 * current user. Each test saves a task that an owner transferred to a holder, with runtime and
 * history participant rows and a coordinate invitation from the holder to 704, then runs
 * WithdrawTansferTaskCmd(taskId, withdrawerId). A successful withdraw is expected to give the task
 * back to the withdrawer with ownerid 0 in both participant tables and to drop the coordinate
 * rows. It also removes the handle logs from that withdrawer's transfer on, writes a "withdraw"
 * operation log and sends the withdrawer a message. Without a matching transfer log it throws
 * WFTaskException with code "bos.wf.WithdrawTansferTask" and leaves the holder in place.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.exception.WFTaskException;

class WithdrawTansferTaskCmdTest {

    @BeforeAll
    static void usersAndModel() {
        save("bos_user", "id", 701L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 702L, "name", "Bob", "number", "B01", "enable", "1");
        save("bos_user", "id", 703L, "name", "Cid", "number", "C01", "enable", "1");
        RequestContext.get().setUserId("701");
        Process process = new Process();
        UserTask audit = new UserTask();
        audit.setId("audit1");
        process.addFlowElement(audit);
        CONFIG.getProcessDefinitionCache().put(7000L, process);
    }

    /** A task of the process 7000 at "audit1" that the owner transferred to the holder. */
    private static void task(long taskId, long holderId, long ownerId) {
        // Execution id is taskId + 1 and instance id is taskId, so task 7010 runs on execution
        // 7011 in instance 7010.
        save("wf_execution", "id", taskId + 1, "processinstanceid", taskId, "processdefinitionid", 7000L);
        save("wf_task", "id", taskId, "executionid", taskId + 1, "processinstanceid", taskId,
            "processdefinitionid", 7000L, "taskdefinitionkey", "audit1", "participantname", new LocaleString("Bob"));
        save("wf_hitaskinst", "id", taskId, "executionid", taskId + 1, "processinstanceid", taskId);
        // The same rows go into the runtime and the history participant tables, because the
        // withdraw is expected to rewrite both; the assertions loop over the same pair.
        for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
            save(entity, "taskid", taskId, "type", "participant", "userid", holderId, "ownerid", ownerId);
            // the holder invited 704 to coordinate
            save(entity, "taskid", taskId, "type", "coordinate", "userid", 704L, "ownerid", holderId);
        }
    }

    @Test
    void theOwnerTakesBackATransferredTask() {
        task(7010L, 702L, 701L);
        // The transfer log from 701 to 702. Its ownerformat "Ann(A01)" is expected to be copied
        // into the restored participant's usernameformatter.
        save("wf_taskhandlelog", "taskid", 7010L, "type", "transfer", "ownerid", 701L, "assigneeid", 702L,
            "createdate", new Date(), "ownerformat", new LocaleString("Ann(A01)"));

        CONFIG.getCommandExecutor().execute(new WithdrawTansferTaskCmd(7010L, 701L));

        for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
            DynamicObject link = find(entity, eq("taskid", 7010L)).get(0);
            assertEquals(701L, link.getLong("userid"));
            // ownerid 0 means the restored participant now holds the task in its own right.
            assertEquals(0L, link.getLong("ownerid"));
            assertEquals("Ann(A01)", link.getLocaleString("usernameformatter").getLocaleValue());
            assertTrue(find(entity, eq("taskid", 7010L), eq("type", "coordinate")).isEmpty());
        }
        assertTrue(find("wf_taskhandlelog", eq("taskid", 7010L)).isEmpty());
        DynamicObject log = find("wf_operationlog", eq("taskid", 7010L)).get(0);
        assertEquals("withdraw", log.getString("type"));
        assertEquals(701L, log.getLong("ownerid"));
        assertEquals(1, find("wf_msg_message", eq("taskid", 7010L), eq("receiverid", 701L)).size());
    }

    @Test
    void aTaskThatWasNotTransferredCannotBeTakenBack() {
        // No wf_taskhandlelog row exists, so no transfer can be found to undo.
        task(7110L, 702L, 701L);

        WFTaskException e = assertThrows(WFTaskException.class,
            () -> CONFIG.getCommandExecutor().execute(new WithdrawTansferTaskCmd(7110L, 701L)));

        assertEquals("bos.wf.WithdrawTansferTask", e.getErrorCode().getCode());
        DynamicObject link = find("wf_participant", eq("taskid", 7110L), eq("type", "participant")).get(0);
        assertEquals(702L, link.getLong("userid"));
    }

    @Test
    void aLaterOwnerTakesBackOnlyTheTransfersFromItOn() {
        // Holder 703 and owner 702 model the chain 701 → 702 → 703.
        task(7210L, 703L, 702L);
        // stored newest first: 702 passed it on to 703 after 701 had passed it to 702
        save("wf_taskhandlelog", "taskid", 7210L, "type", "transfer", "ownerid", 702L, "assigneeid", 703L,
            "createdate", new Date(2000L));
        save("wf_taskhandlelog", "taskid", 7210L, "type", "transfer", "ownerid", 701L, "assigneeid", 702L,
            "createdate", new Date(1000L));

        // Withdrawing as 702 undoes only the newer transfer (702 → 703). 702 holds the task again,
        // the older 701 → 702 log is kept, and 702 gets a "pass" rule-task relation.
        CONFIG.getCommandExecutor().execute(new WithdrawTansferTaskCmd(7210L, 702L));

        assertEquals(702L, find("wf_participant", eq("taskid", 7210L), eq("type", "participant")).get(0)
                .getLong("userid"));
        List<DynamicObject> logs = find("wf_taskhandlelog", eq("taskid", 7210L));
        assertEquals(1, logs.size());
        assertEquals(701L, logs.get(0).getLong("ownerid"));
        assertEquals(1, find("wf_ruletaskrelation", eq("taskid", 7210L), eq("userid", 702L), eq("ruletype", "pass"))
                .size());
    }
}
