/*
 * Checks that the batch update rewrites auto-imported tasks, history instances and messages with
 * starter users and spread creation times. Three instances whose billno starts with auto_import_
 * and one manual instance are saved, each with a task, plus a message whose content is
 * auto_import. The command gets a start, an end three seconds later and 2. The assertions expect
 * row i at start plus i-1 seconds and user (i-1) mod 2, so the rows rotate over the first two
 * users only.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class UpdateForBatchAutoImportCmdTest {

    /**
     * Saves one row from alternating field names and values, which must come in pairs, and returns
     * its key.
     */
    private static Object save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj.getPkValue();
    }

    /**
     * Loads only starterid and createdate of the single row with the given business key.
     */
    private static DynamicObject byKey(String entity, String businessKey) {
        return BusinessDataServiceHelper.loadSingle(entity, "starterid,createdate",
                new QFilter[] { new QFilter("businesskey", "=", businessKey) });
    }

    @Test
    void autoImportedRowsGetSpreadDatesAndRotatingUsers() {
        List<Object> users = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            users.add(save("bos_user", "name", "u" + i));
        }
        for (String bk : new String[] { "bk1", "bk2", "bk3", "bk9" }) {
            // bk9 gets a billno without the auto_import_ prefix, so its rows must be left alone.
            save("wf_hiprocinst", "billno", bk.equals("bk9") ? "manual_1" : "auto_import_" + bk, "businesskey", bk);
            save("wf_task", "businesskey", bk);
        }
        Object messageId = save("wf_msg_message", "content", "auto_import");

        Date start = new Date(1700000000000L);
        // The window spans 3000 ms over three rows, matching one-second steps: bk1 at start, bk2
        // at start+1000, bk3 at start+2000.
        Date end = new Date(1700000000000L + 3000);
        ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        config.getCommandExecutor().execute(new UpdateForBatchAutoImportCmd(start, end, 2));

        for (int i = 1; i <= 3; i++) {
            for (String entity : new String[] { "wf_task", "wf_hiprocinst" }) {
                DynamicObject row = byKey(entity, "bk" + i);
                // For i=3, (3-1)%2 is 0, so bk3 wraps back to the first user and u2 is never
                // assigned.
                assertEquals(users.get((i - 1) % 2), row.get("starterid"));
                assertEquals(new Date(start.getTime() + (i - 1) * 1000L), row.get("createdate"));
            }
        }
        // Only the task row of the manual instance is checked to be untouched.
        assertNull(byKey("wf_task", "bk9").get("starterid"));
        DynamicObject message = BusinessDataServiceHelper.loadSingle(messageId, "wf_msg_message");
        // The auto_import message goes to the first user and is stamped with the start time.
        assertEquals(users.get(0), message.get("receiverid"));
        assertEquals(start, message.get("sendtime"));
    }
}
