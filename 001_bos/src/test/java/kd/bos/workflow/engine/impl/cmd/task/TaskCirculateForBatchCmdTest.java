/*
 * Registers a process model with one UserTask "audit1" under definition id 8100 in the process
 * definition cache, and saves users 811 and 812 (enabled) and 813 (disabled), with 811 as the
 * current user. TaskCirculateForBatchCmd takes task ids, receiver ids, the sender and a message,
 * and returns a BatchOperateResult. The result holds one OperateResult per task in input order
 * plus success and failure counts, or a single validation message when the receivers leave no one
 * to send to. A circulated task is expected to get a wf_taskhandlelog row and a msg_message per
 * receiver.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;

class TaskCirculateForBatchCmdTest {

    @BeforeAll
    static void usersAndModel() {
        save("bos_user", "id", 811L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 812L, "name", "Bob", "number", "B01", "enable", "1");
        save("bos_user", "id", 813L, "name", "Cid", "number", "C01", "enable", "0");
        RequestContext.get().setUserId("811");
        Process process = new Process();
        UserTask audit = new UserTask();
        audit.setId("audit1");
        process.addFlowElement(audit);
        CONFIG.getProcessDefinitionCache().put(8100L, process);
    }

    /**
     * Saves a history task whose instance id is taskId + 1, with a matching activity row. control
     * is the task's JSON settings: null leaves circulation open, and {"circulate":"false"} forbids
     * it.
     */
    private static void task(long taskId, String control) {
        save("wf_hitaskinst", "id", taskId, "processinstanceid", taskId + 1, "processdefinitionid", 8100L,
            "taskdefinitionkey", "audit1", "entityname", new LocaleString("Expense"), "starterid", 811L,
            "control", control);
        save("wf_hiactinst", "taskid", taskId, "processinstanceid", taskId + 1);
    }

    /**
     * Returns a resizable ArrayList copy, since Arrays.asList alone gives a fixed-size list.
     */
    private static List<Long> ids(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    @Test
    void eachTaskThatAllowsCirculationGoesToTheOtherEnabledUsers() {
        task(8110L, null);
        task(8120L, "{\"circulate\":\"false\"}");

        // Receivers 811 (the sender), 812 twice and 813 (disabled) are expected to reduce to 812
        // alone, so 8110 gets exactly one handle log. 8120 fails on its control flag. 8130 was
        // never saved and fails with its id in brackets.
        BatchOperateResult result = CONFIG.getCommandExecutor().execute(new TaskCirculateForBatchCmd(
            ids(8110L, 8120L, 8130L), ids(811L, 812L, 812L, 813L), 811L, new LocaleString("fyi")));

        assertEquals(1, result.getSucessCount());
        assertEquals(2, result.getFailedCount());
        List<OperateResult> outcomes = result.getOperateResults();
        assertEquals(Arrays.asList("success", "failed", "failed"),
            Arrays.asList(outcomes.get(0).getOperateStatus(), outcomes.get(1).getOperateStatus(),
                outcomes.get(2).getOperateStatus()));
        assertTrue(outcomes.get(1).getOperateMsg().contains("8120"));
        assertTrue(outcomes.get(2).getOperateMsg().contains("[8130]"));
        assertEquals(812L, find("wf_taskhandlelog", eq("taskid", 8110L)).get(0).getLong("assigneeid"));
        assertEquals(1, find("wf_taskhandlelog", eq("taskid", 8110L)).size());
        assertTrue(find("wf_taskhandlelog", eq("taskid", 8120L)).isEmpty());
        assertEquals(812L, find("msg_message", eq("bizdataid", 8110L)).get(0).getLong("receiverid"));
    }

    @Test
    void aBatchForNobodyButTheSenderIsRefusedWhole() {
        // The only receiver is the sender, so the whole batch is refused with one validation
        // message and both tasks count as failed. Neither 8210 nor 8220 exists, and the refusal is
        // expected before they are looked up.
        BatchOperateResult result = CONFIG.getCommandExecutor().execute(new TaskCirculateForBatchCmd(
            ids(8210L, 8220L), ids(811L), 811L, new LocaleString("fyi")));

        assertEquals("不能够传阅给自己，请重新设置。", result.getValidateMsg());
        assertEquals(2, result.getFailedCount());
    }
}
