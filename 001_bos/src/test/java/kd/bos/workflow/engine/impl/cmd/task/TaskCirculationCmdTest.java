/*
 * Checks the circulation command on a stored task. The task goes only to enabled recipients, and
 * each of them gets a handle log, an operation log and a message linking to the approval page. An
 * empty recipient list is reported in the result map, while a list of only disabled users makes
 * the command throw. Commands run through the engine's executor with 801 as the current user.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.exception.WFTaskException;

class TaskCirculationCmdTest {

    @BeforeAll
    static void usersAndTask() {
        save("bos_user", "id", 801L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 802L, "name", "Bob", "number", "B01", "enable", "1");
        // Cid (803) is the one disabled user, so a circulation to 803 is either skipped or
        // refused.
        save("bos_user", "id", 803L, "name", "Cid", "number", "C01", "enable", "0");
        save("bos_user", "id", 804L, "name", "Dan", "number", "D01", "enable", "1");
        RequestContext.get().setUserId("801");
        Process process = new Process();
        UserTask audit = new UserTask();
        audit.setId("audit1");
        process.addFlowElement(audit);
        // Cached under 8000, the processdefinitionid of the task row below, so the command finds
        // the task's node audit1.
        CONFIG.getProcessDefinitionCache().put(8000L, process);
        // a task of Dan's expense claim at "audit1"
        save("wf_hitaskinst", "id", 8010L, "processinstanceid", 8011L, "processdefinitionid", 8000L,
            "taskdefinitionkey", "audit1", "name", new LocaleString("Audit"), "entitynumber", "er_expense",
            "entityname", new LocaleString("Expense"), "businesskey", "5001", "billno", "E-1", "starterid", 804L,
            "subject", new LocaleString("Expense E-1"));
        // The activity instance of task 8010; its id 8012 is what the message URL must carry.
        save("wf_hiactinst", "id", 8012L, "taskid", 8010L, "processinstanceid", 8011L);
    }

    /**
     * Runs TaskCirculationCmd for task 8010 through the executor, with the opinion "please read"
     * and 801 as sender, and returns the command's result map.
     */
    private static Map<?, ?> circulate(Long... userIds) {
        return CONFIG.getCommandExecutor().execute(new TaskCirculationCmd(8010L, new ArrayList<>(Arrays.asList(userIds)),
            new LocaleString("please read"), 801L));
    }

    @Test
    void theTaskGoesToTheEnabledRecipientsWithALinkMessage() {
        // No command context is open here, so the executor makes one; when it ends, the thread's
        // RunTimeLog is removed, and RunTimeLog.get() then starts a new empty log.
        Map<?, ?> result = circulate(802L, 803L);

        assertEquals(Boolean.TRUE, result.get("issuccess"));
        // the run's log of the disabled recipient ends with it
        assertEquals("", RunTimeLog.get().toString());
        DynamicObject log = find("wf_taskhandlelog", eq("taskid", 8010L), eq("type", "circulation")).get(0);
        // A single log row for the task shows that 803 got nothing.
        assertEquals(1, find("wf_taskhandlelog", eq("taskid", 8010L)).size());
        assertEquals(802L, log.getLong("assigneeid"));
        assertEquals(801L, log.getLong("ownerid"));
        assertEquals("please read", log.getLocaleString("opinion").getLocaleValue());
        DynamicObject operation = find("wf_operationlog", eq("taskid", 8010L)).get(0);
        assertEquals("circulation", operation.getString("type"));
        assertEquals("802", operation.getString("assigneeid"));
        DynamicObject message = find("msg_message", eq("bizdataid", 8010L)).get(0);
        assertEquals(802L, message.getLong("receiverid"));
        assertEquals("circulation", message.getString("biztype"));
        assertEquals("传阅：Expense", message.getLocaleString("title").getLocaleValue());
        // The content names the starter 804 (Dan) from the task row, not the sender.
        assertEquals("申请人：Dan <br>意见：please read", message.getLocaleString("content").getLocaleValue());
        assertTrue(message.getString("contenturl").contains("formId=wf_approvalpage_bac&"));
        assertTrue(message.getString("contenturl").contains("activityId=8012"));
    }

    @Test
    void noRecipientOrOnlyDisabledOnesFail() {
        Map<?, ?> result = circulate();
        assertEquals(Boolean.FALSE, result.get("issuccess"));
        assertEquals("不能够传阅给自己，请重新设置。", result.get("message"));

        // With only a disabled user the command throws instead, and its message names that user as
        // name(number).
        WFTaskException e = assertThrows(WFTaskException.class, () -> circulate(803L));
        assertEquals("userIdsNotUse", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains("Cid(C01)"));
    }
}
