/*
 * Runs YunzhijiaTaskActivityBehavior on a member execution of a countersign and checks the rows it
 * leaves behind. One process definition, cached under 1500, holds a single YunzhijiaTask node with
 * a default approve decision and auto-audit when the same person acts. instance() lays out a
 * process instance's parent task, parent execution, activity instance, member execution and
 * participant variable, then runs the behavior in a command. When the participant is the starter,
 * the child task is completed at once with a consent comment and an async continuation job. For
 * another member, the task stays open and a message is sent.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

class YunzhijiaTaskActivityBehaviorTest {

    private static final YunzhijiaTask NODE = new YunzhijiaTask();

    @BeforeAll
    static void countersign() {
        save("bos_user", "id", 1501L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 1502L, "name", "Bob", "number", "B01", "enable", "1");
        save("bos_formmeta", "number", "er_expense", "name", new LocaleString("Expense"), "bizappid", "er");
        DecisionOption consent = new DecisionOption();
        consent.setNumber("consent");
        consent.setAuditType("approve");
        consent.setDefaultDecision(true);
        NODE.setId("yzj1");
        NODE.setType("YunzhijiaTask");
        NODE.setDecisionOptions(java.util.Arrays.asList(consent));
        Process process = new Process();
        // This flag drives the first test, where the participant is also the starter and is
        // approved straight away.
        process.setAutoAuditWhenSamePerson(Boolean.TRUE);
        process.addFlowElement(NODE);
        // Cached under 1500, the processdefinitionid that every execution row in instance()
        // carries.
        CONFIG.getProcessDefinitionCache().put(1500L, process);
    }

    /**
     * A countersign of Ann's process instance whose parent task is id + 10, with one member's
     * instance (id + 1) for the participant; returns the instance's execution id.
     */
    private static long instance(long id, long participant) {
        // Worked ids for 1510: parent task 1520, parent execution 1530, activity instance 1512,
        // member execution 1511.
        save("wf_hiprocinst", "id", id, "starterid", 1501L);
        save("wf_task", "id", id + 10, "processinstanceid", id);
        save("wf_execution", "id", id + 20, "processinstanceid", id, "processdefinitionid", 1500L,
            "currenttaskid", id + 10, "activityid", "yzj1");
        save("wf_hiactinst", "id", id + 2, "processinstanceid", id, "activityid", "yzj1");
        save("wf_execution", "id", id + 1, "parentid", id + 20, "processinstanceid", id, "processdefinitionid", 1500L,
            "activityid", "yzj1", "currentactinstid", id + 2, "businesskey", "7001", "entitynumber", "er_expense");
        // The participant variable sits on the member execution, which is the one the behavior
        // runs on.
        save("wf_variable", "executionid", id + 1, "name", "participant", "value", participant);
        // The command context supplies the execution manager that loads the member execution.
        CONFIG.getCommandExecutor().execute(commandContext -> {
            new YunzhijiaTaskActivityBehavior(NODE)
                .execute(commandContext.getExecutionEntityManager().findById(id + 1));
            return null;
        });
        return id + 1;
    }

    @Test
    void theStartersOwnChildTaskIsLinkedToItsParentAndApprovedAtOnce() {
        long execution = instance(1510L, 1501L);

        DynamicObject hiTask = find("wf_hitaskinst", eq("executionid", execution)).get(0);
        long taskId = hiTask.getLong("id");
        // 1520 is 1510 + 10, the parent task made by instance().
        assertEquals(1520L, hiTask.getLong("parenttaskid"));
        assertEquals("completed", hiTask.getString("deletereason"));
        assertEquals(1501L, hiTask.getLong("assigneeid"));
        assertEquals(1520L, find("wf_hiparticipant", eq("taskid", taskId)).get(0).getLong("parenttaskid"));
        // Once completed, the task has left the runtime task and participant tables, while its
        // history row stays.
        assertTrue(find("wf_task", eq("id", taskId)).isEmpty());
        assertTrue(find("wf_participant", eq("taskid", taskId)).isEmpty());
        DynamicObject comment = find("wf_hicomment", eq("taskid", taskId)).get(0);
        assertEquals("consent", comment.getString("resultnumber"));
        // The comment's group is the parent task id, stored as a string.
        assertEquals("1520", comment.getString("groupid"));
        assertEquals(1, find("wf_job", eq("executionid", execution), eq("jobhandlertype", "async-continuation")).size());
        // 1512 is the activity instance, marked as completed automatically.
        assertEquals("byAuto", load("wf_hiactinst", 1512L).getString("executiontype"));
        assertTrue(find("wf_msg_message", eq("taskid", taskId)).isEmpty());
    }

    @Test
    void anotherMembersChildTaskIsLinkedToItsParentAndWaitsForThem() {
        long execution = instance(1610L, 1502L);

        DynamicObject task = find("wf_task", eq("executionid", execution)).get(0);
        long taskId = task.getLong("id");
        assertEquals(1620L, task.getLong("parenttaskid"));
        assertEquals(1620L, find("wf_participant", eq("taskid", taskId)).get(0).getLong("parenttaskid"));
        assertEquals(1620L, load("wf_hitaskinst", taskId).getLong("parenttaskid"));
        // Exactly one message goes to member 1502.
        assertEquals(1, find("wf_msg_message", eq("taskid", taskId), eq("receiverid", 1502L)).size());
        assertEquals("byHand", load("wf_hiactinst", 1612L).getString("executiontype"));
        // The parent execution, 1630, is still present.
        assertNotNull(load("wf_execution", 1610L + 20));
    }
}
