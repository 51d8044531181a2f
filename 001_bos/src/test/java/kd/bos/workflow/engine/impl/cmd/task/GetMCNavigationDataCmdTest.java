/*
 * Stores quantity summaries, pending compensation rows, form metadata, message types and one
 * custom folder for user 1201, then runs GetMCNavigationDataCmd through the shared command
 * executor. It reads back the navigation map, keyed by group ("task", "transfer", "delegate",
 * "custom", "message"). The expected to-do count for a bill type is the stored summary plus the
 * compensation rows not yet folded into it. The custom group matches a summary to its folder by
 * the folder id, and the message group lists message types only by their category.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;

class GetMCNavigationDataCmdTest {

    /**
     * Saves one wf_quantitysummary row for user 1201. billType holds the form number for
     * "tohandle", a single space for "transfer" and "delegate", and the folder id as text for
     * "custom".
     */
    private static void summary(String dataType, String billType, int quantity) {
        save("wf_quantitysummary", "userid", 1201L, "datatype", dataType, "billtype", billType, "quantitysum",
            quantity);
    }

    @Test
    void theNavigationCountsWhatTheSummaryAndItsCompensationGive() {
        save("bos_formmeta", "number", "er_expense", "name", new LocaleString("Expense"));
        save("msg_type", "number", "alarm", "name", new LocaleString("Alarm"), "category", "message");
        save("msg_type", "number", "wftask", "name", new LocaleString("Task"), "category", "task");
        // The folder's generated id is read back from the saved row, because the "custom" summary
        // refers to the folder only by that id.
        Long folder = save("wf_taskcenternavigation", "userid", 1201L, "number", "urgent",
            "name", new LocaleString("Urgent"), "parentid", 0L).getLong("id");
        summary("tohandle", "er_expense", 3);
        summary("transfer", " ", 2);
        summary("delegate", " ", 1);
        // This works only with the id turned into a string, since billtype is a text column; the
        // folder "urgent" is then expected to carry the count 4.
        summary("custom", String.valueOf(folder), 4);
        summary("msg", "alarm", 6);
        // two to-dos not yet summed up
        for (int i = 0; i < 2; i++) {
            // Each "plus" row for er_expense is expected to add one to the summed count, so the
            // expense entry shows 3 + 2 = 5 at the assertion below.
            save("wf_quantitycompensation", "userid", 1201L, "entitynumber", "er_expense", "type", "plus");
        }

        HashMap<String, List<TaskCenterNavigationEntity>> navigation = CONFIG.getCommandExecutor()
            .execute(new GetMCNavigationDataCmd(1201L));

        TaskCenterNavigationEntity toHandle = navigation.get("task").get(0);
        assertEquals("wf_task", toHandle.getNumber());
        // The to-do node is the "wf_task" entry, and its first child is the per-bill-type node,
        // named from the bos_formmeta row saved above.
        TaskCenterNavigationEntity expense = toHandle.getChildren().get(0);
        assertEquals("Expense", expense.getName().getLocaleValue());
        assertEquals(5, expense.getCount());
        assertEquals(2, navigation.get("transfer").get(0).getCount());
        assertEquals(1, navigation.get("delegate").get(0).getCount());
        TaskCenterNavigationEntity custom = navigation.get("custom").get(0);
        assertEquals("urgent", custom.getNumber());
        assertEquals(4, custom.getCount());
        // Only "alarm" is expected here: the "wftask" type has category "task", so it stays out of
        // the message group even though it is saved as a msg_type.
        List<TaskCenterNavigationEntity> messages = navigation.get("message");
        assertEquals(1, messages.size());
        assertEquals("alarm", messages.get(0).getNumber());
        assertEquals(6, messages.get(0).getCount());
    }
}
