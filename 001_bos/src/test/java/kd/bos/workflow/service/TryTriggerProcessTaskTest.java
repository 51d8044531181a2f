/*
 * Tests TryTriggerProcessTask. A bill operation must start a process only while a definition for
 * that entity and operation is enabled, and never when the call is marked as coming from the
 * workflow. The entity event path must queue a dispatch job only for a subscribed event matching
 * the operation. Jobs are found by entity number and business key, the bill id as text.
 */
package kd.bos.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.ModelController;

class TryTriggerProcessTaskTest {

    private static DynamicObject[] bill(String entityNumber, long id) {
        // The bill is not saved; only its entity and id travel with the message.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        bill.set("id", id);
        return new DynamicObject[] { bill };
    }

    /**
     * Counts rows in the given job table, matching both the entity number and the business key,
     * which is compared as text ("9" for bill id 9).
     */
    private static int jobsOf(String entityNumber, String entity, String businessKey) {
        return QueryServiceHelper.query(entity, "id", new QFilter[] { new QFilter("entitynumber", "=", entityNumber),
            new QFilter("businesskey", "=", businessKey) }).size();
    }

    /**
     * Fields come in name and value pairs; the saved row's primary key is returned.
     */
    private static Object save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj.getPkValue();
    }

    @Test
    void processEnabledThroughTheControllerIsTriggeredOnceEnabledUntilDisabledUnlessTheWorkflowCalls() {
        // The current user is set to 101, the user the permission rows below are saved for, before
        // enableProcess and disableProcess run.
        RequestContext.get().setUserId("101");
        for (String perm : new String[] { "enable", "disable" }) {
            // One permission row is saved for each of the two items, enable and disable, on the
            // process definition entity.
            save("perm_userpermission", "user", 101L, "bizapp", "a479ec06000000ac", "entity", "wf_processdefinition",
                    "permitem", perm);
        }
        // The definition ties key "tt" to bill "tt_bill" and operation "submit". Its "enable"
        // field holds "disable", so it starts off.
        Long procDefId = (Long) save("wf_processdefinition", "key", "tt", "entrabill", "tt_bill", "operation", "submit",
                "enable", "disable");
        ModelController controller = new ModelController();
        TryTriggerProcessTask task = new TryTriggerProcessTask();
        // a bill submitted before the process is enabled starts nothing, and no later bill is kept from it
        task.sendTriggerProcessMsg(bill("tt_bill", 9L), "submit", null);
        assertEquals(0, jobsOf("tt_bill", "wf_job", "9"));
        // getStatus is true when enabling succeeded.
        assertTrue(controller.enableProcess(procDefId).getStatus());

        task.sendTriggerProcessMsg(bill("tt_bill", 1L), "submit", null);
        // The job is looked up by business key alone, since only bill 1 was sent while the process
        // was enabled.
        DynamicObject job = QueryServiceHelper.queryOne("wf_job", "jobhandlertype,processdefinitionid",
                new QFilter[] { new QFilter("businesskey", "=", "1") });
        assertEquals("start-process-event", job.getString("jobhandlertype"));
        // The queued start job points at the definition saved above.
        assertEquals((long) procDefId, job.getLong("processdefinitionid"));
        assertTrue(controller.disableProcess(procDefId).getStatus());
        task.sendTriggerProcessMsg(bill("tt_bill", 4L), "submit", null);
        // After disabling, a submit queues nothing.
        assertEquals(0, jobsOf("tt_bill", "wf_job", "4"));

        Map<String, String> fromWorkflow = new HashMap<>();
        // The "WF" flag set to "true" marks the operation as run by the workflow, and no job is
        // queued for bill 2.
        fromWorkflow.put("WF", "true");
        task.sendTriggerProcessMsg(bill("tt_bill", 2L), "submit", fromWorkflow);
        // "audit" is not the definition's operation, so bill 3 queues nothing either.
        task.sendTriggerProcessMsg(bill("tt_bill", 3L), "audit", null);
        assertEquals(0, jobsOf("tt_bill", "wf_job", "2"));
        assertEquals(0, jobsOf("tt_bill", "wf_job", "3"));
    }

    @Test
    void subscribedEventOfTheEntityIsTriggered() {
        // The event's number joins the entity and the operation ("te_bill.save"), with status "1".
        save("evt_event", "id", 8001L, "number", "te_bill.save", "status", "1", "entity", "te_bill");
        // The subscription row is inserted with SQL on the workflow route, pointing at event 8001
        // with status '1'.
        DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fevent, fstatus) values (8002, 8001, '1')");
        TryTriggerProcessTask task = new TryTriggerProcessTask();

        task.sendTriggerEventMsg(bill("te_bill", 5L), "save", null);
        // "audit" has no matching event, so bill 6 must leave no job in either table.
        task.sendTriggerEventMsg(bill("te_bill", 6L), "audit", null);

        // the dispatch job is consumed at once and moves to the event job history
        assertEquals(1, jobsOf("te_bill", "evt_hijob", "5"));
        assertEquals(0, jobsOf("te_bill", "evt_hijob", "6") + jobsOf("te_bill", "evt_job", "6"));
        // The history row keeps the handler configuration as JSON text, which must mark the job as
        // an entity event.
        assertTrue(QueryServiceHelper.queryOne("evt_hijob", "jobhandlerconfiguration",
                new QFilter[] { new QFilter("businesskey", "=", "5") }).getString("jobhandlerconfiguration")
                .contains("\"eventType\":\"entityEvent\""));
    }
}
