/*
 * Checks that TransferOperation, run as Ann (user 901), moves her part of a task to another user.
 * users() saves four users and disables Cid. task() builds an execution, a runtime and a history
 * task, Ann and Dan as participants in both runtime and history tables, and Ann's to-do.
 * transfer() passes the target and an opinion as JSON and runs the operation inside a command. The
 * first test follows a transfer to Bob through participant links, logs, messages and participant
 * names. The second test shows that a disabled user, or one who already handles the task, leaves
 * everything unchanged.
 */
package kd.bos.workflow.engine.task.center.operation;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

class TransferOperationTest {

    @BeforeAll
    static void users() {
        save("bos_user", "id", 901L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 902L, "name", "Bob", "number", "B01", "enable", "1");
        // Cid's enable value is "0", the disabled user of the second test.
        save("bos_user", "id", 903L, "name", "Cid", "number", "C01", "enable", "0");
        save("bos_user", "id", 904L, "name", "Dan", "number", "D01", "enable", "1");
    }

    /** A task of Ann's, with Dan as a second participant, and Ann's to-do of it. */
    private static void task(long taskId) {
        // Ids come from taskId: the execution is taskId+1 and the process instance taskId+2, so
        // 9010 gives 9011 and 9012. Each test uses its own taskId so that rows do not clash.
        save("wf_execution", "id", taskId + 1, "processinstanceid", taskId + 2);
        save("wf_task", "id", taskId, "executionid", taskId + 1, "processinstanceid", taskId + 2,
            "participantname", new LocaleString("Ann,Dan"));
        save("wf_hitaskinst", "id", taskId, "executionid", taskId + 1, "processinstanceid", taskId + 2);
        for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
            // Only Ann's links carry usernameformatter, which the handle log later shows as
            // ownerformat.
            save(entity, "taskid", taskId, "type", "participant", "userid", 901L,
                "usernameformatter", new LocaleString("Ann(A01)"));
            save(entity, "taskid", taskId, "type", "participant", "userid", 904L);
        }
        // Ann's to-do, which a transfer moves to the new user.
        save("wf_msg_message", "type", "todo", "taskid", taskId, "receiverid", 901L);
    }

    /** Ann's rule transfers the task to the user. */
    private static void transfer(long taskId, long userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        // userId is always Ann, the user who acts; the target goes in the JSON under Transfer, and
        // the opinion under transferMsg.
        params.put("userId", 901L);
        params.put("params", "{\"Transfer\":[{\"value\":\"" + userId + "\"}],\"transferMsg\":\"on leave\"}");
        CONFIG.getCommandExecutor().execute(commandContext -> {
            new TransferOperation().execute(new OperationContext(), params);
            return null;
        });
    }

    @Test
    void theRuleHandsTheTaskToTheChosenUser() {
        task(9010L);

        transfer(9010L, 902L);

        for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
            // In both tables the new link for 902 names Ann as owner and carries the opinion, and
            // Ann's link is gone.
            DynamicObject link = find(entity, eq("taskid", 9010L), eq("userid", 902L)).get(0);
            assertEquals(901L, link.getLong("ownerid"));
            assertEquals("on leave", link.getLocaleString("transferopinion").getLocaleValue());
            assertTrue(find(entity, eq("taskid", 9010L), eq("userid", 901L)).isEmpty());
        }
        DynamicObject log = find("wf_taskhandlelog", eq("taskid", 9010L)).get(0);
        assertEquals("transfer", log.getString("type"));
        assertEquals("Ann(A01)", log.getLocaleString("ownerformat").getLocaleValue());
        // The operation log holds the assignee id as a string.
        assertEquals("902", find("wf_operationlog", eq("taskid", 9010L)).get(0).getString("assigneeid"));
        assertTrue(find("wf_msg_message", eq("taskid", 9010L), eq("receiverid", 901L)).isEmpty());
        assertEquals(1, find("wf_msg_message", eq("taskid", 9010L), eq("receiverid", 902L)).size());
        // Ann's name in the participant name is replaced by Bob's, and Dan's is kept.
        assertEquals("Bob,Dan", find("wf_task", eq("id", 9010L)).get(0).getLocaleString("participantname")
            .getLocaleValue());
    }

    @Test
    void aDisabledUserOrOneWhoHandlesTheTaskAlreadyGetsNothing() {
        task(9110L);

        // 903 is disabled and 904 already handles the task, so neither call transfers.
        transfer(9110L, 903L);
        transfer(9110L, 904L);

        // Ann keeps her single link and no handle log is written.
        assertEquals(1, find("wf_participant", eq("taskid", 9110L), eq("userid", 901L)).size());
        assertTrue(find("wf_taskhandlelog", eq("taskid", 9110L)).isEmpty());
    }
}
