/*
 * Checks that reminders and warnings for task 1310 are written as msg_message rows with title,
 * content, receiver, notify type and link. task() runs once for the class and saves starter user
 * 1301, definition 1300 with user task audit1, the history task and its activity. The helper reads
 * these rows to build each message. run() executes each send inside a command. sent() reads back
 * the first message of a business type for the task. The second test adds the overload with a
 * template number and a flag, and a task id that does not exist.
 */
package kd.bos.workflow.engine.msg;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.exception.WFTaskException;

class WFMessageServiceHelperTest {

    @BeforeAll
    static void task() {
        save("bos_user", "id", 1301L, "name", "Ann", "number", "A01", "enable", "1");
        Process process = new Process();
        UserTask audit = new UserTask();
        audit.setId("audit1");
        process.addFlowElement(audit);
        CONFIG.getProcessDefinitionCache().put(1300L, process);
        // The entity name, starter and the PC and mobile processing pages on this row show up in
        // the titles, the content and the link.
        save("wf_hitaskinst", "id", 1310L, "processinstanceid", 1311L, "processdefinitionid", 1300L,
            "taskdefinitionkey", "audit1", "entitynumber", "er_expense", "entityname", new LocaleString("Expense"),
            "businesskey", "5001", "starterid", 1301L, "processingpage", "wf_approvalpage_bac",
            "processingmobilepage", "wf_approvalrejectmobile");
        // Activity 1312 belongs to the task, and its id appears as activityId in the warning link.
        save("wf_hiactinst", "id", 1312L, "taskid", 1310L, "processinstanceid", 1311L);
    }

    /**
     * Wraps a Runnable as a command that returns null.
     */
    private static void run(Runnable action) {
        CONFIG.getCommandExecutor().execute(commandContext -> {
            action.run();
            return null;
        });
    }

    private static DynamicObject sent(String type) {
        // get(0) throws if no message of the type was written.
        return find("msg_message", eq("bizdataid", 1310L), eq("biztype", type)).get(0);
    }

    @Test
    void remindersAndWarningsGoOutWithTitleContentAndLink() {
        run(() -> WFMessageServiceHelper.sendLinkMessageForReminders(1310L, new LocaleString("hurry"),
            Arrays.asList(1302L), 1301L));
        // The title here is null, and the check below expects a fixed prefix followed by the
        // entity name instead.
        run(() -> WFMessageServiceHelper.sendMessageForWarning(1310L, new LocaleString("overdue"), null,
            Arrays.asList(1303L), 1301L, "email", "warning"));

        DynamicObject reminder = sent("reminders");
        assertEquals(1302L, reminder.getLong("receiverid"));
        // The reminder title is a fixed prefix followed by the entity name, and the content gives
        // the starter's name and the opinion, joined by <br>.
        assertEquals("催办Expense", reminder.getLocaleString("title").getLocaleValue());
        assertEquals("申请人：Ann <br>意见：hurry", reminder.getLocaleString("content").getLocaleValue());
        // The link carries both processing pages from the history task.
        assertTrue(reminder.getString("contenturl").contains("formId=wf_approvalpage_bac&mobFormId=wf_approvalrejectmobile"));
        DynamicObject warning = sent("warning");
        assertEquals(1303L, warning.getLong("receiverid"));
        assertEquals("预警：Expense", warning.getLocaleString("title").getLocaleValue());
        assertEquals("overdue", warning.getLocaleString("content").getLocaleValue());
        assertEquals("email", warning.getString("notifytype"));
        assertTrue(warning.getString("contenturl").contains("activityId=1312"));
    }

    @Test
    void aWarningWithoutLinkOrOfAMissingTask() {
        // With a template number and the last argument false, the title passed in is used and no
        // contenturl is written.
        run(() -> WFMessageServiceHelper.sendMessageForWarning(1310L, new LocaleString("late"),
            new LocaleString("Late bill"), Arrays.asList(1304L), 1301L, "msg", "alarm", "tpl1", false));
        DynamicObject alarm = sent("alarm");
        assertEquals("Late bill", alarm.getLocaleString("title").getLocaleValue());
        assertEquals("tpl1", alarm.getString("templatenumber"));
        assertNull(alarm.getString("contenturl"));

        // Task 1390 has no rows, so the send throws WFTaskException. The exception passes out
        // through the command executor and carries the code bos.wf.taskNotExist.
        WFTaskException e = assertThrows(WFTaskException.class, () -> run(() -> WFMessageServiceHelper
            .sendMessageForWarning(1390L, new LocaleString("late"), new LocaleString("Late bill"), Arrays.asList(1304L),
                1301L, "msg", "warning")));
        assertEquals("bos.wf.taskNotExist", e.getErrorCode().getCode());
    }
}
