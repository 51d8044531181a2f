/*
 * Fills an AgentTaskHandleContext for a given user and task by calling SetUpAgentTaskHandleContext
 * inside a command. The rows are saved once for the class: a running UserTask 1110 whose
 * participant is 1101, and an ended YunzhijiaTask 1120 under parent 1119, which 1102 held for
 * delegate 1103 and which carries a forceReject comment. The tests check what the participant, an
 * outsider and a reader of a missing task see, and what the history holder sees about the
 * delegation and the forced rejection.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class SetUpAgentTaskHandleContextTest {

    @BeforeAll
    static void tasks() {
        // a running task of 1101; an ended countersign member's task that 1102 held for 1103
        save("wf_task", "id", 1110L, "processinstanceid", 1111L, "category", "UserTask");
        save("wf_participant", "taskid", 1110L, "type", "participant", "userid", 1101L);
        save("wf_hitaskinst", "id", 1120L, "processinstanceid", 1121L, "category", "YunzhijiaTask",
            "parenttaskid", 1119L);
        // delegateid 1103 marks 1102 as holding the task on someone else's behalf, which the
        // context is expected to report through getDelegate.
        save("wf_hiparticipant", "taskid", 1120L, "type", "participant", "userid", 1102L, "delegateid", 1103L);
        save("wf_hicomment", "taskid", 1120L, "type", "forceReject", "userid", 1102L);
    }

    /**
     * The code under test learns who is opening the task only from the RequestContext user, so
     * that user is set before the command runs. Bill existence is forced to TRUE so that only the
     * task rows decide the outcome.
     */
    private static AgentTaskHandleContext open(String userId, Long taskId, String type) {
        RequestContext.get().setUserId(userId);
        TashHandleParam param = new TashHandleParam();
        param.setTaskId(taskId);
        param.setType(type);
        param.setBillExist(Boolean.TRUE);
        AgentTaskHandleContext context = new AgentTaskHandleContext();
        // The setup needs a CommandContext, so it runs as a command. The lambda returns null
        // because the result is written into the context object passed in.
        CONFIG.getCommandExecutor().execute(commandContext -> {
            new SetUpAgentTaskHandleContext().getAgentTaskHandleContextData(commandContext, param, context);
            return null;
        });
        return context;
    }

    @Test
    void aParticipantHandlesTheTaskAndOthersOnlyViewIt() {
        AgentTaskHandleContext participant = open("1101", 1110L, "toHandle");
        assertTrue(participant.getTaskExist());
        assertFalse(participant.getOnlyView());
        assertFalse(participant.getBillView());
        assertFalse(participant.isFromHistory());
        assertEquals("toHandle", participant.getType());
        assertFalse(participant.getDelegate());
        assertFalse(participant.getTaskCoordinate());

        // User 1104 is not a participant of 1110, so the context is expected to fall back to a
        // read-only view on the history side, with the type rewritten from "toHandle" to
        // "handled".
        AgentTaskHandleContext other = open("1104", 1110L, "toHandle");
        assertTrue(other.getTaskExist());
        assertTrue(other.getOnlyView());
        assertTrue(other.getBillView());
        assertTrue(other.isFromHistory());
        assertEquals("handled", other.getType());

        // Task 1190 was never saved, so no task is loaded. The context reports a not-exist reason
        // key instead of throwing.
        AgentTaskHandleContext missing = open("1101", 1190L, "toHandle");
        assertFalse(missing.getTaskExist());
        assertEquals("taskNotExistReason_notExist", missing.getTaskNotExistReason());
        assertNull(missing.getTask());
    }

    @Test
    void anEndedCountersignTaskShowsTheDelegateAndTheForcedRejection() {
        // The task exists only in history, so the context is expected to come from history while
        // keeping "handled". The holder is not downgraded to view-only.
        AgentTaskHandleContext context = open("1102", 1120L, "handled");

        assertTrue(context.isFromHistory());
        assertEquals("handled", context.getType());
        assertFalse(context.getOnlyView());
        assertTrue(context.getDelegate());
        assertTrue(context.isForceRejectTask());
    }
}
